/*
 * Draws the three-tab inventory view (item, equipment and armor grids of four columns by three
 * visible rows) and the pause menu, and packs game state into numbered records of the GameContext
 * save store. Both screens first play an opening animation through advancePhase until mpBase
 * reaches 1. After that, maxValue, minValue, confirming and actionState (or flagQ for the pause
 * menu) choose what is drawn. Every save entry point runs its writers between saveStore.beginSave
 * and endSave, calling effects.flush just before endSave. Each writer uses DataOutputStream to
 * pack one structure into its own record number. Its loader reads that record back in exactly the
 * same field order, so the two must always change together.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// This part of the class draws the item, equipment and pause screens and saves and loads the
// game records.
public final class ActionTable {

    /**
     * Shared context that supplies the drawing helpers and the save store, plus the battle and map
     * state that the record writers and loaders read and overwrite.
     */
    GameContext game;
    // Total count per item id, summed from the primary grid.
    private short[] baseValues;
    // Primary grid: [item id, count]
    byte[][] actionTable;
    /**
     * Equipment grid stored as rows of shorts. The high byte of column 0 is the icon drawn for the
     * row. After loading, a row whose first value is above -1 counts as filled in counters2[1]. It
     * is saved as record 2.
     */
    private short[][] baseStats;
    /**
     * Armor grid, laid out like baseStats. It is saved as record 3, and rows whose first value is
     * above -1 are counted in counters2[2].
     */
    private short[][] armorSlots;
    byte pageIndex;
    // Number of filled entries in each of the three grids.
    byte[] counters2;
    /**
     * Passed with counters2[0] to drawStatBar for the item tab. bonusSlotCount and cursorOffsetC
     * play the same role for the other two tabs.
     */
    private byte cursorOffsetA = 24;
    byte bonusSlotCount = 24;
    private byte cursorOffsetC = 24;
    /**
     * Written as the first byte of record 7.
     */
    byte startIndex = 1;
    /**
     * Four bytes written to record 7 right after startIndex and battle.flagL.
     */
    private byte[] flagMarkers = new byte[]{1, 1, 1, 1};
    private byte[] categoryIds2 = new byte[]{1, 6, 7, 10};
    /**
     * Pause-menu sprites, drawn five at a time starting at cursorState. With exactly five entries,
     * cursorState must be 0 to keep the index in range.
     */
    private byte[] itemIds = new byte[]{1, 69, 70, 71, 72};
    private byte[] armorIds = new byte[]{1, 6, 75, 76, 77, 78, 79};
    private byte[] menuIds = new byte[]{82, 83};
    /**
     * Sprites of the three tabs along the top of the inventory view. The tab at position minValue
     * gets the highlighted background.
     */
    private byte[] actionIds = new byte[]{86, 84, 85};
    /**
     * Item choice-box labels, picked by the values stored in actionOptions rather than by drawing
     * position.
     */
    private String[] useLabels = new String[]{"S\u1eed d\u1ee5ng", "Hu\u1ef7"};
    private String[] equipLabels = new String[]{"Thi\u1ebft b\u1ecb", "Hu\u1ef7"};
    // Display names grouped by category.
    String[][] itemNames;
    private TextPanel detailPanel;
    String title;
    byte bonusState = 0;
    private byte[] availableFlags;
    private byte[] extraB;
    /**
     * Thirteen bytes written at the start of record 4.
     */
    byte[] flags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Stays 0 while the opening animation plays and becomes 1 once its last frame has shown.
     * advancePhase sets it and resetPhase clears it.
     */
    private byte mpBase;
    /**
     * Current animation step, an index into game.frameIndex[mpBase].
     */
    private byte panelY;
    /**
     * Ticks already spent on the current step. When it equals frameIndex[mpBase][panelY][1], the
     * animation moves on to the next step.
     */
    private byte columnCursor;
    private byte frameCounter;
    private byte[] bonusValues;
    private byte activeSlot;
    private byte optionIndex;
    private byte baseX;
    private byte baseY;
    private byte equipCursor;
    private byte attributeCursor;
    private byte attributeScroll;
    private byte attributeCount;
    private byte extraR;
    private byte[] attributeIndexes;
    private byte minValue;
    private byte maxValue;
    byte flagP;
    private byte boxCursor;
    private byte actionState;
    private byte[] actionOptions;
    /**
     * While true, the open grid draws a box chosen by actionState instead of its four direction
     * arrows.
     */
    boolean confirming;
    /**
     * X of the first choice in the box, set by setChoiceList. experience holds the spacing between
     * choices.
     */
    private short baseX2;
    private short experience;
    private String message;
    /**
     * Cursor cell 0 to 11 within the visible page: column cellCol % 4, row cellCol / 4.
     */
    private byte cellCol;
    /**
     * First grid row shown. Page row r, column c maps to grid index ((r + cellRow) << 2) + c.
     */
    private byte cellRow;
    private byte cellW;
    private byte cellH;
    private byte cursorState;
    byte flagQ;
    /**
     * Party slot numbers built by rebuildUnits. cellW picks the entry shown in the unit box.
     */
    private byte[] pendingIds;
    /**
     * Position within pendingIds of battle.slotMembers[1]. It stays 0 when that member is not in
     * the party.
     */
    private byte bonusA;
    private String[] helpLines;

    // Builds "#<tier + 3>", the skill name when the tier is above zero, the item name and "#0".
    public final String buildPath(final byte itemGroup, final byte tier, final byte skill, final byte level) {
        // The prefix is the tier plus 3. For example, tier 1, skill 2 and level 3 give "#4", then
        // skillNames[2][2], then itemNames[itemGroup][0], then "#0". The level must be at least 1
        // whenever the tier is above zero.
        String path = new StringBuffer().append("#").append(tier + 3).toString();
        if (tier > 0) {
            path = new StringBuffer().append(path).append(this.skillNames[skill][level - 1]).toString();
        }
        return new StringBuffer().append(path).append(this.itemNames[itemGroup][0]).append("#0").toString();
    }

    /**
     * Stores the choices and lays them out around x 120.
     */
    private void setChoiceList(final byte[] options) {
        this.actionOptions = options;
        // One option sits at x 120. Two options are spaced 64 apart, starting at 120 - 32 = 88, so
        // they land at 88 and 152. Any other length keeps the previous layout values.
        switch (this.actionOptions.length) {
            case 1: {
                baseX2 = (short)(120);
                experience = 0;
                break;
            }
            case 2: {
                experience = (short)(64);
                baseX2 = (short)(120 - (experience >> 1));
                break;
            }
        }
    }

    /**
     * Called each frame. While mpBase is 0, only the animation frame and header are drawn and the
     * animation advances, so the tabs and grids appear only after the last step.
     */
    private void drawMainScreen() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        drawHeader();
        if (this.mpBase == 0) {
            advancePhase();
            return;
        }
        // Tab backgrounds sit at x 38, 79 and 120, each 41 apart. Each icon is placed 20 to the
        // right and 11 below its background.
        for (int i1 = 0; i1 < this.actionIds.length; i1++) {
            int sprite;
            if (this.minValue == i1) {
                sprite = 73;
            } else {
                sprite = 74;
            }
            this.game.drawUiSprite(sprite, 38 + i1 * 41, 50, 20, 0);
            this.game.drawUiSprite(this.actionIds[i1], 38 + i1 * 41 + 20, 61, 3, 0);
        }
        // maxValue 0 shows the two instruction lines. maxValue 1 shows the grid of the tab chosen
        // by minValue.
        switch (this.maxValue) {
            case 0:
                this.game.drawColoredString("Button \u0111\u1ec3 ch\u1ecdn nh\u00e3n 4,6", 120, 100, 17, 16711680);
                this.game.drawColoredString("Ph\u00edm 5 \u0111\u1ec3 nh\u1eadp", 120, 122, 17, 16711680);
                break;
            case 1:
                switch (this.minValue) {
                    case 0:
                        drawGrid();
                        // Cursor position from cellCol. For example, cellCol 5 gives column 1 and
                        // row 1, so the cursor is drawn at (93, 128).
                        this.game.drawUiSprite(13, 63 + this.cellCol % 4 * 30, 98 + this.cellCol / 4 * 30, 20, 0);
                        drawStatBar(2, this.counters2[0], this.cursorOffsetA, 145, 205, 36);
                        for (int i1 = 0; i1 < 3; i1++) {
                            for (int i2 = 0; i2 < 4; i2++) {
                                // With cellRow 2, page row 1 and column 3, the index is ((1 + 2)
                                // << 2) + 3 = 15. actionTable therefore needs at least (cellRow +
                                // 3) * 4 rows.
                                drawItemSlot(this.actionTable[((i1 + this.cellRow) << 2) + i2][0], this.actionTable[((i1 + this.cellRow) << 2) + i2][1], 63 + i2 * 30, 98 + i1 * 30);
                            }
                        }
                        // The break inside this block leaves the tab switch early, so the
                        // direction arrows are drawn only when no box is open.
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    // The highlight frame moves by experience for each step of
                                    // boxCursor, lining up with the labels drawn below.
                                    this.game.drawFrame(12, this.baseX2 + this.boxCursor * this.experience, 121);
                                    for (int i1 = 0; i1 < this.actionOptions.length; i1++) {
                                        this.game.drawColoredString(this.useLabels[this.actionOptions[i1]], this.baseX2 + i1 * this.experience, 124, 17, 0);
                                    }
                                    break;
                                case 1:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 2:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 3:
                                    drawItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0], 60, 130);
                                    break;
                                case 4:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 5:
                                    // When flagP is 3, the pending entry is mapped through
                                    // slotMembers and the bars come from altHeroes. Otherwise,
                                    // pendingIds indexes heroes directly. Both paths draw a
                                    // current/max HP bar and a current/max MP bar.
                                    if (this.flagP == 3) {
                                        drawUnitIcon(0, this.game.battle.slotMembers[this.pendingIds[this.cellW]], 57, 113);
                                        drawUnitPortrait(this.game.battle.slotMembers[this.pendingIds[this.cellW]], 145, 114, 20);
                                        this.game.drawDirectionArrow(2, 56, 134, 10);
                                        this.game.drawDirectionArrow(3, 120, 134, 6);
                                        this.game.battle.drawBar(16748932, 145, 134, this.game.battle.altHeroes[this.pendingIds[this.cellW]].curHp[0], this.game.battle.altHeroes[this.pendingIds[this.cellW]].maxHp[0]);
                                        this.game.battle.drawBar(7320815, 145, 145, this.game.battle.altHeroes[this.pendingIds[this.cellW]].curMp[0], this.game.battle.altHeroes[this.pendingIds[this.cellW]].maxMp[0]);
                                        break;
                                    }
                                    drawUnitIcon(0, this.pendingIds[this.cellW], 57, 113);
                                    drawUnitPortrait(this.pendingIds[this.cellW], 145, 114, 20);
                                    this.game.drawDirectionArrow(2, 56, 134, 10);
                                    this.game.drawDirectionArrow(3, 120, 134, 6);
                                    this.game.battle.drawBar(16748932, 145, 134, this.game.battle.heroes[this.pendingIds[this.cellW]].curHp[0], this.game.battle.heroes[this.pendingIds[this.cellW]].maxHp[0]);
                                    this.game.battle.drawBar(7320815, 145, 145, this.game.battle.heroes[this.pendingIds[this.cellW]].curMp[0], this.game.battle.heroes[this.pendingIds[this.cellW]].maxMp[0]);
                                    break;
                                case 6:
                                    this.game.drawLines(this.helpLines, 120, 114, 17, 0, this.helpLines.length);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        this.game.drawDirectionArrow(0, 120, 95, 33);
                        this.game.drawDirectionArrow(1, 120, 186, 17);
                        this.game.drawDirectionArrow(2, 60, 140, 10);
                        this.game.drawDirectionArrow(3, 180, 140, 6);
                        break;
                    case 1:
                        drawGrid();
                        this.game.drawUiSprite(13, 63 + this.cellCol % 4 * 30, 98 + this.cellCol / 4 * 30, 20, 0);
                        drawStatBar(2, this.counters2[1], this.bonusSlotCount, 145, 205, 36);
                        for (int i1 = 0; i1 < 3; i1++) {
                            for (int i2 = 0; i2 < 4; i2++) {
                                // The icon id is the high byte of the row's first short. For
                                // example, 0x0305 >> 8 gives 3, while an empty row's -1 shifts to
                                // -1.
                                drawIconAt((byte) (this.baseStats[((i1 + this.cellRow) << 2) + i2][0] >> 8), 63 + i2 * 30, 98 + i1 * 30);
                            }
                        }
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    this.game.drawFrame(12, this.baseX2 + this.boxCursor * this.experience, 121);
                                    for (int i1 = 0; i1 < this.actionOptions.length; i1++) {
                                        this.game.drawColoredString(this.equipLabels[this.actionOptions[i1]], this.baseX2 + i1 * this.experience, 124, 17, 0);
                                    }
                                    break;
                                case 2:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 4:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        this.game.drawDirectionArrow(0, 120, 95, 33);
                        this.game.drawDirectionArrow(1, 120, 186, 17);
                        this.game.drawDirectionArrow(2, 60, 140, 10);
                        this.game.drawDirectionArrow(3, 180, 140, 6);
                        break;
                    case 2:
                        drawGrid();
                        this.game.drawUiSprite(13, 63 + this.cellCol % 4 * 30, 98 + this.cellCol / 4 * 30, 20, 0);
                        drawStatBar(2, this.counters2[2], this.cursorOffsetC, 145, 205, 36);
                        for (int i1 = 0; i1 < 3; i1++) {
                            for (int i2 = 0; i2 < 4; i2++) {
                                // Same high-byte icon lookup as the equipment grid, drawn with
                                // drawIconOverlay.
                                drawIconOverlay((byte) (this.armorSlots[((i1 + this.cellRow) << 2) + i2][0] >> 8), 63 + i2 * 30, 98 + i1 * 30);
                            }
                        }
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    this.game.drawFrame(12, this.baseX2 + this.boxCursor * this.experience, 121);
                                    for (int i1 = 0; i1 < this.actionOptions.length; i1++) {
                                        this.game.drawColoredString(this.equipLabels[this.actionOptions[i1]], this.baseX2 + i1 * this.experience, 124, 17, 0);
                                    }
                                    break;
                                case 2:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 4:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        this.game.drawDirectionArrow(0, 120, 95, 33);
                        this.game.drawDirectionArrow(1, 120, 186, 17);
                        this.game.drawDirectionArrow(2, 60, 140, 10);
                        this.game.drawDirectionArrow(3, 180, 140, 6);
                        break;
                    default:
                        break;
                }
                // The detail panel is drawn over whichever tab is open, after its grid and box.
                this.detailPanel.draw();
                break;
            default:
                break;
        }
        // Both side arrows are drawn in every state once the animation has finished.
        this.game.drawLeftArrow();
        this.game.drawRightArrow();
    }

    /**
     * The twelve empty cells sit on a 30-pixel pitch from (63, 98), matching the slot and cursor
     * positions used by drawMainScreen.
     */
    private void drawGrid() {
        for (int i = 0; i < 3; i++) {
            for (int i1 = 0; i1 < 4; i1++) {
                this.game.drawUiSprite(14, 63 + i1 * 30, 98 + i * 30, 20, 0);
            }
        }
        this.game.drawFrame(4, 21, 213);
    }

    /**
     * Six cells 30 apart starting at x 32, with arrows just outside both ends.
     */
    private void drawHeader2() {
        for (int i = 0; i < 6; i++) {
            this.game.drawUiSprite(14, 32 + i * 30, 32, 20, 0);
        }
        this.game.drawDirectionArrow(2, 25, 44, 10);
        this.game.drawDirectionArrow(3, 215, 44, 6);
    }

    /**
     * Uses the same opening animation as drawMainScreen. flagQ then picks the list (0), settings
     * (1) or help (2).
     */
    private void drawPauseMenu() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        drawHeader();
        if (this.mpBase == 0) {
            advancePhase();
            return;
        }
        switch (this.flagQ) {
            case 0:
                this.game.drawFrame(4, 21, 64);
                for (int i = 0; i < 5; i++) {
                    // Rows are 25 apart from y 85. The highlight frame for row cellH is drawn 3
                    // pixels above that row's sprite.
                    if (i == this.cellH) {
                        this.game.drawFrame(5, 120, 85 + i * 25 - 3);
                    }
                    this.game.drawUiSprite(this.itemIds[i + this.cursorState], 120, 85 + i * 25, 17, 0);
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                // The confirmation box is drawn over the list and returns.
                if (this.confirming) {
                    this.game.drawMenuOptions();
                    this.game.drawColoredString("OK \u0111\u1ec3 tr\u1edf l\u1ea1i menu ch\u00ednh?", 120, 120, 17, 0);
                    return;
                }
                break;
            case 1:
                this.game.drawSettings();
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                return;
            case 2:
                this.game.drawHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the opening animation. Without this call, a screen shown again keeps mpBase at 1
     * and skips its animation.
     */
    public final void resetPhase() {
        this.mpBase = 0;
        this.panelY = 0;
        this.columnCursor = 0;
    }

    /**
     * Each step lasts frameIndex[0][panelY][1] ticks. For example, with a length of 3,
     * columnCursor counts 1, 2, 3, then resets to 0 and panelY moves on. After the last step,
     * mpBase becomes 1, and the draw methods stop calling this.
     */
    private void advancePhase() {
        this.columnCursor = (byte)(this.columnCursor + 1);
        if (this.columnCursor == this.game.frameIndex[this.mpBase][this.panelY][1]) {
            this.columnCursor = 0;
            this.panelY = (byte)(this.panelY + 1);
            if (this.panelY == this.game.frameIndex[this.mpBase].length) {
                this.panelY = 0;
                this.mpBase = 1;
            }
        }
    }

    /**
     * Makes two passes over the low four bits of partyMask: one counts the set bits to size the
     * array, the next fills it in ascending order. For example, partyMask 0b1011 gives {0, 1, 3},
     * and if slotMembers[1] is 3, bonusA becomes 2.
     */
    private void rebuildUnits() {
        this.pendingIds = null;
        this.bonusA = 0;
        byte b2 = 0;
        for (byte b4 = 0; b4 < 4; b4 += 1) {
            if ((this.game.battle.partyMask & (1 << b4)) != 0) {
                b2 = (byte)(b2 + 1);
            }
        }
        this.pendingIds = new byte[b2];
        byte b5 = 0;
        for (byte b6 = 0; b6 < 4; b6 += 1) {
            if ((this.game.battle.partyMask & (1 << b6)) != 0) {
                this.pendingIds[b5] = b6;
                if (this.game.battle.slotMembers[1] == b6) {
                    this.bonusA = b5;
                }
                b5 = (byte)(b5 + 1);
            }
        }
    }

    /**
     * Writes record 1 (actionTable bytes, row by row), then calls every other writer in turn, all
     * inside one beginSave/endSave pair.
     */
    public final void saveAllData() {
        this.game.saveStore.beginSave();
        GameContext g = this.game;
        // The store is expected to hold ten records; otherwise ten empty ones are added.
        if (g.saveStore.recordCount() != 10) {
            // Each placeholder record is a single zero byte, and the same array is passed all ten
            // times.
            byte[] bArr = {0};
            for (int i = 0; i < 10; i++) {
                g.saveStore.addRecord(bArr);
            }
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            for (int i = 0; i < this.actionTable.length; i++) {
                for (int i1 = 0; i1 < this.actionTable[i].length; i1++) {
                    stream.writeByte(this.actionTable[i][i1]);
                }
            }
            // toByteArray is called before the streams are closed. Any exception is only printed,
            // so the writers that follow still run.
            this.game.saveRecord(outputStream.toByteArray(), 1);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeGridA();
        writeGridB();
        writeFlags();
        writeTeamData();
        writeUnitData();
        writeUnitList();
        writeHistory();
        writeExtras();
        // Pending effects are flushed before endSave, the same as in the other save entry points.
        this.game.effects.flush();
        this.game.saveStore.endSave();
    }

    /**
     * Rewrites only what writeExtras covers.
     */
    public final void saveSettings() {
        this.game.saveStore.beginSave();
        writeExtras();
        this.game.effects.flush();
        this.game.saveStore.endSave();
    }

    /**
     * Flushes effects inside a save bracket without writing any record from this class.
     */
    public final void flushStorage() {
        this.game.saveStore.beginSave();
        this.game.effects.flush();
        this.game.saveStore.endSave();
    }

    /**
     * Writes only record 2, the baseStats grid.
     */
    public final void saveGrids() {
        this.game.saveStore.beginSave();
        writeGridA();
        this.game.effects.flush();
        this.game.saveStore.endSave();
    }

    /**
     * Reads record 1 in the same row-major order that saveAllData writes it. If the record is
     * short, readByte throws, the exception is printed, and the remaining rows keep their old
     * values.
     */
    public final void loadRecords() {
        int n = 0;
        byte[] loadRecord = this.game.loadRecord(1);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (n < this.actionTable.length) {
                int n2 = 0;
                while (n2 < this.actionTable[n].length) {
                    this.actionTable[n][n2] = stream.readByte();
                    n2++;
                }
                // A row whose id is -1 or lower is empty. Each filled row adds its count to
                // baseValues[id], so rows with the same id are summed. Neither baseValues nor
                // counters2[0] is cleared here, so both must start at zero.
                if (this.actionTable[n][0] > -1) {
                    this.baseValues[this.actionTable[n][0]] += this.actionTable[n][1];
                    this.counters2[0]++;
                }
                n++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 2 holds every baseStats value as a two-byte big-endian short, so its size is rows
     * times columns times 2.
     */
    private void writeGridA() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);

            for (int i = 0; i < this.baseStats.length; i++) {
                for (int n2 = 0; n2 < this.baseStats[i].length; n2++) {
                    stream.writeShort(this.baseStats[i][n2]);
                }
            }

            this.game.saveRecord(outputStream.toByteArray(), 2);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores record 2 and counts rows whose first value is above -1 into counters2[1]. That
     * counter is not cleared first.
     */
    public final void loadGridA() {
        int n = 0;
        byte[] loadRecord = this.game.loadRecord(2);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (n < this.baseStats.length) {
                for (int n2 = 0; n2 < this.baseStats[n].length; n2++) {
                    this.baseStats[n][n2] = stream.readShort();
                }
                if (this.baseStats[n][0] > -1) {
                    this.counters2[1]++;
                }
                n++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 3 packs armorSlots the same way record 2 packs baseStats.
     */
    private void writeGridB() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            for (int n = 0; n < this.armorSlots.length; n++) {
                for (int n3 = 0; n3 < this.armorSlots[n].length; n3++) {
                    stream.writeShort(this.armorSlots[n][n3]);
                }
            }
            this.game.saveRecord(outputStream.toByteArray(), 3);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores record 3 and adds each filled row to counters2[2].
     */
    public final void loadGridB() {
        int n = 0;
        byte[] loadRecord = this.game.loadRecord(3);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (n < this.armorSlots.length) {
                for (int n2 = 0; n2 < this.armorSlots[n].length; n2++) {
                    this.armorSlots[n][n2] = stream.readShort();
                }
                if (this.armorSlots[n][0] > -1) {
                    this.counters2[2]++;
                }
                n++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 4 layout is flags (13 bytes), extraB, availableFlags and then bonusState. Array
     * lengths are not stored, so the arrays must have the same sizes at load time as at save time.
     */
    private void writeFlags() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            int i = 0;
            for (int i2 = 0; i2 < this.flags.length; i2++) {
                stream.writeByte(this.flags[i2]);
            }
            while (i < this.extraB.length) {
                stream.writeByte(this.extraB[i]);
                i++;
            }
            int i4 = 0;
            while (i4 < this.availableFlags.length) {
                stream.writeByte(this.availableFlags[i4]);
                i4++;
            }
            stream.writeByte(this.bonusState);
            this.game.saveRecord(outputStream.toByteArray(), 4);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 4 in the same order that writeFlags writes it. bonusState is the final byte.
     */
    public final void loadStats() {
        byte[] loadRecord = this.game.loadRecord(4);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            int i = 0;
            for (int i2 = 0; i2 < this.flags.length; i2++) {
                this.flags[i2] = stream.readByte();
            }
            while (i < this.extraB.length) {
                this.extraB[i] = stream.readByte();
                i++;
            }
            int i4 = 0;
            while (i4 < this.availableFlags.length) {
                this.availableFlags[i4] = stream.readByte();
                i4++;
            }
            this.bonusState = stream.readByte();
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 5 layout is stateIndex (1 byte), unlockedMask (2 bytes), each visitedBits value (2
     * bytes), each lockMasks value (4 bytes) and each clearedFlags byte.
     */
    private void writeTeamData() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            stream.writeByte(this.game.mapScene.stateIndex);
            stream.writeShort(this.game.mapScene.unlockedMask);
            int i = 0;
            for (int n2 = 0; n2 < this.game.mapScene.visitedBits.length; n2++) {
                stream.writeShort(this.game.mapScene.visitedBits[n2]);
            }
            for (int n2 = 0; n2 < this.game.mapScene.lockMasks.length; n2++) {
                stream.writeInt(this.game.mapScene.lockMasks[n2]);
            }
            while (i < this.game.mapScene.clearedFlags.length) {
                stream.writeByte(this.game.mapScene.clearedFlags[i]);
                i++;
            }
            this.game.saveRecord(outputStream.toByteArray(), 5);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 5 field by field into mapScene, in the order writeTeamData writes it.
     */
    public final void loadTeamData() {
        byte[] loadRecord = this.game.loadRecord(5);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            int i = 0;
            this.game.mapScene.stateIndex = stream.readByte();
            this.game.mapScene.unlockedMask = stream.readShort();
            for (int i3 = 0; i3 < this.game.mapScene.visitedBits.length; i3++) {
                this.game.mapScene.visitedBits[i3] = stream.readShort();
            }
            for (int i4 = 0; i4 < this.game.mapScene.lockMasks.length; i4++) {
                this.game.mapScene.lockMasks[i4] = stream.readInt();
            }
            while (i < this.game.mapScene.clearedFlags.length) {
                this.game.mapScene.clearedFlags[i] = stream.readByte();
                i++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 6 layout is partyMask, slotMembers[1], the heroFlags shorts, and then every heroGrids
     * short in nested-loop order.
     */
    private void writeUnitData() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            stream.writeByte(this.game.battle.partyMask);
            stream.writeByte(this.game.battle.slotMembers[1]);
            for (int i4 = 0; i4 < this.game.battle.heroFlags.length; i4++) {
                for (int i5 = 0; i5 < this.game.battle.heroFlags[i4].length; i5++) {
                    stream.writeShort(this.game.battle.heroFlags[i4][i5]);
                }
            }
            for (int i6 = 0; i6 < this.game.battle.heroGrids.length; i6++) {
                for (int i7 = 0; i7 < this.game.battle.heroGrids[i6].length; i7++) {
                    for (int i8 = 0; i8 < this.game.battle.heroGrids[i6][i7].length; i8++) {
                        stream.writeShort(this.game.battle.heroGrids[i6][i7][i8]);
                    }
                }
            }
            this.game.saveRecord(outputStream.toByteArray(), 6);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores record 6. The restored partyMask and slotMembers[1] are the inputs rebuildUnits
     * uses to build pendingIds and bonusA.
     */
    public final void loadUnitData() {
        byte[] loadRecord = this.game.loadRecord(6);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadRecord);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            this.game.battle.partyMask = stream.readByte();
            this.game.battle.slotMembers[1] = stream.readByte();
            for (int i3 = 0; i3 < this.game.battle.heroFlags.length; i3++) {
                for (int i4 = 0; i4 < this.game.battle.heroFlags[i3].length; i4++) {
                    this.game.battle.heroFlags[i3][i4] = stream.readShort();
                }
            }
            for (int i5 = 0; i5 < this.game.battle.heroGrids.length; i5++) {
                for (int i6 = 0; i6 < this.game.battle.heroGrids[i5].length; i6++) {
                    for (int i7 = 0; i7 < this.game.battle.heroGrids[i5][i6].length; i7++) {
                        this.game.battle.heroGrids[i5][i6][i7] = stream.readShort();
                    }
                }
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 7 starts with startIndex, flagL and the four flagMarkers. Each hero then adds jobId
     * (1 byte), exp, atk and def (2 bytes each) and level (1 byte), which is 8 fixed bytes. Those
     * are followed by its growth shorts and skillGrid bytes.
     */
    private void writeUnitList() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            stream.writeByte(this.startIndex);
            stream.writeByte(this.game.battle.flagL);
            for (int i4 = 0; i4 < this.flagMarkers.length; i4++) {
                stream.writeByte(this.flagMarkers[i4]);
            }
            for (int i5 = 0; i5 < this.game.battle.heroes.length; i5++) {
                stream.writeByte(this.game.battle.heroes[i5].jobId);
                stream.writeShort(this.game.battle.heroes[i5].exp);
                stream.writeShort(this.game.battle.heroes[i5].atk);
                stream.writeShort(this.game.battle.heroes[i5].def);
                stream.writeByte(this.game.battle.heroes[i5].level);
                for (int i6 = 0; i6 < this.game.battle.heroes[i5].growth.length; i6++) {
                    for (int i7 = 0; i7 < this.game.battle.heroes[i5].growth[i6].length; i7++) {
                        stream.writeShort(this.game.battle.heroes[i5].growth[i6][i7]);
                    }
                }
                for (int i8 = 0; i8 < this.game.battle.heroes[i5].skillGrid.length; i8++) {
                    for (int i9 = 0; i9 < this.game.battle.heroes[i5].skillGrid[i8].length; i9++) {
                        stream.writeByte(this.game.battle.heroes[i5].skillGrid[i8][i9]);
                    }
                }
            }
            this.game.saveRecord(outputStream.toByteArray(), 7);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
