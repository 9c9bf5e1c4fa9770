/*
 * Runs the title menu and a scripted intro. load reads the menu sprites, counts save records to
 * decide whether the first category is offered and restarts the opening animation; drawBackground
 * is drawn each frame and advances that animation. initIntro swaps in the intro assets, parks the
 * battlefield movers and starts the script. After that, updateIntro runs once per frame to animate
 * the current scene and poll whichever opcode is waiting, while advanceScript carries out opcodes.
 * advanceScript recurses through instant ones and calls startLoading when the script runs out, and
 * opcode 2 switches the camera between its viewport and pan window.
 */
package src;

import javax.microedition.lcdui.Image;

public final class MenuScreen {
    GameContext game;
    Image[] spriteFrames;
    Image[] menuImagesExtra;
    short[][] spriteRects;
    private short[][][] spriteData;
    private byte[][][] animData;
    /**
     * Only 11 (after load) and 10 (after initIntro) are set here.
     */
    byte menuState;
    byte selectedIndex;
    byte itemCount;
    byte openingFrame;
    byte openingTick;
    int saveCount;
    String[] messageLines;
    boolean active;
    byte scrollTop;
    /**
     * Indexed by category id to get the sprite frame for the highlighted entry; its seven entries
     * cover ids 0 to 6.
     */
    private byte[] menuItemIds = { 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Leftward speed in pixels per frame for the cloud row with the same index; it needs at least
     * as many entries as cloudSprites.
     */
    private byte[] scrollSteps = { 1, 1, 1, 2, 4 };
    /**
     * Each row is {rect index, value passed to drawSpriteAt after the anchor, x offset, y offset},
     * relative to 120,160. drawMenu rewrites the x offset every frame.
     */
    private short[][] cloudSprites = { { 0, 3, 0, -152 }, { 1, 3, 0, -187 }, { 1, 0, 0, 48 }, { 2, 0, 0, 78 },
            { 3, 0, 0, 112 } };
    byte[] categoryIds;
    private byte scriptPos;
    byte substate;
    private byte waitTimer;
    /**
     * Hero ids for party slots 0 and 1. Opcode 4 skips any slot holding -1, and opcode 3 fills
     * slot 1.
     */
    private byte[] pendingSlots = { 0, -1 };
    int[] backdropBuffer;
    private byte fadeTimer;
    byte scriptArg;
    boolean backdropVisible;
    boolean textVisible;
    short textY;
    short scrollX;
    /**
     * Pool of four scrolling bubbles; bubbleActive 1 marks a moving bubble whose row in bubblePos
     * holds x and y.
     */
    short[][] bubblePos = new short[4][2];
    byte[] bubbleActive = new byte[4];
    /**
     * Starting at 20 rather than 0 makes the first bubble appear after 10 frames instead of 30.
     */
    private byte bubbleTimer = 20;
    // Intro script: each entry is an opcode followed by its arguments.
    private byte[][] script = { { 0, 0 }, { 14, 0 }, { 15 }, { 1, 15 }, { 7, 0, 0 }, { 7, 1, 0 }, { 7, 2, 0 },
            { 7, 3, 0 }, { 2, 1 }, { 10, 0 }, { 4 }, { 5, 0, 0, 1 }, { 7, 0, 1 }, { 8, 0, 1, -1 }, { 6, 0, 1 },
            { 1, 25 }, { 16 }, { 2, 0 }, { 1, 10 }, { 0, 1 }, { 14, 1 }, { 15 }, { 1, 15 }, { 2, 1 }, { 10, 1 },
            { 3, 1 }, { 4 }, { 5, 0, 2, 1 }, { 5, 1, 3, 1 }, { 7, 0, 0 }, { 7, 1, 1 }, { 8, 1, 4, -1 }, { 6, 0, 2 },
            { 6, 1, 4 }, { 1, 10 }, { 6, 1, 1 }, { 1, 15 }, { 16 }, { 2, 0 }, { 1, 10 }, { 0, 2 }, { 14, 2 }, { 15 },
            { 1, 15 }, { 2, 1 }, { 3, 2 }, { 4 }, { 5, 0, 5, -1 }, { 5, 1, 6, 1 }, { 7, 1, 0 }, { 7, 2, 1 },
            { 8, 2, 7, -1 }, { 11, 0, 17 }, { 9, 2, 2 }, { 1, 1 }, { 6, 1, 2 }, { 1, 25 }, { 6, 0, 4 }, { 1, 13 },
            { 16 }, { 2, 0 }, { 1, 10 }, { 0, 3 }, { 14, 3 }, { 15 }, { 1, 15 }, { 2, 1 }, { 3, 3 }, { 4 },
            { 5, 0, 8, -1 }, { 5, 1, 9, 1 }, { 7, 2, 0 }, { 7, 3, 1 }, { 7, 0, 1 }, { 7, 1, 1 }, { 8, 3, 10, -1 },
            { 8, 0, 11, 1 }, { 8, 1, 12, 1 }, { 6, 1, 2 }, { 1, 25 }, { 16 }, { 2, 0 }, { 1, 10 }, { 12 } };
    /**
     * Scene-0 stop x for each battlefield mover, by mover index.
     */
    private short[] slotTargetX = { 170, 140, 110, 80 };
    /**
     * Rows of {x, third setPosition argument}, picked by argument 2 of opcodes 5 and 8.
     */
    private short[][] slotPositions = { { 100, 200 }, { 170, 200 }, { 100, 200 }, { 80, 180 }, { 170, 200 },
            { 200, 200 }, { 30, 200 }, { 100, 200 }, { 200, 200 }, { 100, 200 }, { 140, 200 }, { 50, 200 },
            { 80, 180 } };
    int tickCount = 0;
    int stepCounter;
    Image[][] recommendImages;
    Image[] zhudaImages;
    Image[] tuImages;
    Image loadingImage;
    Image leftArrow;
    Image rightArrow;
    int frameCount;
    String[][] alternativeTexts = {
        { "True H\u00e0nh tr\u00ecnh \u0111\u1ebfn T\u00e2y Kongzhuan Wu",
          "S\u1ed1 l\u01b0\u1ee3ng l\u1edbn c\u00e1c v\u0169 kh\u00ed t\u1ed1t!",
          "Shock nh\u1ea5t c\u1ee7a thay \u0111\u00f4\u0309i da\u0323ng!",
          "T\u1ea3i v\u1ec1 mi\u1ec5n ph\u00ed (http://gamesite.example)" },
        { "C\u01a1 khi ph\u00e9p thu\u1eadt",
          "C\u01a1 khi chi\u1ebfn tranh n\u00f3ng!",
          "C\u00e2u chuy\u1ec7n kh\u00f3 hi\u1ec3u!",
          "T\u1ea3i v\u1ec1 mi\u1ec5n ph\u00ed (http://gamesite.example)" },
        { "Tang Heroes",
          "Tang Heroes Fiat h\u1eadn th\u00f9",
          "Top Action Games",
          "T\u1ea3i v\u1ec1 mi\u1ec5n ph\u00ed (http://gamesite.example)" }
    };
    int panelHeight = 150;
    String promoNote = "L\u1eddi khuy\u00ean: Mi\u1ec5n ph\u00ed t\u1ea3i v\u1ec1. Ha\u0303y ghe\u0301 th\u0103m http://gamesite.example \u0111\u00ea\u0309 ta\u0309i th\u00eam nhi\u00ea\u0300u game ba\u0323n nhe\u0301. G\u0103\u0323p BanNho s\u01b0 huynh vui ti\u0301nh nhe\u0301!";

    public MenuScreen(GameContext game) {
        this.game = game;
    }

    /**
     * The loader's sprite tables are copied into this screen's fields before clearSpriteData, so
     * this screen keeps its own references whatever that call does to the loader.
     */
    public final void load() {
        ResourceLoader.loadSpriteRects("/data/menu.data");
        this.spriteRects = ResourceLoader.spriteRects;
        this.spriteData = ResourceLoader.animationFrames;
        this.animData = ResourceLoader.keyframeData;
        ResourceLoader.clearSpriteData();
        this.spriteFrames = new Image[3];
        for (int i = 0; i < this.spriteFrames.length; i++) {
            this.spriteFrames[i] = ResourceLoader.loadImageBytes("/ui/menu" + i + ".png");
        }

        this.menuState = 11;
        // The save store must be open while the record count is read and is closed again right
        // away.
        this.game.saveStore.open();
        this.saveCount = this.game.saveStore.getRecordCount();
        this.game.saveStore.close();
        // With no saves, category 0 is left out and six entries remain; otherwise there are seven.
        // Example: with saveCount 0 the first highlighted entry is category 1, drawn as
        // menuItemIds[1], which is 5.
        if (this.saveCount == 0) {
            this.categoryIds = new byte[] { 1, 2, 3, 4, 5, 6 };
            this.itemCount = (byte) this.categoryIds.length;
        } else {
            this.categoryIds = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
        }
        this.itemCount = (byte) this.categoryIds.length;
        this.selectedIndex = 0;
        this.openingFrame = 0;
        this.openingTick = 0;
        this.active = false;
        loadRecommendImages();
    }

    /**
     * Each row of animData[0] is {frame, ticks to show it}. The opening plays once and then holds
     * on its last row, and the highlighted entry is drawn only from that point on.
     */
    public final void drawBackground() {
        drawMenu();
        this.game.drawSpriteFrame(this.spriteFrames, this.spriteRects, this.spriteData,
                this.animData[0][this.openingFrame][0], 120, 280);
        if (this.openingFrame == this.animData[0].length - 1) {
            this.game.drawSpriteFrame(this.spriteFrames, this.spriteRects, this.spriteData,
                    this.menuItemIds[this.categoryIds[this.selectedIndex]], 120, 280);
        }
        if (++this.openingTick == this.animData[0][this.openingFrame][1]) {
            this.openingTick = 0;
            if (++this.openingFrame == this.animData[0].length) {
                this.openingFrame = (byte) (this.animData[0].length - 1);
            }
        }
        // messageLines must be set before active is turned on, since its length is read here.
        if (this.active) {
            this.game.drawMenuOptions();
            this.game.drawLines(this.messageLines, 120, 110, 17, 0, this.messageLines.length);
        }
    }

    /**
     * Each cloud is drawn twice, 240 apart, so the strip tiles across the screen. Once the offset
     * drops below -240 it wraps; for example -239 with a step of 4 becomes -243, then -3.
     */
    public final void drawMenu() {
        this.game.fillRect(15986913, 0, 0, 240, 320);
        this.game.drawSpriteFrame(this.spriteFrames, this.spriteRects, this.spriteData, 0, 120, 160);
        for (int i = 0; i < this.cloudSprites.length; i++) {
            this.game.drawSpriteAt(
                    this.spriteFrames[this.spriteRects[this.cloudSprites[i][0]][0]],
                    this.cloudSprites[i][2],
                    this.cloudSprites[i][3],
                    17,
                    this.cloudSprites[i][1],
                    120,
                    160,
                    this.spriteRects[this.cloudSprites[i][0]]);
            this.game.drawSpriteAt(
                    this.spriteFrames[this.spriteRects[this.cloudSprites[i][0]][0]],
                    this.cloudSprites[i][2] + 240,
                    this.cloudSprites[i][3],
                    17,
                    this.cloudSprites[i][1],
                    120,
                    160,
                    this.spriteRects[this.cloudSprites[i][0]]);
            this.cloudSprites[i][2] -= this.scrollSteps[i];
            this.cloudSprites[i][2] = (short) (this.cloudSprites[i][2] < -240
                    ? this.cloudSprites[i][2] + 240
                    : this.cloudSprites[i][2]);
        }
    }

    /**
     * backdropBuffer holds 240 × 320 = 76800 ints, one per screen pixel, for the fades of opcodes
     * 12 and 13.
     */
    public final void initIntro() {
        this.menuImagesExtra = new Image[2];
        for (int i = 0; i < this.menuImagesExtra.length; i++) {
            this.menuImagesExtra[i] = ResourceLoader.loadImageBytes("/ui/menu" + (i + 3) + ".png");
        }

        ResourceLoader.loadSpriteRects("/data/menu1.data");
        this.spriteRects = ResourceLoader.spriteRects;
        ResourceLoader.clearSpriteData();
        this.spriteFrames = new Image[1];
        this.spriteFrames[0] = ResourceLoader.loadImageBytes("/ui/menu5.png");
        this.menuState = 10;
        this.substate = 0;
        // All battlefield movers start in mode 1 at x=0. Scene 0 then slides each one right until
        // it reaches slotTargetX.
        for (int i = 0; i < this.game.battle.movers.length; i++) {
            this.game.battle.movers[i].setState((byte) 1, (byte) 1, (byte) 0);
            this.game.battle.movers[i].setPosition(0, 0, 200);
        }

        // Starting at -1 makes advanceScript's pre-increment begin at entry 0.
        this.scriptPos = -1;
        this.backdropBuffer = new int[76800];
        advanceScript();
    }

    public final void updateIntro() {
        switch (this.substate) {
            case 0:
                for (int i = 0; i < this.game.battle.movers.length; i++) {
                    if (this.game.battle.movers[i].mode == 1) {
                        this.game.battle.movers[i].posX += 12;
                        // slotTargetX is indexed by sprite, so it needs at least as many entries
                        // as battlefield.movers. The clamp makes posX equal the target exactly,
                        // which opcode 0 tests with ==.
                        if (this.game.battle.movers[i].posX > this.slotTargetX[i]) {
                            this.game.battle.movers[i].posX = this.slotTargetX[i];
                        }
                    }
                }
                // A bubble moves 10 pixels left per frame and frees its slot once x passes -30.
                for (int i = 0; i < this.bubbleActive.length; i++) {
                    if (this.bubbleActive[i] == 1) {
                        this.bubblePos[i][0] -= 10;
                        if (this.bubblePos[i][0] < -30) {
                            this.bubbleActive[i] = 0;
                        }
                    }
                }
                // The backdrop scroll repeats every 49 pixels. Example: -45 minus 10 gives -55,
                // which wraps to -6.
                this.scrollX -= 10;
                this.scrollX = (short) (this.scrollX < -49 ? this.scrollX + 49 : this.scrollX);
                // Every 30 frames the first free slot is spawned at the right edge with a random y
                // of 160 or 185; if all four slots are busy, nothing spawns that round.
                if (++this.bubbleTimer == 30) {
                    this.bubbleTimer = 0;
                    for (int i = 0; i < this.bubbleActive.length; i++) {
                        if (this.bubbleActive[i] == 0) {
                            this.bubbleActive[i] = 1;
                            this.bubblePos[i][0] = 240;
                            this.bubblePos[i][1] = (short) (ResourceLoader.randomInt(2) == 0 ? 160 : 185);
                            break;
                        }
                    }
                }
                break;
            // Camera following needs battle.mainUnit, which opcode 10 sets in the same instant
            // chain that opcode 2 uses to switch to this scene.
            case 1:
                Battlefield battle = this.game.battle;
                for (int i = 0; i < battle.partyUnits.length; i++) {
                    if (battle.partyUnits[i].visibleState == 1) {
                        battle.partyUnits[i].update();
                    }
                }
                for (int i = 0; i < battle.enemyUnits.length; i++) {
                    if (battle.enemyUnits[i].visibleState == 1) {
                        battle.enemyUnits[i].update();
                    }
                }
                for (int i = 0; i < battle.effects.length; i++) {
                    if (battle.effects[i].visibleState == 1) {
                        battle.effects[i].updateFrame();
                    }
                }
                battle.sortBattleSprites();
                this.game.camera.followUnit(battle.mainUnit);
                break;
        }

        // scriptPos must be valid here. Once the script runs out, advanceScript hands off through
        // enterScene and updateIntro must not run again.
        switch (this.script[this.scriptPos][0]) {
            case 0:
                if (this.game.battle.movers[this.script[this.scriptPos][1]].posX == this.slotTargetX[this.script[this.scriptPos][1]]) {
                    advanceScript();
                }
                break;
            case 1:
                // {1, 25} stores 25, so the script moves on at the 25th update call.
                if (--this.waitTimer == 0) {
                    advanceScript();
                }
                break;
            case 12:
                // Fifteen additions of 0x11000000 take the top byte of opcode 12's starting value,
                // 0x00FFFFFF, up to 0xFF, and the 16th call ends the fade.
                if (++this.fadeTimer < 16) {
                    // 285212672 is 0x11000000: one alpha step per frame
                    for (int i = 0; i < this.backdropBuffer.length; i++) {
                        this.backdropBuffer[i] += 285212672;
                    }
                } else {
                    this.backdropVisible = false;
                    advanceScript();
                }
                break;
            case 13:
                // Same timing as opcode 12 but subtracting: from -1, which has every bit set,
                // fifteen steps bring the top byte down to 0x00.
                if (++this.fadeTimer < 16) {
                    for (int i = 0; i < this.backdropBuffer.length; i++) {
                        this.backdropBuffer[i] -= 285212672;
                    }
                } else {
                    this.backdropVisible = false;
                    advanceScript();
                }
                break;
            case 15:
                // Starting from 240, the text reaches 180, 120, 60, 0 and then -60, which is
                // clamped to 0 and advances, so the slide takes five frames.
                this.textY -= 60;
                if (this.textY < 0) {
                    this.textY = 0;
                    advanceScript();
                }
                break;
            case 16:
                // Opcode 16 stays current after advanceScript, so the caption is hidden on the
                // following update.
                this.textVisible = false;
                advanceScript();
                break;
            default:
                break;
        }
    }

    // Moves to the next script entry and starts it; instant opcodes chain straight into the next one.
    private void advanceScript() {
        // Running past the last entry leaves this screen through startLoading(1, 7).
        if (++this.scriptPos == this.script.length) {
            this.game.startLoading(1, 7);
            return;
        }
        switch (this.script[this.scriptPos][0]) {
            case 0:
                this.game.battle.movers[this.script[this.scriptPos][1]].setMode(1);
                break;
            case 1:
                this.waitTimer = this.script[this.scriptPos][1];
                break;
            case 2:
                // Substate 0 gives the camera the viewport frame and substate 1 the pan frame;
                // both reset the pan window to the origin.
                this.substate = this.script[this.scriptPos][1];
                switch (this.substate) {
                    case 0:
                        this.game.camera.selectFrame(2);
                        this.game.camera.reset();
                        break;
                    case 1:
                        this.game.camera.selectFrame(3);
                        this.game.camera.reset();
                        break;
                    default:
                        break;
                }
                advanceScript();
                break;
            case 3:
                this.pendingSlots[1] = this.script[this.scriptPos][1];
                advanceScript();
                break;
            case 4:
                // Builds one party unit per filled slot, using the hero asset tables at that hero
                // id and unitTable columns 3 and 4.
                for (int i = 0; i < this.pendingSlots.length; i++) {
                    if (this.pendingSlots[i] > -1) {
                        this.game.battle.partyUnits[i].init(
                                (byte) 0,
                                this.pendingSlots[i],
                                i,
                                this.game.battle.heroImages[this.pendingSlots[i]],
                                this.game.battle.heroFrames[this.pendingSlots[i]],
                                this.game.battle.heroClips[this.pendingSlots[i]],
                                this.game.battle.heroOffsets[this.pendingSlots[i]],
                                this.game.battle.heroAnimations[this.pendingSlots[i]],
                                this.game.battle.heroCollisions[this.pendingSlots[i]],
                                this.game.battle.heroAttackBoxes[this.pendingSlots[i]],
                                this.game.battle.heroBodyBoxes[this.pendingSlots[i]],
                                this.game.battle.heroBehaviors[this.pendingSlots[i]],
                                this.game.battle.unitTable[this.pendingSlots[i]][3],
                                this.game.battle.unitTable[this.pendingSlots[i]][4]);
                    }
                }
                advanceScript();
                break;
            case 5:
                // Arguments are party index, slotPositions row and facing.
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].setPosition(
                        this.slotPositions[this.script[this.scriptPos][2]][0],
                        0,
                        this.slotPositions[this.script[this.scriptPos][2]][1]);
                // The fourth argument is passed to setDirection. The script uses it as ±1, the
                // facing.
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].setDirection(this.script[this.scriptPos][3]);
                advanceScript();
                break;
            case 6:
                // actionStep is cleared first so state 5 starts its action from the beginning;
                // argument 2 is passed as setState's last parameter.
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].actionStep = 0;
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].setState(
                        (byte) 5,
                        (byte) 0,
                        (byte) 0,
                        this.script[this.scriptPos][2]);
                advanceScript();
                break;
            case 7:
                // Arguments are enemy index and the new visible state; updateIntro only updates
                // enemies whose state is 1.
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].setVisibleState(this.script[this.scriptPos][2]);
                advanceScript();
                break;
            case 8:
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].setPosition(
                        this.slotPositions[this.script[this.scriptPos][2]][0],
                        0,
                        this.slotPositions[this.script[this.scriptPos][2]][1]);
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].setDirection(this.script[this.scriptPos][3]);
                advanceScript();
                break;
            case 9:
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].actionStep = 0;
                // Clears actionStep, then starts the enemy on the script given by argument 2.
                this.game.battle.enemyUnits[this.script[this.scriptPos][1]].startScript(this.script[this.scriptPos][2], 0);
                advanceScript();
                break;
            case 10:
                // The chosen party unit becomes the one camera.followUnit tracks in scene 1.
                this.game.battle.mainUnit = this.game.battle.partyUnits[this.script[this.scriptPos][1]];
                advanceScript();
                break;
            case 11:
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].setState((byte) 0, (byte) 0, (byte) 0, 0);
                this.game.battle.partyUnits[this.script[this.scriptPos][1]].animIndex = this.script[this.scriptPos][2];
                advanceScript();
                break;
            case 12:
                // The fill value 16777215 is 0x00FFFFFF; the top byte then rises through
                // updateIntro.
                for (int i = 0; i < this.backdropBuffer.length; i++) {
                    this.backdropBuffer[i] = 16777215;
                }
                this.backdropVisible = true;
                this.fadeTimer = 0;
                // There is no advanceScript here. The fade finishes in updateIntro() after 16 frames.
                break;
            case 13:
                for (int i = 0; i < this.backdropBuffer.length; i++) {
                    this.backdropBuffer[i] = -1;
                }
                this.backdropVisible = true;
                this.fadeTimer = 0;
                break;
            case 14:
                // scriptArg chooses the caption, which starts at y 240 for opcode 15 to slide.
                this.scriptArg = this.script[this.scriptPos][1];
                this.textY = 240;
                this.textVisible = true;
                advanceScript();
                break;
            default:
                break;
        }
    }

    /**
     * Loads three pairs of recommend images, two zhuda frames, three tu frames, a loading image
     * and two arrows.
     */
    private void loadRecommendImages() {
        this.recommendImages = new Image[3][2];
        for (int i = 0; i < 2; i++) {
            this.recommendImages[0][i] = ResourceLoader.loadImage("/tuijian/0" + i + ".png");
            this.recommendImages[1][i] = ResourceLoader.loadImage("/tuijian/1" + i + ".png");
            this.recommendImages[2][i] = ResourceLoader.loadImage("/tuijian/2" + i + ".png");
        }
        this.zhudaImages = new Image[2];
        for (int i = 0; i < this.zhudaImages.length; i++) {
            this.zhudaImages[i] = ResourceLoader.loadImage("/tuijian/zhuda" + i + ".png");
        }
        this.tuImages = new Image[3];
        for (int i = 0; i < this.tuImages.length; i++) {
            this.tuImages[i] = ResourceLoader.loadImage("/tuijian/tu" + i + ".png");
        }
        this.loadingImage = ResourceLoader.loadImage("/tuijian/loading.png");
        this.leftArrow = ResourceLoader.loadImage("/tuijian/left.png");
        this.rightArrow = ResourceLoader.loadImage("/tuijian/right.png");
    }
}
