/*
 * Holds a player sprite's input, direction and step sizes on top of Sprite. setState switches
 * between idle (0), walking (1) and state 24; walking also picks the direction and the step size
 * from frameIndex3. updateMode then picks the idle animation from that direction. The bound fields
 * are read only by isColliding.
 */
package src;

/**
 * Hero keeps its own clip bounds and step values beside the Sprite state; isColliding tests only
 * the first mover in game.battle against boundLeft, boundTop, boundRight and boundBottom.
 */
public final class Hero extends Sprite {
    byte stateTimer;
    short velocityX;
    short velocityY;
    short stepX;
    short accelX;
    short liftSpeed;
    short liftAccel;
    short stepY;
    short accelY;
    byte facing;
    byte inputCode;
    byte inputParam;
    byte phase;
    byte frameIndex3;
    byte mode2;
    short boundLeft;
    short boundTop;
    short boundRight;
    short boundBottom;
    short count;
    byte direction2;

    public Hero(GameContext game) {
        super(game);
    }

    /**
     * Every state restarts the animation by zeroing frameIndex and frameTick; an unknown state
     * keeps the old frameCount and animIndex.
     */
    public final void setState(byte state, byte dx, byte dy) {
        switch (state) {
            case 0:
                this.setInput(dx, dy);
                this.frameCount = 0;
                this.animIndex = 0;
                break;
            case 1:
                this.setInput(dx, dy);
                this.frameCount = 1;
                this.animIndex = 3;
                // dx wins over dy. Only -1 or 1 change direction, so if both are 0 the
                // previous direction stays.
                if (dx == -1) {
                    this.direction = 2;
                } else if (dx == 1) {
                    this.direction = 3;
                } else if (dy == -1) {
                    this.direction = 0;
                } else if (dy == 1) {
                    this.direction = 1;
                }

                // frameIndex3 of 2 gives a step of 2 on both axes instead of 12.
                if (this.frameIndex3 == 2) {
                    this.resetSpeed(2, 0, 0, 0, 2, 0);
                } else {
                    this.resetSpeed(12, 0, 0, 0, 12, 0);
                }
                break;
            case 24:
                this.frameCount = 24;
                this.animIndex = 2;
                this.spriteId = 3;
        }

        this.frameIndex = 0;
        this.frameTick = 0;
        this.finished = false;
    }

    /**
     * Only idle (frameCount 0) changes animIndex: direction 0 (from dy -1) gives 0, direction 1
     * (dy 1) gives 1, and directions 2 and 3 (dx -1 and 1) both give 2.
     */
    public final void updateMode() {
        switch (this.frameCount) {
            case 0:
                switch (this.direction) {
                    case 0:
                        this.animIndex = 0;
                        break;
                    case 1:
                        this.animIndex = 1;
                        break;
                    case 2:
                        this.animIndex = 2;
                        break;
                    case 3:
                        this.animIndex = 2;
                }
        }
    }

    public final void setInput(byte dx, byte dy) {
        this.inputCode = dy;
        this.facing = dx;
    }

    /**
     * Stores only the two step values; it sets every acceleration and lift field to 0.
     */
    public final void resetSpeed(int speedX, int accelX, int liftSpeed, int liftAccel, int speedY, int accelY) {
        this.stepX = (short) speedX;
        this.accelX = 0;
        this.liftSpeed = 0;
        this.liftAccel = 0;
        this.stepY = (short) speedY;
        this.accelY = 0;
    }

    /**
     * The overlap test is strict on each edge, so boxes that only touch return false. The mover's
     * posX and posY give its near corner, and adding offsetXValue and offsetYValue gives its far
     * corner.
     */
    public final boolean isColliding() {
        if (this.game.battle.movers[0].posX + this.game.battle.movers[0].offsetXValue > this.boundLeft &&
            this.game.battle.movers[0].posX < this.boundRight &&
            this.game.battle.movers[0].posY + this.game.battle.movers[0].offsetYValue > this.boundTop &&
            this.game.battle.movers[0].posY < this.boundBottom) {
            return true;
        }
        return false;
    }
}
