/*
 * Scrolls word-wrapped text vertically inside a clip rectangle. init wraps the string to the clip
 * width and decides whether scrolling is needed. Each draw call paints every line inside the clip,
 * restores a full 240 by 320 clip and moves the text by the scroll speed. Lines are treated as 22
 * pixels tall.
 */
package src;

public final class ScrollText {
    private GameContext game;
    String[] lines;
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    private short textX;
    private short textY;
    private short startY;
    private byte scrollSpeed;
    private byte scrollMode;
    private byte lineIndex;
    private byte lineCount;
    private int pauseTicks;

    public ScrollText(GameContext game) {
        this.game = game;
    }

    public final void init(String text, int clipX, int clipY, int textX, int textY, int clipWidth, int clipHeight, int scrollSpeed, int unused1, int unused2) {
        this.lines = this.game.wrapText(text, clipWidth);
        this.clipX = (short) clipX;
        this.clipY = (short) clipY;
        this.textX = (short) textX;
        this.textY = (short) textY;
        this.startY = this.textY;
        this.clipWidth = (short) clipWidth;
        this.clipHeight = (short) clipHeight;
        this.scrollSpeed = (byte) scrollSpeed;
        this.scrollMode = 1;
        // lineIndex is the line at the top of the clip. With clipY 100 and textY 56 it is
        // (100-56)/22 = 2. Text that starts below the clip gives a negative value, which is
        // clamped to 0.
        this.lineIndex = (byte) ((this.clipY - this.textY) / 22);
        this.lineIndex = this.lineIndex < 0 ? 0 : this.lineIndex;
        // Counts only whole lines, so a height of 100 gives 4.
        this.lineCount = (byte) (this.clipHeight / 22);
        // text that fits in the clip area does not scroll
        if (this.scrollMode == 1 && this.lines.length <= this.lineCount) {
            this.scrollMode = 0;
            this.textY = this.clipY;
        }
        this.pauseTicks = 20;
    }

    public final void draw() {
        if (this.lines == null) {
            return;
        }
        this.game.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.game.drawLines(this.lines, this.textX, this.textY, this.pauseTicks, 0, this.lines.length);
        this.game.graphics.setClip(0, 0, 240, 320);
        switch (this.scrollMode) {
            case 1:
                // After the top line index passes the last line, the text jumps back to its
                // starting y and scrolls again. Mode 0 leaves the text fixed.
                if (this.lineIndex > this.lines.length - 1) {
                    this.lineIndex = 0;
                    this.textY = this.startY;
                    return;
                } else {
                    this.textY = (short) (this.textY + this.scrollSpeed);
                    this.lineIndex = (byte) ((this.clipY - this.textY) / 22);
                    break;
                }
        }
    }
}
