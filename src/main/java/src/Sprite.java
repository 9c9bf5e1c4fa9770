/*
 * Animated sprite built from several parts, whose frames come from tables passed to setSprite.
 * Each update call draws every part of the current animation frame, shifted by the map scene's
 * triggerRange and tileSize, then advances the frame timer and sets finished when the animation
 * wraps. start begins a short overlay animation from the battlefield's icon tables, and tick draws
 * it for ten calls near the sprite.
 */
package src;

import javax.microedition.lcdui.Image;

public class Sprite {
    Image[] images;
    short[][] frames;
    /**
     * For each frame set, a list of parts: entry 0 selects a row of frames, and entries 1 to 3 are
     * passed to the draw call.
     */
    short[][][] frameData;
    /**
     * Indexed by animation and then frame: entry 0 is the frame set in frameData, and entry 1 is
     * how many update calls the frame lasts.
     */
    byte[][][] animTable;
    GameContext game;
    byte direction;
    short posX;
    short lift;
    short posY;
    byte frameCount;
    byte animIndex;
    byte frameIndex;
    byte frameTick;
    byte spriteSet;
    byte spriteId;
    byte mode;
    byte clipId;
    byte layer;
    boolean visible;
    boolean finished;
    byte offsetXValue;
    byte offsetYValue;
    /**
     * The number of tick calls left for the overlay started by start; at 0, tick does nothing.
     */
    byte lifeTicks;
    private byte stateId;
    private byte stateFrame;
    private byte stateTick;
    private short stateX;
    private short stateY;

    public Sprite(GameContext game) {
        this.game = game;
    }

    public final void setSprite(byte spriteSet, byte clipId, byte layer, Image[] images, short[][] frames, short[][][] frameData, byte[][][] animTable) {
        this.spriteSet = spriteSet;
        this.clipId = clipId;
        this.layer = layer;
        this.images = images;
        this.frames = frames;
        this.frameData = frameData;
        this.animTable = animTable;
    }

    public final void update() {
        if (this.visible) {
            byte frameSet = this.animTable[this.animIndex][this.frameIndex][0];
            int i = 0;
            while (i < this.frameData[frameSet].length) {
                short part = this.frameData[frameSet][i][0];
                // Parts are drawn relative to the camera offset, with lift raising the sprite
                // and direction selecting the flip.
                this.game.drawSpriteIfVisible(this.images[this.frames[part][0]], this.frameData[frameSet][i][2], this.frameData[frameSet][i][3], 20, this.frameData[frameSet][i][1], this.posX + this.game.mapScene.triggerRange, (this.posY - this.lift) + this.game.mapScene.tileSize, this.direction, this.frames[part]);
                i++;
            }
        }
        this.frameTick = (byte) (this.frameTick + 1);
        // With a duration of 3, the frame advances on every third call. After the last frame the
        // index returns to 0 and finished is set, but the animation keeps repeating.
        if (this.frameTick == this.animTable[this.animIndex][this.frameIndex][1]) {
            this.frameTick = 0;
            this.frameIndex = (byte) (this.frameIndex + 1);
            if (this.frameIndex == this.animTable[this.animIndex].length) {
                this.frameIndex = 0;
                this.finished = true;
            }
        }
    }

    public final void setPosition(int x, int lift, int y) {
        this.posX = (short) x;
        this.lift = (short) lift;
        this.posY = (short) y;
    }

    /**
     * Only modes 0 and 1 change visibility; any other value is stored but leaves visible
     * unchanged. Hidden sprites still advance their animation in update.
     */
    public final void setMode(int mode) {
        this.mode = (byte) mode;
        switch (this.mode) {
            case 0:
                this.visible = false;
                break;
            case 1:
                this.visible = true;
                break;
        }
    }

    public final void start(byte stateId) {
        this.stateId = stateId;
        this.lifeTicks = 10;
        this.stateFrame = 0;
        this.stateTick = 0;
        // The overlay x is posX plus triggerRange, then minus tileSize for direction 2 and plus
        // tileSize otherwise. The overlay y is posY minus tileSize.
        this.stateX = (short) (this.posX + this.game.mapScene.triggerRange);
        // direction 2 uses the state animations stored 9 entries further on
        if (this.direction == 2) {
            this.stateId = (byte) (this.stateId + 9);
            this.stateX = (short) (this.stateX - this.game.mapScene.tileSize);
        } else {
            this.stateX = (short) (this.stateX + this.game.mapScene.tileSize);
        }
        this.stateY = (short) (this.posY - this.game.mapScene.tileSize);
    }

    public final void tick() {
        if (this.lifeTicks > 0) {
            Battlefield battle = this.game.battle;
            short x = this.stateX;
            short y = this.stateY;
            byte frameSet = battle.iconCollisions[this.stateId][this.stateFrame][0];
            for (int i = 0; i < battle.iconAnimations[frameSet].length; i++) {
                battle.game.drawSpriteAt(battle.iconImage, battle.iconAnimations[frameSet][i][2], battle.iconAnimations[frameSet][i][3], 20, battle.iconAnimations[frameSet][i][1], x, y, battle.iconFrames[battle.iconAnimations[frameSet][i][0]]);
            }
            this.stateTick = (byte) (this.stateTick + 1);
            if (this.stateTick == battle.iconCollisions[this.stateId][this.stateFrame][1]) {
                this.stateTick = 0;
                this.stateFrame = (byte) (this.stateFrame + 1);
                // The last overlay frame is held, not wrapped: stateFrame steps back to the final
                // index, so the overlay freezes until lifeTicks runs out.
                if (this.stateFrame == battle.iconCollisions[this.stateId].length) {
                    this.stateFrame = (byte) (this.stateFrame - 1);
                }
            }
            this.lifeTicks = (byte) (this.lifeTicks - 1);
        }
    }

    public final void setOffset(byte offsetXValue, byte offsetYValue) {
        this.offsetXValue = offsetXValue;
        this.offsetYValue = offsetYValue;
    }

    /**
     * Returns a new array in the order x, y, x offset, y offset; lift is not included.
     */
    public final short[] getState() {
        short[] state = {this.posX, this.posY, this.offsetXValue, this.offsetYValue};
        return state;
    }
}
