/*
 * Holds one drawable, animated object's image, part and box tables, and advances its animation as
 * it draws. init stores the tables. draw renders every part of the current frame and then, only in
 * game state 3 and when focus mode does not exclude it, counts ticks and moves to the next frame,
 * setting finished when the animation wraps. getBox turns the current frame's attack or body box
 * into screen coordinates, and drawShadow sizes its ellipse from the body box.
 */
package src;

import javax.microedition.lcdui.Image;

/**
 * Drawable animated object; animFrames[anim][frame] holds an image index and a tick count for that
 * frame.
 */
public class Sprite2 {
    Image[] images;
    short[][] clips;
    short[][] attackBoxes;
    short[][] bodyBoxes;
    short[][][] frameParts;
    byte[][][] animFrames;
    byte[][][] actionSteps;
    byte[][][] events;
    GameContext game;
    boolean visible;
    byte spriteSet;
    byte animIndex;
    byte frameNo;
    byte tickCount;
    byte direction;
    short posX;
    /**
     * posY is measured up from groundY: the screen y used for drawing and boxes is groundY - posY.
     */
    short posY;
    short groundY;
    short speedX;
    short accelX;
    short liftSpeed;
    short liftAccel;
    short speedY;
    short accelY;
    byte dirX;
    byte dirY;
    byte visibleState;
    byte mouthIndex;
    byte kind;
    byte slot;
    byte side;
    boolean finished;
    byte actionId;
    byte actionStep;
    byte layer;
    byte actionKind;
    byte mirror;
    byte flip;
    byte index;
    byte tint;
    byte blend;
    short damagePercent;
    byte slotA;
    byte slotB;
    short attackPower;
    boolean critical;
    byte countC;
    Unit unit;
    Unit anchor;
    byte frameOffset;

    public Sprite2(GameContext game) {
        this.game = game;
    }

    /**
     * Keeps the references passed in; the tables are not copied, so later changes to them show up
     * here.
     */
    public final void init(byte kind, byte side, int slot, Image[] images, short[][] clips, short[][] attackBoxes, short[][] bodyBoxes, short[][][] frameParts, byte[][][] animFrames, byte[][][] actionSteps, byte[][][] events) {
        this.kind = kind;
        this.side = side;
        this.slot = (byte)slot;
        this.images = images;
        this.clips = clips;
        this.attackBoxes = attackBoxes;
        this.bodyBoxes = bodyBoxes;
        this.frameParts = frameParts;
        this.animFrames = animFrames;
        this.actionSteps = actionSteps;
        this.events = events;
    }

    public final void draw() {
        if (this.visible) {
            // Each image is drawn from parts; each part row holds a part id and then drawing
            // arguments, and clips[part][0] picks the image.
            byte frameSet = this.animFrames[this.animIndex][this.frameNo][0];
            int i = 0;
            while (i < this.frameParts[frameSet].length) {
                short part = this.frameParts[frameSet][i][0];
                // Screen y is groundY - posY, so a larger posY draws higher up.
                this.game.drawSprite(this.images[this.clips[part][0]], this.frameParts[frameSet][i][2], this.frameParts[frameSet][i][3], 20, this.frameParts[frameSet][i][1], this.posX, this.groundY - this.posY, this.direction, this.clips[part]);
                ++i;
            }
        }
        // While focus mode is on, only sprites on the focused side or of kind 4 keep advancing.
        // This part runs even when the sprite is hidden.
        if ((this.game.battle.focusMode && this.game.battle.focusUnit != this.side && this.kind != 4) || this.game.state != 3) {
            return;
        }
        // A frame lasts its tick count plus frameOffset draws, so count 3 with offset 2 holds it
        // for 5. The offset is cleared once used, so it stretches only one frame.
        if (++this.tickCount == this.animFrames[this.animIndex][this.frameNo][1] + this.frameOffset) {
            this.tickCount = 0;
            this.frameOffset = 0;
            // After the last frame the animation restarts at frame 0 and finished is raised.
            if (++this.frameNo == this.animFrames[this.animIndex].length) {
                this.frameNo = 0;
                this.finished = true;
            }
        }
    }

    public final void drawShadow() {
        short[] bounds = this.getBox((byte)1);
        this.game.graphics.setColor(0);
        // Black ellipse 10 units high, centred on groundY and as wide as the body box.
        this.game.graphics.fillArc(bounds[0], this.groundY - 5, bounds[2], 10, 0, 360);
    }

    public final void setPosition(int x, int y, int groundY) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.groundY = (short)groundY;
    }

    public final void setDirection(byte direction) {
        if (direction != 0) {
            this.direction = direction;
        }
    }

    public final void setVisibleState(int state) {
        this.visibleState = (byte)state;
        // Values other than 0 and 1 are stored but leave visible unchanged.
        switch (this.visibleState) {
            case 1: {
                this.visible = true;
                break;
            }
            case 0: {
                this.visible = false;
                break;
            }
        }
    }

    public final void setMotion(int speedX, int accelX, int liftSpeed, int liftAccel, int speedY, int accelY) {
        this.speedX = (short)speedX;
        this.accelX = (short)accelX;
        this.liftSpeed = (short)liftSpeed;
        this.liftAccel = (short)liftAccel;
        this.speedY = (short)speedY;
        this.accelY = (short)accelY;
    }

    public final void setMoveDirection(byte dirX, byte dirY) {
        this.dirX = dirX;
        this.dirY = dirY;
    }

    // Returns the current frame's box as x, y, width, height and ground y, mirrored for direction -1.
    public final short[] getBox(byte type) {
        try {
            short[][] boxes = null;
            // Any type other than 0 or 1 leaves boxes null, which throws inside the try and makes
            // the method return null.
            switch (type) {
                case 0: {
                    boxes = this.attackBoxes;
                    break;
                }
                case 1: {
                    boxes = this.bodyBoxes;
                    break;
                }
            }
            short[] box = boxes[this.animFrames[this.animIndex][this.frameNo][0]];
            short[] result = new short[] { box[0], box[1], box[2], box[3], this.groundY };
            // Boxes are stored as two corners; subtracting turns them into width and height. With
            // direction -1 the box is flipped about posX: box {4, -30, 14, 0} at posX 100, groundY
            // 200, posY 0 gives {86, 170, 10, 30, 200}.
            result[2] -= result[0];
            result[3] -= result[1];
            if (this.direction == -1) {
                result[0] = (short)(-result[0] - result[2]);
                result[1] = result[1];
            }
            result[0] += this.posX;
            result[1] += this.groundY - this.posY;
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new array on each call, so callers may keep or change it.
     */
    public final byte[] getInfo() {
        return new byte[] { this.kind, this.slot, this.actionId, this.actionStep, this.index };
    }
}
