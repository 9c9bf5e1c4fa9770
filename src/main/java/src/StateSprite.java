/*
 * Sprite variant in which state 29 selects animation 0 and state 30 selects animation 1, both
 * facing direction 1. Every call restarts the animation from its first frame.
 */
package src;

public final class StateSprite extends Sprite {
    byte itemId;
    byte itemCount;

    public StateSprite(GameContext game) {
        super(game);
    }

    public final void setState(byte state) {
        switch (state) {
            case 29:
                this.frameCount = 29;
                this.animIndex = 0;
                this.direction = 1;
                break;
            case 30:
                this.frameCount = 30;
                this.animIndex = 1;
                this.direction = 1;
                break;
        }
        this.frameIndex = 0;
        this.frameTick = 0;
        this.finished = false;
    }
}
