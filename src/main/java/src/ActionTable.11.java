/*
 * Runs a spin-the-board reward screen. The player picks one of eight modes and pays a tier price
 * in gold. A cursor then runs round a ring of 16 cells, speeding up and then slowing, and stops on
 * a random cell whose item, bonus, equipment or gold is granted. handleInput reacts to keys,
 * updateAnimation advances the timed phases each frame, and drawScene renders the phase held in
 * arrowX; drawScene also moves the effect sprites. All three share arrowX, arrowY as the cell
 * under the cursor, and textW as a countdown that paces the reward sequence through
 * purchaseSelected and showShopDialog.
 */
package src;

import javax.microedition.lcdui.Image;

public final class ActionTable {

    GameContext game;

    private short[]    baseValues;
    /**
     * Rows are picked by a bag slot index (cellRow << 2) + cellCol, as are the rows of baseStats
     * and armorSlots, so slots are laid out four per row; handleInput passes element 0 of the row
     * to showStatInfo.
     */
    byte[][] actionTable;
    private short[][]  baseStats;
    private short[][]  armorSlots;
    byte[]     counters2;
    /**
     * Spins are paid through addGold with the negative tier price, and gold cells pay in through
     * addGold; drawTopBar shows this value.
     */
    private int       gold = 500;       // current money

    byte bonusSlotCount=24;
    byte startIndex=1;
    private byte[] levelThresholds = {
            20, 30, 40, 50
    };

    private short[] cellCosts = {
            400, 400, 400, 400,       // Index 0-3
            500, 500, 500, 500,       // Index 4-7
            700, 700, 700, 700,       // Index 8-11
            800, 800, 800, 800,       // Index 12-15
            900, 900, 900, 900,       // Index 16-19
            1000, 1000, 1000, 1000,   // Index 20-23
            1200, 1200, 1200, 1200,   // Index 24-27
            1400, 1400, 1400, 1400    // Index 28-31
    };
    private byte[] cooldowns = {
            0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5
    };
    private byte[] categoryIds2 = { 1, 6, 7, 10 };

    private byte[] itemIds = { 1, 69, 70,71,72 };
    /**
     * Indexed by an item id: [id][0] is the name and [id][1] the description that
     * updateDescription joins with a full-width colon.
     */
    String[][] itemNames;

    short[][][] altLevelTable;

    // ── Text box showing the description of the selected cell ─────────────
    private ScrollText detailPanel;

    private boolean           addFailed;
    private boolean           bonusFull;
    private boolean           equipFull;
    private byte            phase;
    private byte            mpBase;
    private byte            panelY;

    private byte[]            bonusValues;
    private byte[]            attributeIndexes;
    private byte              minValue, maxValue;

    byte            flagP;
    /**
     * Which grant failed when the full-bag dialog opened: 0 when addFailed was raised, 1 for
     * bonusFull, 2 for equipFull; copied into minValue when the player takes option 0.
     */
    private byte            boxCursor;

    /**
     * Selects the dialog drawn in phase 1 while confirming is set: 0 asks to pay the spin price, 1
     * reports too little gold and closes on the next 327712 press.
     */
    private byte            actionState;
    /**
     * True while a dialog is open; in phases 1 and 4 it turns the sideways keys into toggling
     * game.choice, and in phase 4 it holds the reward sequence in updateAnimation.
     */
    boolean               confirming;
    private String            message;
    private byte            cellCol;
    private byte            cellRow;
    private byte            bonusB;

    private byte            actionState2;
    private byte            buyCount;
    private byte            comboIndex;
    private byte            brightness;
    private boolean           confirmed;
    /**
     * Screen phase read by all three per-frame methods: 0 mode grid, 1 board browsing, 2 spinning
     * cursor, 3 prize sliding to the centre, 4 reward sequence.
     */
    private byte            arrowX;
    /**
     * Ring cell under the cursor, 0 to 15, wrapped at both ends; it also picks the cell that is
     * granted and whose weaponFlags entry chooses the effect.
     */
    private byte            arrowY;
    /**
     * arrowW counts steps taken during a spin and arrowH is the chosen total, 20 +
     * ResourceLoader.randomInt(30); the spin ends when they are equal.
     */
    private byte            arrowW, arrowH;
    /**
     * textX counts frames toward the next cursor step and textY is the number of frames per step,
     * reset to 5 at each spin.
     */
    private byte            textX, textY;
    /**
     * Countdown reused across phases: a 5-frame pause after the spin stops, a 5-frame pause after
     * the prize slides, and in phase 4 the stage of the reward sequence from 4 down to 0.
     */
    private byte            textW;
    /**
     * Change applied to textY after each step: -1 for the first four steps, +1 for the last five,
     * 0 in between.
     */
    private byte            textH;
    /**
     * Price tier, used as the row of levelThresholds2, levelMatrix and upgradeTable, so it must
     * stay within 0 to 4, the row count of the first two.
     */
    byte           scrollRow;
    /**
     * Frames left in the phase 3 slide, starting at 4.
     */
    private byte            cursorDelta;
    /**
     * Selected mode on the grid, 0 to 7; 0-3 are the first column and 4-7 the second, as in
     * dirCoords, and it also indexes anchorRows and offsetMatrix.
     */
    private byte            cursorSpeed;
    /**
     * panelX and allyCount hold the current pixel position of the sliding prize, panelW and panelH
     * its target, and panelMargin and panelRadius the per-frame step.
     */
    private short             panelX;
    private short             allyCount;
    private short             panelW;
    private short            panelH;
    private short            panelMargin;
    private short            panelRadius;

    // ── Navigation grids ──────────────────────────────────────────────────
    // 16 cells around the board
    private byte[][]          pathCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4},
            {3, 4}, {2, 4}, {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    // 8 entries of the mode-select grid
    private byte[][]          dirCoords = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};

    // content kind of each cell (3 = gold)
    private byte[]            pathSteps = {3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
    /**
     * Content of each ring cell as a short pair, read by that cell's pathSteps kind: kind 0 holds
     * item id and count, kind 3 the gold amount in element 1, and kinds 1 and 2 packed bytes whose
     * high byte of element 0 is the icon id.
     */
    private short[][]         weaponRects;
    // animation kind played after landing on each cell
    private byte[]            weaponFlags = {1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    // cost of a spin, per tier
    private short[]          levelThresholds2 = {300, 400, 500, 750, 1000};
    // cells refilled from the selected mode
    private byte[]            stepCounts = {2, 5, 7, 10, 13, 15};
    /**
     * Per-tier adjustment for the six refilled cells, one row per scrollRow and one column per
     * stepCounts entry.
     */
    private byte[][]          levelMatrix = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2},
            {3, 3, 2, 2, 3, 3}, {4, 4, 3, 3, 4, 4}};
    /**
     * Base id for each of the eight modes; drawScene offsets it by scrollRow to pick the icon,
     * while the refill in handleInput classifies the unshifted value.
     */
    private byte[]            anchorRows = {11, 16, 21, 26, 31, 36, 41, 46};

    /**
     * Labels for the eight mode-grid entries, drawn to the right of each icon in phase 0.
     */
    private String[]          itemTypeNames = {"Stick",
            "Nh\u00e2n vi\u00ean c\u1ee7a nh\u00e0 s\u01b0 Ph\u1eadt gi\u00e1o", "Pd ph\u1ee5", "Wand", "No\u0301n",
            "Huy hi\u1ec7u", "Qu\u1ea7n", "Gi\u00e0y d\u00e9p"};
    /**
     * Set by purchaseSelected when a grant raised no failure flag; showShopDialog reads it to
     * choose between the success text and the no-space text.
     */
    private boolean           initialized;

    Image             backdrop;
    short[][]         spriteRects;
    short[][][]       spriteFrames;
    /**
     * Animation table indexed [set][frame]: element 0 is the sprite set passed to drawSpriteSet
     * and element 1 the number of ticks the frame lasts, as read by advanceHit.
     */
    byte[][][]        attributeNames;
    /**
     * Per effect sprite: x, y and speed in pixels per drawn frame.
     */
    short[][]         hitBoxes;
    /**
     * Per effect sprite: animation set in attributeNames, current frame, and tick count within
     * that frame.
     */
    byte[][]          hitMasks;

    // ── per-frame updaters ────────────────────────────────────────────────

    public final void handleInput() {
        // Only phases 0, 1 and 4 take input; key presses during the spin and the slide are
        // ignored.
        switch (arrowX) {

            case 0:
                if (KeyState.isPressed(327712)) {
                    arrowY = 2;
                    // weaponRects becomes the same array object as upgradeTable[scrollRow], so the
                    // cell writes below replace entries of that row in place.
                    weaponRects = upgradeTable[scrollRow];
                    // Refill the six stepCounts cells for the chosen mode, shifting each
                    // offsetMatrix value by the tier: with scrollRow 1 and column 0 levelMatrix
                    // gives 1, so an offset of 5 becomes 6 while -2 becomes -2 - 3 = -5.
                    for (int i = 0; i < stepCounts.length; i++) {
                        byte cnt;
                        byte raw = offsetMatrix[cursorSpeed][i];
                        if (raw < 0) {
                            cnt = (byte)(raw - levelMatrix[scrollRow][i] * 3);
                        } else {
                            cnt = (byte)(raw + levelMatrix[scrollRow][i]);
                        }
                        // The mode's anchor id decides whether the new cells become kind 1, built
                        // by encodeStage, or kind 2, built by encodeStageWide; for any other class
                        // the cell is left as it was.
                        if (classifyItem(anchorRows[cursorSpeed]) == 1) {
                            pathSteps[stepCounts[i]] = 1;
                            weaponRects[stepCounts[i]] = encodeStage((byte)cnt);
                        } else if (classifyItem(anchorRows[cursorSpeed]) == 2) {
                            pathSteps[stepCounts[i]] = 2;
                            weaponRects[stepCounts[i]] = encodeStageWide((byte)cnt);
                        }
                    }
                    updateDescription();
                    arrowX = 1;
                } else if (KeyState.isPressed(4100)) {
                    // Moves one row up, clamped at the column's first entry (0 or 4) instead of
                    // wrapping into the other column.
                    if (cursorSpeed < 4) { cursorSpeed--; if (cursorSpeed < 0) cursorSpeed = 0; }
                    else                    { cursorSpeed--; if (cursorSpeed < 4) cursorSpeed = 4; }
                } else if (KeyState.isPressed(8448)) {
                    // Moves one row down, clamped at 3 or 7 so it never crosses into the other
                    // column.
                    if (cursorSpeed < 4) { cursorSpeed++; if (cursorSpeed > 3) cursorSpeed = 3; }
                    else                    { cursorSpeed++; if (cursorSpeed > dirCoords.length - 1) cursorSpeed = (byte)(dirCoords.length - 1); }
                } else if (KeyState.isPressed(16400)) {
                    // 16400 and 32832 switch columns by subtracting or adding 4, keeping the row;
                    // nothing happens if already in that column.
                    if (cursorSpeed > 3) cursorSpeed -= 4;
                } else if (KeyState.isPressed(32832)) {
                    if (cursorSpeed < 4) cursorSpeed += 4;
                } else if (KeyState.isPressed(131072)) {
                    game.setState(2);
                }

                break;

            case 1:
                // The first press opens the price dialog with game.choice 1 preselected, so
                // accepting without toggling cancels; the next press closes it and acts on the
                // choice.
                if (KeyState.isPressed(327712)) {
                    if (!confirming) {
                        confirming = true;
                        actionState   = 0;
                        game.choice  = 1;
                        message = "Họ chi tiêu" + levelThresholds2[scrollRow];
                    } else {
                        closeDialog(5);
                        switch (actionState) {
                            case 0:
                                if (game.choice == 0) {

                                    // Too little gold swaps in a notice (actionState 1); otherwise
                                    // the price is paid and the spin starts from the current
                                    // arrowY with 5 frames per step.
                                    if (gold < levelThresholds2[scrollRow]) {
                                        confirmed = true;
                                        message = "Vàng thiếu.";
                                        actionState = 1;
                                    } else {
                                        addGold(-levelThresholds2[scrollRow]);

                                        confirming=false;
                                        arrowX = 2;
                                        textY  = 5;
                                        arrowW    = 0;
                                        arrowH    = (byte)(20 +ResourceLoader.randomInt(30)  );
                                    }
                                }
                                else if (game.choice == 1)
                                    confirming = false;
                                break;
                            case 1:
                                confirming   = false;
                                break;
                        }
                    }
                } else if (KeyState.isPressed(4100)) {
                    // Outside a dialog every direction key moves the cursor one cell round the
                    // ring, wrapping between 0 and 15, and refreshes the description.
                    if (!confirming) { arrowY--; if (arrowY < 0) arrowY = (byte)(pathCoords.length - 1); updateDescription(); }
                } else if (KeyState.isPressed(8448)) {
                    if (!confirming) { arrowY++; if (arrowY > pathCoords.length - 1) arrowY = 0; updateDescription(); }
                } else if (KeyState.isPressed(16400)) {
                    if (!confirming) { arrowY--; if (arrowY < 0) arrowY = (byte)(pathCoords.length - 1); updateDescription(); }
                    else                   game.choice = (byte)(game.choice == 0 ? 1 : 0);
                } else if (KeyState.isPressed(32832)) {
                    if (!confirming) { arrowY++; if (arrowY > pathCoords.length - 1) arrowY = 0; updateDescription(); }
                    else                   game.choice = (byte)(game.choice == 0 ? 1 : 0);
                } else if (KeyState.isPressed(131072)) {
                    // 131072 closes an open dialog, otherwise returns to the mode grid without
                    // undoing the refill.
                    if (!confirming) { arrowX = 0; }
                    else                   confirming   = false;
                }

                break;

            case 4:
                // Option 0 hands over to game state 12 with minValue naming the failed bag and
                // shows the info for slot (cellRow << 2) + cellCol, for example row 2, column 1
                // gives slot 9; option 1 only closes the dialog, after which updateAnimation
                // retries the grant.
                if (KeyState.isPressed(327712)) {
                    if (confirming) {
                        switch (game.choice) {
                            case 0:
                                setState(3);
                                maxValue = 1;
                                minValue = boxCursor;
                                flagP = 5;
                                confirming   = false;
                                boxCursor   = 0;
                                switch (minValue) {
                                    case 0: showStatInfo(actionTable[(cellRow << 2) + cellCol][0]); break;
                                    case 1: showItemInfo(baseStats[(cellRow << 2) + cellCol]); break;
                                    case 2: showItemSummary(armorSlots[(cellRow << 2) + cellCol]); break;
                                }
                                game.setState(12);
                                break;
                            case 1:
                                confirming = false;
                                break;
                        }
                    }
                } else if (KeyState.isPressed(16400)) {
                    game.choice = (byte)(game.choice == 0 ? 1 : 0);
                } else if (KeyState.isPressed(32832)) {
                    game.choice = (byte)(game.choice == 0 ? 1 : 0);
                } else if (KeyState.isPressed(131072)) {
                    if (confirming)
                        confirming = false;
                }

                break;
        }
    }

    /**
     * Advances the timed phases by one frame; phases 0 and 1 have nothing to animate.
     */
    public final void updateAnimation() {
        switch (arrowX) {

            case 0: break;

            case 1: break;

            case 2:
                // After the last step textW holds a 5-frame pause, then the slide is set up. Ring
                // cell (2,2) sits at 38 + 2 * 35 = 108, hence the target. From cell 0 at x 38 the
                // step is (108 - 38) / 4 = 17 in integer division, reaching 106 after four frames
                // before the snap to 108.
                if (textW > 0) {
                    if (--textW == 0) {
                        int index = arrowY;
                        arrowX = 3;
                        cursorDelta  = 4;
                        panelX    = (short)(38 + pathCoords[index][0] * 35);
                        allyCount    = (short)(38 + pathCoords[index][1] * 35);
                        panelW   = 108;
                        panelH   = 108;
                        panelMargin  = (short)((panelW - panelX) / cursorDelta);
                        panelRadius  = (short)((panelH - allyCount) / cursorDelta);
                    }
                } else if (++textX == textY) {
                    textX = 0;
                    arrowW++;
                    arrowY++;
                    if (arrowY > pathCoords.length - 1) arrowY = 0;
                    // Reaching the total arms the 5-frame pause checked at the top of this case.
                    if (arrowW == arrowH) textW = 5;
                    if (arrowW < 5) textH = -1;
                    else if (arrowW > arrowH - 5) textH = 1;
                    else                             textH = 0;
                    textY += textH;
                    updateDescription();
                }
                break;

            case 3:
                // Checked in this order: a pause countdown, then the remaining slide frames, then
                // a final snap to the exact target that arms a 5-frame pause.
                if (textW > 0) {
                    if (--textW == 0) {
                        // When the pause ends the prize drops one cell (35 px), the reward
                        // sequence starts at textW 5 and the grant is tried; purchaseSelected
                        // lowers textW to 3 on success or to 4 with the full-bag dialog open.
                        allyCount += 35;
                        arrowX = 4;
                        textW = 5;
                        purchaseSelected(0);
                        // Kind 0 uses one sprite entering at x 240, y 100 at 10 px per frame;
                        // kinds 1 and 2 put one sprite per hitMasks row, 24 px apart from x 12, at
                        // the bottom edge with random speeds, kind 2 also drawing its set from
                        // ResourceLoader.randomRange(2, 6).
                        switch (weaponFlags[arrowY]) {
                            case 0:
                                hitBoxes[0][0] = 240; hitBoxes[0][1] = 100; hitBoxes[0][2] = 10;
                                hitMasks[0][0] = 0; hitMasks[0][1] = 0; hitMasks[0][2] = 0;
                                break;
                            case 1:
                                for (int i = 0; i < hitMasks.length; i++) {
                                    hitBoxes[i][0] = (short)(i * 24 + 12);
                                    hitBoxes[i][1] = 320;
                                    hitBoxes[i][2] = (short)ResourceLoader.randomRange(10, 20);
                                    hitMasks[i][0] = 1; hitMasks[i][1] = 0; hitMasks[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < hitMasks.length; i++) {
                                    hitBoxes[i][0] = (short)(i * 24 + 12);
                                    hitBoxes[i][1] = 320;
                                    hitBoxes[i][2] = (short)ResourceLoader.randomRange(10, 20);
                                    hitMasks[i][0] = (byte)ResourceLoader.randomRange(2, 6);
                                    hitMasks[i][1] = 0; hitMasks[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (cursorDelta > 0) {
                    cursorDelta--;
                    panelX    += panelMargin;
                    allyCount += panelRadius;
                } else if (cursorDelta == 0) {
                    panelX    = panelW;
                    allyCount = panelH;
                    textW = 5;
                }
                break;

            case 4:
                // Waits while the full-bag dialog is open. Stages count down textW: 4 retries the
                // grant, 3 shows the result, 2 shows the cell's effect message, 1 switches to game
                // state 12, and 0 returns to the board; a failed grant makes showShopDialog lower
                // textW again, skipping stage 2.
                if (confirming) break;
                switch (textW) {
                    case 0:
                        arrowX = 1;
                        break;
                    case 1:
                        setState(5);
                        game.setState(12);
                        bonusB = 1;
                        actionState2 = 2;
                        textW--;
                        break;
                    case 2:
                        textW--;
                        showShopDialog(1);
                        break;
                    case 3:
                        textW--;
                        showShopDialog(0);
                        break;
                    case 4:
                        // purchaseSelected(1) lowers textW to 3 whether or not the retry succeeds.
                        purchaseSelected(1);
                        break;
                }
                break;
        }
    }

    // ── draw ──────────────────────────────────────────────────────────────

    public final void drawScene() {
        // Clears the whole 240x320 screen and draws the bottom bar from y 292 down before the
        // phase content.
        game.fillRect(0xF2FECF, 0, 0, 240, 320);

        game.fillRect(0xC4EC8B, 0, 295, 240, 25);
        game.fillRect(0x6B8957, 0, 294, 240, 1);
        game.fillRect(0xC4EC8B, 0, 292, 240, 2);

        switch (arrowX) {
            case 0:
                // Two columns 100 px apart and four rows 35 px apart from (38, 38), with sprite 13
                // marking cursorSpeed and sprite 14 the rest.
                for (int i = 0; i < dirCoords.length; i++) {
                    if (i == cursorSpeed)
                        game.drawUiSprite(13,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35, 20, 0);
                    else
                        game.drawUiSprite(14,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35, 20, 0);

                    if (classifyItem((byte)(anchorRows[i] + scrollRow)) == 1) {
                        drawIconAt(anchorRows[i]+scrollRow,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35);
                    } else if (classifyItem((byte)(anchorRows[i]+scrollRow)) == 2) {
                        drawIconOverlay(anchorRows[i]+scrollRow,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35);
                    }
                    game.drawColoredString(itemTypeNames[i], 38+dirCoords[i][0]*100+30, 38+dirCoords[i][1]*35, 20, 0);
                }
                game.drawLeftButton(2, 316);
                game.drawRightButton(238, 316);
                break;

            case 1:

                drawTopBar();
                drawPathGrid();

                detailPanel.draw();

                game.drawLeftButton(2, 316);
                game.drawRightButton(238, 316);
                // actionState 0 draws the pay-and-start question with the price held in message;
                // actionState 1 draws the not-enough-gold notice.
                if (confirming) {
                    switch (actionState) {
                        case 0:
                            game.drawMenuOptions();

                            game.drawColoredString(message, 120, 110, 17, 0);
                            game.drawColoredString("OK để bắt đầu?", 120, 132, 17, 0);
                            break;
                        case 1:
                            game.drawFrame(6, 40, 100);
                            drawAnimatedFrame(120, 200);
                            game.drawColoredString(message, 120, 120, 17, 0);
                            break;
                    }
                }
                break;

            case 2:
                drawTopBar();
                drawPathGrid();
                detailPanel.draw();
                break;

            case 3:
                drawTopBar();
                drawPathGrid();
                detailPanel.draw();
                // The moving prize is drawn after the ring so it lies on top.
                game.drawUiSprite(14, panelX, allyCount, 20, 0);
                drawEntryAt(arrowY, panelX, allyCount);
                break;

            case 4: {
                // Alternates between spriteRects 0 and 1 on even and odd frames for the four
                // corner pieces.
                int scene = game.frameCounter % 2;

                // Four frame corners, each drawn with its own transform
                game.drawRegionFrame(backdrop, 0, 0, 20, 0, spriteRects[scene]);
                game.drawRegionFrame(backdrop, 0, 320, 36, 1, spriteRects[scene]);
                game.drawRegionFrame(backdrop, 240, 0, 24, 2, spriteRects[scene]);
                game.drawRegionFrame(backdrop, 240, 320, 40, 3, spriteRects[scene]);

                // Draw floating element(s) according to the animation kind of the cell
                switch (weaponFlags[arrowY]) {
                    case 0:
                        drawSpriteSet(attributeNames[hitMasks[0][0]][hitMasks[0][1]][0], hitBoxes[0][0], hitBoxes[0][1]);
                        advanceHit(0);
                        hitBoxes[0][0] -= hitBoxes[0][2];
                        if (hitBoxes[0][0] < -150) hitBoxes[0][0] = 240;
                        break;
                    case 1:
                        for (int i = 0; i < hitMasks.length; i++) {
                            drawSpriteSet(attributeNames[hitMasks[i][0]][hitMasks[i][1]][0], hitBoxes[i][0], hitBoxes[i][1]);
                            advanceHit(i);
                            hitBoxes[i][1] -= hitBoxes[i][2];
                            if (hitBoxes[i][1] < -60) {
                                hitBoxes[i][1] = 320;
                                hitBoxes[i][2] = (short)ResourceLoader.randomRange(10, 20);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < hitMasks.length; i++) {
                            drawSpriteSet(attributeNames[hitMasks[i][0]][hitMasks[i][1]][0], hitBoxes[i][0], hitBoxes[i][1]);
                            advanceHit(i);
                            hitBoxes[i][1] -= hitBoxes[i][2];
                            if (hitBoxes[i][1] < -60) {
                                hitBoxes[i][1] = 320;
                                hitBoxes[i][2] = (short)ResourceLoader.randomRange(10, 20);
                                hitMasks[i][0] = (byte)ResourceLoader.randomRange(2, 6);
                            }
                        }
                        break;
                }

                game.drawUiSprite(14, panelX, allyCount, 20, 0);
                drawEntryAt(arrowY, panelX, allyCount);
                // The full-bag dialog is drawn over the effects.
                if (confirming) {
                    game.drawMenuOptions();
                    game.drawColoredString(message, 120, 110, 17, 0);
                    game.drawColoredString("Bây giờ làm sạch nó?", 120, 132, 17, 0);
                }
                break;
            }
        }
    }


    /**
     * Draws the gold sprite and amount near the top and a separator at y 245 to 247 above the
     * description panel.
     */
    private void drawTopBar() {
        game.fillRect(0x6B8957, 0, 247, 240, 1);
        game.fillRect(0xC4EC8B, 0, 245, 240, 2);
        game.drawUiSprite(8, 100, 20, 36, 0);

        drawGoldCounter(2, gold, 120, 20, 36);

    }

    /**
     * Draws one ring cell by its pathSteps kind. Kinds 1 and 2 keep an id in the high byte of
     * element 0, taken by (byte)(v >> 8), so 0x0A05 gives 10. Kind 3 draws the gold sprite inset 5
     * px; other kinds draw nothing.
     */
    private void drawEntryAt(int index, int x, int y) {
        switch (pathSteps[index]) {
            case 0:
                drawItemSlot(weaponRects[index][0], weaponRects[index][1], x, y);
                break;
            case 1:
                drawIconAt((byte)(weaponRects[index][0] >> 8), x, y);
                break;
            case 2:
                drawIconOverlay((byte)(weaponRects[index][0] >> 8), x, y);
                break;
            case 3:
                game.drawUiSprite(8, x+5, y+5, 20, 0);
                break;
        }
    }

    /**
     * Lays the 16 cells on the border of a 5 by 5 grid with 35 px pitch from (38, 38), so x and y
     * run 38 to 178, marking arrowY with sprite 13.
     */
    private void drawPathGrid() {
        for (int i = 0; i < pathCoords.length; i++) {
            if(i==arrowY)
                game.drawUiSprite(13,38+pathCoords[i][0]*35, 38+pathCoords[i][1]*35, 20, 0);
            else
                game.drawUiSprite(14,38+pathCoords[i][0]*35, 38+pathCoords[i][1]*35, 20, 0);

            drawEntryAt(i, 38 + pathCoords[i][0] * 35, 38 + pathCoords[i][1] * 35);
        }
    }

    /**
     * Clears detailPanel.lines and re-initialises the panel with text chosen by the kind of cell
     * arrowY; it is called after each change of arrowY or of the cell contents.
     */
    private void updateDescription() {
        detailPanel.lines = null;

        String desc = "";
        switch (pathSteps[arrowY]) {
            case 0:
                desc = itemNames[weaponRects[arrowY][0]][0] + "：" + itemNames[weaponRects[arrowY][0]][1];
                break;
            case 1:
                desc = buildBonusSummaryText(weaponRects[arrowY]);
                break;
            case 2:
                desc = buildItemSummaryText(weaponRects[arrowY]);
                break;
            case 3:
                desc = "Vàng:" + weaponRects[arrowY][1] + "。";
                break;
        }
        detailPanel.init(desc, 10, 250, 10,294,220, 44, -2, 1, 20);
    }


    /**
     * Grants cell arrowY. The flags are cleared first so the checks below see only what this call
     * leaves. Mode 0 is the first try: a failure opens the full-bag dialog with game.choice 0
     * preselected and takes textW from 5 to 4; success takes it to 3. Mode 1 is the retry from
     * stage 4 and always takes textW to 3, setting initialized only when no flag was raised.
     */
    private void purchaseSelected(int mode) {
        initialized = false;
        addFailed   = false;
        bonusFull = false;
        equipFull = false;
        switch (pathSteps[arrowY]) {
            case 0:
                addItem((byte)weaponRects[arrowY][0], (byte)weaponRects[arrowY][1]);
                break;
            case 1:
                addBonus(weaponRects[arrowY]);
                break;
            case 2:
                addEquip(weaponRects[arrowY]);
                break;
            case 3:
                addGold(weaponRects[arrowY][1]);
                break;
        }

        if (mode == 0) {
            if (addFailed) {
                addFailed   = false;
                confirming   = true;
                boxCursor   = 0;
                game.choice = 0;
                message = "Props ba lô không gian,";
                textW--;
            } else if (bonusFull) {
                bonusFull = false;
                confirming = true;
                boxCursor = 1;
                game.choice = 0;
                message = "Ba lô vũ khí không gian,";
                textW--;
            } else if (equipFull) {
                equipFull = false;
                confirming = true;
                boxCursor = 2;
                game.choice = 0;
                message = "Armor ba lô không gian,";
                textW--;
            } else {
                textW -= 2;
                initialized = true;
            }
        } else {
            textW--;
            if (addFailed) addFailed = false;
            else if (bonusFull) bonusFull = false;
            else if (equipFull) equipFull = false;
            else initialized = true;
        }
    }

    /**
     * Builds the text for game state 11. Mode 0 reports the grant: item name and count, a title
     * from a kind 1 or kind 2 cell, or the gold amount; on failure a no-space text that also
     * lowers textW. Mode 1 appends effectMessages for the cell's animation kind.
     */
    private void showShopDialog(int mode) {
        String str = "Guanyin:";
        if (mode == 0) {
            if (initialized) {
                str += "Chúc mừng bạn đã:";
                switch (pathSteps[arrowY]) {
                    case 0:
                        str += itemNames[weaponRects[arrowY][0]][0] + "x" + weaponRects[arrowY][1];
                        break;
                    case 1:
                        // Element 0 splits into its high and low byte, for example 0x0A05 into 10
                        // and 5.
                        byte b = (byte)(weaponRects[arrowY][0] >> 8);
                        byte b2 = (byte)(weaponRects[arrowY][0]);
                        str += formatItemTitle(b, b2);
                        break;
                    case 2:
                        // A kind 2 cell packs four bytes in two shorts, high byte first in each.
                        byte b3 = (byte)(weaponRects[arrowY][0] >> 8);
                        byte b4 = (byte)(weaponRects[arrowY][0]);
                        byte b5 = (byte)(weaponRects[arrowY][1] >> 8);
                        byte b6 = (byte)(weaponRects[arrowY][1]);
                        str += formatEquipTitle(b3, b4, b5, b6);
                        break;
                    case 3:
                        addGold(weaponRects[arrowY][1]);
                        str += "Gold x" + weaponRects[arrowY][1];
                        break;
                }
                str += "。";
            } else {
                str += "Ba lô không gian, thiếu tiếp cận với hàng hóa.";
                textW--;
            }
        } else if (mode == 1) {
            str += effectMessages[weaponFlags[arrowY]];
        }
        loadTitle(str);
        game.setState(11);
    }


    /**
     * Draws every part of set setIdx relative to (ox, oy); part element 0 picks the region in
     * spriteRects, and elements 1 to 3 go to game.drawSprite.
     */
    private void drawSpriteSet(byte setIdx, int ox, int oy) {
        for (int i = 0; i < spriteFrames[setIdx].length; i++) {
            short fi = spriteFrames[setIdx][i][0];
            game.drawSprite(backdrop,
                    spriteFrames[setIdx][i][2], spriteFrames[setIdx][i][3],
                    20, spriteFrames[setIdx][i][1],
                    ox, oy, 1, spriteRects[fi]);
        }
    }

    /**
     * Ticks effect sprite i: when the tick count reaches the current frame's duration it resets
     * and the frame advances, wrapping to 0 after the set's last frame; a duration of 2 shows each
     * frame for two calls.
     */
    private void advanceHit(int i) {
        if (++hitMasks[i][2] == attributeNames[hitMasks[i][0]][hitMasks[i][1]][1]) {
            hitMasks[i][2] = 0;
            if (++hitMasks[i][1] == attributeNames[hitMasks[i][0]].length)
                hitMasks[i][1] = 0;
        }
    }
}
