/*
 * Runs a battle-side menu and a challenge-selection screen, each as a handle-input method paired
 * with a draw method that read the same cursor and dialog fields. In the menu, buyIndex plus
 * cursorPage2 picks an option, and confirming with game.choice drives a yes/no prompt that can end
 * the battle. In the challenge grid, flagY picks a level row of categoryIds and cellOffset plus
 * cellCol2 pick a cell. That cell id then indexes cellNames, cellCosts and combos, while one bit
 * mask per level in flagMarkers gates which cells may be entered. Both draw methods call
 * advancePhase and stop early while mpBase is zero, and showEntryInfo and showSelectedMessage
 * refill the shared detailPanel.
 */
package src;

public final class ActionTable {
    /**
     * Shared game context, used for the battle state, drawing, the yes/no choice and state
     * changes.
     */
    GameContext game;
    private short[] baseValues;
    byte[][] actionTable;
    private short[][] baseStats;
    private short[][] armorSlots;
    byte[] counters2;
    /**
     * Starting gold; only the challenge purchase spends it here, and a cell is affordable when
     * gold is not below its cost, so 500 covers the costs of 400 and 500.
     */
    private int gold = 500;
    byte bonusSlotCount = 24;
    private byte cursorOffsetC = 24;
    /**
     * Upper bound for the challenge level: the down key only raises flagY while flagY < startIndex
     * - 1, so with 1 only level 0 can be reached.
     */
    byte startIndex = 1;
    // One bit mask per challenge level: bit n set means cell n is unlocked.
    private byte[] flagMarkers = {1, 1, 1, 1};
    /**
     * Minimum level per challenge level, indexed by flagY and appended to the detail text of the
     * selected cell.
     */
    private byte[] levelThresholds = {20, 30, 40, 50};
    private String[] categoryNames = {"Quân sự", "Trụ", "Cơ thể", "Chân", "Chân"};
    final String[] challengeNames = {"Tiểu thách thức", "Trung cấp Challenge", "Senior Challenge", "Nghiên cứu những thách thức cấp"};
    private String[][] cellNames;
    /**
     * Rows of cell ids, one row per challenge level and eight ids per row; a visible window of six
     * columns scrolls over each row. flagY stays within 0..3, so only ids 0..31 are reached, which
     * matches the 32 entries of cellCosts.
     */
    byte[][] categoryIds = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    private short[] cellCosts = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    /**
     * Entries of the four-row menu; the window scrolls by length - 4, so with exactly four entries
     * cursorPage2 always stays 0.
     */
    private byte[] categoryIds2 = {1, 6, 7, 10};
    private byte[] itemIds = {1, 69, 70, 71, 72};
    private byte[] armorIds = {1, 6, 75, 76, 77, 78, 79};
    String[][] itemNames;
    private byte[][] buffTable = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    short[][][] attributeTables;
    short[][][] altLevelTable;
    private ScrollText detailPanel;
    byte armyIndex;
    String title;
    private String[][] descriptions;
    private byte mpBase;
    private byte panelY;
    private byte frameCounter;
    private byte[] bonusValues;
    private byte equipCursor;
    private byte[] attributeIndexes;
    byte flagP;
    private byte actionState;
    boolean confirming;
    private String message;
    private byte[] pendingIds;
    String[][] attributeNames2;
    private byte menuCursorA;
    private byte cursorRow;
    private byte cursorPage;
    private byte hitCount;
    private byte buyCount;
    private byte[][] entries;
    private byte buyIndex;
    private byte cursorPage2;
    byte cellOffset;
    byte cellCol2;
    byte flagY;
    private byte screenMode;
    boolean cursorMoved;
    private byte animIndex;
    private byte animFrame;
    private boolean confirmed;
    private short allyCount;
    short[][] spriteRects;
    byte[][][] attributeNames;

    /**
     * Handles one frame of menu input, checking key masks in a fixed order so only the first
     * pressed mask acts. With a prompt open, the confirm mask applies game.choice; otherwise it
     * runs the option at buyIndex + cursorPage2.
     */
    private void handleMenuInput() {
        if (KeyState.isPressed(327712)) {
            if (this.confirming) {
                // Choice 0 carries out the flee; choice 1 just closes the prompt.
                switch (this.game.choice) {
                    case 0: {
                        Battlefield battle;
                        if ((battle = this.game.battle).isFleeBlocked()) {
                            battle.context.party.showMessage("Không thể chạy thoát.");
                        } else if (battle.battleOver) {
                            battle.endBattle();
                        } else {
                            KeyState.clearSnapshot();
                            Battlefield battle1 = battle;
                            battle.fleeing = false;
                            GameContext context;
                            (context = battle.context).backdropVisible = false;
                            Battlefield battle2 = battle;
                            battle.pendingCheck = false;
                            for (int i = 0; i < battle.units.length; ++i) {
                                if (battle.unitSlots[i] > -1) {
                                    battle.units[i].statusFlags = 0;
                                    battle.units[i].mp[1] = 0;
                                    battle.units[i].attack[1] = 0;
                                    battle.units[i].speed[1] = 0;
                                    battle.units[i].rage[1] = 0;
                                    battle.units[i].defense[1] = 0;
                                    battle.units[i].evadeChance[1] = 0;
                                    // A unit with aliveFlag 0 gets hp 1 before triggerEvents(1)
                                    // fires, so the event sees a unit that can live again.
                                    if (battle.units[i].aliveFlag == 0) {
                                        battle.units[i].hp[0] = 1;
                                        battle.units[i].triggerEvents(1);
                                    }
                                    // Runs after the stat reset so the AI copy takes the cleared
                                    // values and the new alive flag.
                                    battle.ais[battle.unitSlots[i]].updateCreature(battle.units[i]);
                                    battle.ais[battle.unitSlots[i]].applyAliveFlag(battle.units[i].aliveFlag);
                                }
                            }
                            // Only when allyCount is true does the leader get an escape timer of
                            // 30 and the battle end; otherwise a refusal message is shown and the
                            // battle goes on.
                            if (battle.allyCount) {
                                battle.enemies[battle.leaderIndex].escapeTimer = 30;
                                battle.endBattle();
                            } else {
                                battle.context.party.showMessage("Cuộc chiến tranh này không thể thoát khỏi.");
                            }
                        }
                        // The prompt closes whichever flee branch ran.
                        this.confirming = false;
                        break;
                    }
                    case 1: {
                        this.confirming = false;
                    }
                }
            } else {
                switch (this.buyIndex + this.cursorPage2) {
                    case 0: {
                        // Opens the item description when hasPendingAction() is true; otherwise
                        // only a notice is shown.
                        if (hasPendingAction()) {
                            this.game.title.saveHoldState();
                            Effects effects;
                            (effects = this.game.title).state = 0;
                            this.game.title.showItemDescription();
                        } else {
                            setDescription("SMS Mall không mở cửa.");
                        }
                        return;
                    }
                    case 1: {
                        selectCategory((byte) 5);
                        this.setState(8);
                        this.buyCount = 1;
                        return;
                    }
                    // Builds pendingIds in two passes so the array has exactly one entry per
                    // occupied slot. For example, unitSlots {0, -1, 2} gives a count of 2 and
                    // pendingIds {0, 2}.
                    case 2: {
                        this.setState(3);
                        ActionTable table;
                        (table = this).pendingIds = null;
                        byte count = 0;
                        for (byte slot = 0; slot < table.game.battle.units.length; ++slot) {
                            if (table.game.battle.unitSlots[slot] > -1) {
                                ++count;
                            }
                        }
                        table.pendingIds = new byte[count];
                        byte slot = 0;
                        for (byte unit = 0; unit < table.game.battle.units.length; ++unit) {
                            if (table.game.battle.unitSlots[unit] > -1) {
                                table.pendingIds[slot] = unit;
                                ++slot;
                            }
                        }
                        this.flagP = 3;
                        return;
                    }
                    // Opens the yes/no prompt with choice 1 already selected, so an immediate
                    // confirm closes it without fleeing.
                    case 3: {
                        this.confirming = true;
                        this.game.choice = 1;
                    }
                }
            }
        } else if (KeyState.isPressed(4100)) {
            if (!this.confirming && --this.buyIndex < 0) {
                this.buyIndex = 0;
                if (--this.cursorPage2 < 0) {
                    this.buyIndex = (byte) 3;
                    this.cursorPage2 = (byte) (this.categoryIds2.length - 4);
                }
            }
        } else if (KeyState.isPressed(8448)) {
            // Moves down the menu; past the last row of the last page it wraps to row 0 on page 0.
            if (!this.confirming && ++this.buyIndex > 3) {
                this.buyIndex = 3;
                if (++this.cursorPage2 > this.categoryIds2.length - 4) {
                    this.cursorPage2 = 0;
                    this.buyIndex = 0;
                }
            }
        } else if (KeyState.isPressed(16400)) {
            if (this.confirming) {
                this.game.choice = (byte) ((this.game.choice == 0) ? 1 : 0);
            }
        } else if (KeyState.isPressed(32832)) {
            if (this.confirming) {
                this.game.choice = (byte) ((this.game.choice == 0) ? 1 : 0);
            }
        } else if (KeyState.isPressed(131072)) {
            if (this.confirming) {
                this.confirming = false;
            } else {
                this.game.setState(3);
            }
        }
    }

    /**
     * Draws the menu panel. While mpBase is zero it only advances the phase and returns, so rows
     * and prompt appear only once mpBase is non-zero.
     */
    private void drawConfirmDialog() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        drawHeader();
        if (this.mpBase == 0) {
            this.advancePhase();
            return;
        }
        this.game.drawFrame(4, 21, 64);
        for (int row = 0; row < 4; ++row) {
            if (row == this.buyIndex) {
                // The highlight frame is drawn 3 pixels above the selected row and before its
                // sprite, so the sprite sits on top. Row 2 sits at y 135 with its frame at 132.
                this.game.drawFrame(5, 120, 85 + row * 25 - 3);
            }
            this.game.drawUiSprite(this.categoryIds2[row + this.cursorPage2], 120, 85 + row * 25, 17, 0);
        }
        this.game.drawLeftArrow();
        this.game.drawRightArrow();
        if (this.confirming) {
            this.game.drawMenuOptions();
            this.game.drawColoredString("OK chiến đấu không?", 120, 120, 17, 0);
        }
    }

    /**
     * Tests bit i of the mask for the current level. With the starting mask 1 only cell 0 counts
     * as unlocked.
     */
    private boolean isCellUnlocked(final int i) {
        if ((this.flagMarkers[this.flagY] & 1 << i) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Handles challenge-screen input. screenMode 0 is the cell grid and 1 is the detail view.
     * actionState picks which message the open dialog shows: 0 for the cost or locked notice, 1
     * for the gold shortage.
     */
    private void handleChallengeInput() {
        if (KeyState.isPressed(327712)) {
            switch (this.screenMode) {
                case 0: {
                    if (this.confirming) {
                        this.confirming = false;
                    } else if (this.isCellUnlocked(this.cellCol2 + this.cellOffset)) {
                        ActionTable table;
                        String text = "Thách thức kẻ thù: |";
                        for (int index = 0; index < (table = this).combos[table.categoryIds[table.flagY][table.cellOffset + table.cellCol2]].length; ++index) {
                            text = new StringBuffer().append(text).append("  ").append(table.game.battle.attributeNames[table.combos[table.categoryIds[table.flagY][table.cellOffset + table.cellCol2]][index]]).append(" ").toString();
                        }
                        final String text2 = new StringBuffer().append(new StringBuffer().append(text).append("|\u5956\u52b1\uff1a|").toString()).append("  ").append(table.cellNames[table.categoryIds[table.flagY][table.cellOffset + table.cellCol2]][1]).append("|").toString();
                        final String text3 = new StringBuffer().append(new StringBuffer().append(text2).append("L\u1edbp gi\u1edbi thi\u1ec7u:").toString()).append(table.levelThresholds[table.flagY]).toString();
                        table.detailPanel.init(text3, 42, 80, 42, 80, 156, 160, -2, 1, 20);
                        this.screenMode = 1;
                    } else {
                        this.confirming = true;
                        this.message = "Chưa mở.";
                        this.actionState = 0;
                    }
                    break;
                }
                case 1: {
                    // The second confirm in the detail view settles the purchase shown by the
                    // first one.
                    if (this.confirming) {
                        ActionTable table = this;
                        this.closeDialog(1);
                        switch (this.actionState) {
                            case 0: {
                                // Affordable only when gold is not below the cost. For example,
                                // 500 gold buys cell id 4 (500) and leaves 0, but not id 8 (700).
                                // A shortage switches to actionState 1 and keeps the dialog open,
                                // so the next confirm closes it.
                                if (this.gold < this.cellCosts[this.categoryIds[this.flagY][this.cellOffset + this.cellCol2]]) {
                                    this.actionState = 1;
                                    this.message = "Vàng thiếu.";
                                    this.confirmed = true;
                                    break;
                                }
                                // After paying, loading starts and the battle is marked over;
                                // execution then falls through into case 1 to close the dialog.
                                this.changeGold(-this.cellCosts[this.categoryIds[this.flagY][this.cellOffset + this.cellCol2]]);
                                table.game.startLoading(3, 5);
                                table.game.battle.battleOver = true;
                            }
                            case 1: {
                                this.confirming = false;
                                break;
                            }
                        }
                    } else {
                        // The first confirm in the detail view only shows the cost and waits for a
                        // second confirm.
                        this.confirming = true;
                        this.message = new StringBuffer().append("H\u1ecd chi ti\u00eau").append(this.cellCosts[this.categoryIds[this.flagY][this.cellOffset + this.cellCol2]]).append("，").toString();
                        this.actionState = 0;
                    }
                }
            }
        } else if (KeyState.isPressed(4100)) {
            // Moves left over the window of six columns. At column 0 the window scrolls; past
            // offset 0 it wraps to offset length - 6 with column 5. With eight cells that is
            // offset 2, column 5, the last cell (7).
            switch (this.screenMode) {
                case 0: {
                    --this.cellCol2;
                    if (this.cellCol2 < 0) {
                        this.cellCol2 = 0;
                        if (--this.cellOffset < 0) {
                            this.cellOffset = (byte) (this.categoryIds[this.flagY].length - 6);
                            this.cellCol2 = 5;
                        }
                    }
                    break;
                }
            }
        } else if (KeyState.isPressed(8448)) {
            // Moves right; past column 5 the window scrolls, and beyond offset length - 6 it wraps
            // back to cell 0.
            switch (this.screenMode) {
                case 0: {
                    ++this.cellCol2;
                    if (this.cellCol2 > 5) {
                        this.cellCol2 = 5;
                        if (++this.cellOffset > (byte) (this.categoryIds[this.flagY].length - 6)) {
                            this.cellOffset = 0;
                            this.cellCol2 = 0;
                        }
                    }
                    break;
                }
            }
        } else if (KeyState.isPressed(16400)) {
            // Changing level resets the cursor to the first cell, since the window position of the
            // old level does not apply to the new one.
            switch (this.screenMode) {
                case 0: {
                    if (this.flagY > 0) {
                        --this.flagY;
                        this.cellOffset = 0;
                        this.cellCol2 = 0;
                    }
                    break;
                }
            }
        } else if (KeyState.isPressed(32832)) {
            switch (this.screenMode) {
                case 0: {
                    if (this.flagY < this.startIndex - 1) {
                        ++this.flagY;
                        this.cellOffset = 0;
                        this.cellCol2 = 0;
                    }
                    break;
                }
            }
        } else if (KeyState.isPressed(131072)) {
            if (this.confirming) {
                switch (this.screenMode) {
                    case 0: {
                        switch (this.actionState) {
                            case 0: {
                                this.confirming = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.closeDialog(1);
                        switch (this.actionState) {
                            case 0:
                            case 1: {
                                this.confirming = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                switch (this.screenMode) {
                    case 0: {
                        this.game.setState(2);
                        break;
                    }
                    case 1: {
                        this.screenMode = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the challenge screen with the same mpBase gate as the menu. In the grid each of the
     * six visible columns shows the cell name, an icon and the cost row.
     */
    private void drawChallengeScreen() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        drawHeader();
        if (this.mpBase == 0) {
            this.advancePhase();
            return;
        }
        this.game.drawFrame(4, 21, 64);
        switch (this.screenMode) {
            case 0: {
                this.game.drawFrame(4, 21, 98);
                this.game.drawColoredString(this.challengeNames[this.flagY], 120, 73, 17, 0);
                int count = 0;
                for (int col = 0; col < 6; ++col) {
                    int color;
                    // The selected column takes the highlight colour whether locked or not; other
                    // columns use one colour when unlocked and another when locked.
                    if (col == this.cellCol2) {
                        color = 16711680;
                    } else if (this.isCellUnlocked(col + this.cellOffset)) {
                        color = 0;
                    } else {
                        color = 9803157;
                    }
                    this.game.drawColoredString(this.cellNames[this.categoryIds[this.flagY][col + this.cellOffset]][0], 51, 113 + col * 22, 20, color);
                    this.game.drawUiSprite(8, 151, 113 + col * 22, 20, 0);
                    drawCostRow(2, this.cellCosts[this.categoryIds[this.flagY][col + this.cellOffset]], 169, 113 + col * 22, 20);
                }
                this.game.drawFrame(0, 120, 113, 33);
                this.game.drawFrame(1, 120, 245, 17);
                this.game.drawFrame(2, 72, 83, 10);
                this.game.drawFrame(3, 168, 83, 6);
                // The grid only ever sets actionState 0 (the locked notice), so a single message
                // line is drawn.
                if (this.confirming) {
                    this.game.drawFrame(6, 40, 120);
                    switch (this.actionState) {
                        case 0:
                        case 1: {
                            this.game.drawText(this.message, 120, 140, 17);
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                this.detailPanel.draw();
                // In the detail view, actionState 0 adds a start prompt under the cost message,
                // while actionState 1 shows only the shortage message.
                if (this.confirming) {
                    this.game.drawFrame(6, 40, 120);
                    switch (this.actionState) {
                        case 0: {
                            this.game.drawText(this.message, 120, 130, 17);
                            this.game.drawText("B\u1eaft \u0111\u1ea7u th\u00e1ch th\u1ee9c \u0111\u00f3?", 120, 152, 17);
                            break;
                        }
                        case 1: {
                            this.game.drawText(this.message, 120, 140, 17);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        this.game.drawLeftArrow();
        this.game.drawRightArrow();
    }

    /**
     * Unlocks the cell after the cursor and moves onto it, reporting in cursorMoved whether this
     * happened. The length guard keeps the last cell from setting a bit beyond the row. For
     * example, offset 0 and column 5 (cell 5) sets bit 6, then column 6 is clamped to 5 and the
     * offset becomes 1, so the cursor lands on cell 6.
     */
    public final void advanceCursor() {
        this.cursorMoved = false;
        if (this.cellCol2 + this.cellOffset < this.categoryIds[this.flagY].length - 1 && !this.isCellUnlocked(this.cellCol2 + this.cellOffset + 1)) {
            this.flagMarkers[this.flagY] |= 1 << this.cellCol2 + this.cellOffset + 1;
            this.cursorMoved = true;
            if (++this.cellCol2 > 5) {
                this.cellCol2 = 5;
                ++this.cellOffset;
            }
        }
    }

    /**
     * Steps the battle's second frame list. animFrame counts calls until it equals the current
     * frame's duration in frames[1][animIndex][1]; then animIndex moves on and wraps at the end of
     * the list.
     */
    public final void drawAnimatedFrame(final int x, final int y) {
        this.game.drawAnimatedFrame(this.game.battle.spriteRects, this.game.battle.imageSet, this.game.battle.sheet, this.game.battle.frames[1][this.animIndex][0], 120, y);
        if (++this.animFrame == this.game.battle.frames[1][this.animIndex][1]) {
            this.animFrame = 0;
            if (++this.animIndex == this.game.battle.frames[1].length) {
                this.animIndex = 0;
            }
        }
    }

    /**
     * Clears the panel and, for a non-negative index, fills it with the item name followed by its
     * two description parts; a negative index leaves the panel empty.
     */
    private void showEntryInfo(final byte index) {
        this.detailPanel.lines = null;
        if (index > -1) {
            this.detailPanel.init(new StringBuffer().append(this.itemNames[index][0]).append("：").append(this.itemNames[index][1]).append(this.itemNames[index][2]).toString(), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }

    /**
     * Clears the panel and, when entries holds the index, picks text by classifyItem of the
     * entry's first byte. 0 gives name and description, 1 builds text from baseStats, 2 builds
     * text from armorSlots, and any other class gives an empty text.
     */
    private void showSelectedMessage(final int index) {
        this.detailPanel.lines = null;
        if (this.entries != null && index < this.entries.length) {
            final byte[] entry;
            String text;
            switch (classifyItem((entry = this.entries[index])[0])) {
                case 0: {
                    text = new StringBuffer().append(this.itemNames[entry[0]][0]).append("：").append(this.itemNames[entry[0]][1]).toString();
                    break;
                }
                case 1: {
                    // The entry's second byte indexes the stat tables, while the first byte stays
                    // the item id used for classification.
                    text = this.buildItemText(this.baseStats[entry[1]]);
                    break;
                }
                case 2: {
                    text = this.buildItemSummaryText(this.armorSlots[entry[1]]);
                    break;
                }
                default: {
                    text = "";
                    break;
                }
            }
            this.detailPanel.init(text, 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
}
