/*
 * Runs a party's shop and consumable items. It applies healing and mana items to battle units,
 * shows a price list for buying props, weapons and armor, and lists owned items for selling.
 * classifyItem splits item ids into ranges, and that class decides which inventory array, icon
 * drawer and record layout each screen uses. The buy screen (handleInput and drawShop) and the
 * sell screen (handleSubMenuInput and drawSubMenu) share one dialog state machine built from
 * confirming, actionState and the quantity in menuCursorA. Every list position is a visible row
 * from 0 to 3 plus a page offset.
 */
package src;

public final class ActionTable {
    GameContext game;
    private short[] baseValues;
    /**
     * Prop inventory, one row per slot: column 0 holds the item id, with -1 or lower marking an
     * empty slot, and column 1 holds the stack count, which is used as the sell quantity limit.
     */
    byte[][] actionTable;
    /**
     * Weapon inventory: column 0 packs the item id in the high byte and the grade in the low byte,
     * and a value of -1 or lower marks an empty slot.
     */
    private short[][] baseStats;
    /**
     * Armor inventory: column 0 packs id and grade like baseStats, and column 1 packs a
     * name-prefix group (high byte) and a 1-based prefix index (low byte).
     */
    private short[][] armorSlots;
    byte pageIndex;
    /**
     * Occupied-slot counts for props, weapons and armor, indexed 0 to 2; buildEntries sizes its
     * arrays from these counts, so each count must match the number of non-empty slots.
     */
    byte[] counters2;
    /**
     * Gold is changed through changeGold; buying checks it against price times quantity before
     * anything is added.
     */
    private int gold = 500;
    byte bonusSlotCount = 24;
    byte startIndex = 1;
    private byte[] levelThresholds = {20, 30, 40, 50};
    /**
     * Experience awarded to each pending hero, picked by comboIndex in applyPendingItems.
     */
    private short[] expRewards = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    private byte[] categoryIds2 = {1, 6, 7, 10};
    private byte[] itemIds = {1, 69, 70, 71, 72};
    private byte[] armorIds = {1, 6, 75, 76, 77, 78, 79};
    /**
     * Tab labels drawn by drawTabs, 50 pixels apart starting at x = 70.
     */
    private String[] actionLabels = {"Mua", "B\u00e1n", "\u0110\u1ec3 l\u1ea1i"};
    String[][] itemNames;
    short[][][] altLevelTable;
    private TextPanel detailPanel;
    private byte phase;
    private byte mpBase;
    private byte panelY;
    private byte frameCounter;
    private byte[] bonusValues;
    private byte baseY;
    private byte equipCursor;
    private byte[] attributeIndexes;
    /**
     * Dialog step shared by buying and selling: 0 is the quantity picker (props only), 1 is the
     * confirmation message, and 2 is the result message that the next confirm closes.
     */
    private byte actionState;
    boolean confirming;
    private String message;
    private byte cursorState;
    private byte[] pendingIds;
    private byte defaultQty = 1;
    private byte bonusA;
    private byte bonusB;
    private byte actionState2;
    private byte bonusD;
    private byte bonusE;
    /**
     * Per-hero levels, compared against game.battle.levelCaps before levelUp is allowed.
     */
    byte[] levels = new byte[4];
    byte[] bodyOrder;
    byte heroCursor;
    byte actionBlocked;
    /**
     * Quantity chosen in the picker. cycleQuantity keeps it between 1 and the current maximum, and
     * it is reset to 1 each time a dialog opens.
     */
    private byte menuCursorA;
    private short[][] formationRows;
    private byte cursorPage;
    /**
     * Item ids of the shop list chosen by selectCategory. Both drawing and scrolling assume it has
     * at least four entries, because rows 0 to 3 plus hitCount are always read.
     */
    private byte[] cooldowns2;
    /**
     * Prices parallel to cooldowns2, at the same index.
     */
    private short[] cooldownTimes;
    /**
     * Scroll offset of the shop list, from 0 to cooldowns2.length - 4; the selected item is at
     * checkoutStage + hitCount.
     */
    private byte hitCount;
    /**
     * Highlighted visible row of the shop list, from 0 to 3.
     */
    private byte checkoutStage;
    /**
     * Chooses which phase the cancel key returns to from the buy screen: 0 goes to 10, 1 goes to
     * 12, 2 goes to 0.
     */
    private byte buyCount;
    private byte comboIndex;
    byte menuReady;
    private byte brightness;
    /**
     * Sell list rows as {item id, inventory slot, grade}, rebuilt by buildEntries; it is null when
     * the chosen category has no items.
     */
    private byte[][] entries;
    private String[] entryLabels;
    private byte entryPage;
    private byte entryCursor;
    private byte entryMax;
    /**
     * Sell screen step: 0 picks a category from sellLabels, 1 browses that category's items.
     */
    private byte spawnH;
    /**
     * Index into sellLabels of the category being sold, wrapping at both ends.
     */
    private byte spawnCount;
    private String[] sellLabels = {"Props \u0111\u1ec3 b\u00e1n", "Mua b\u00e1n v\u0169 kh\u00ed", "B\u00e1n Armor"};
    private boolean confirmed;

    /**
     * Applies consumable actionTable[index][0] to battle unit targetIdx, and consumes one from the
     * slot only when actionBlocked is still 0. A dead target sets actionBlocked to 1 and nothing
     * happens. A kind outside 0 to 7 has no effect but still removes one item. Healing uses
     * integer percentages of the unit's maxHp[0] or maxMp[0]; for example, kind 0 on a unit with
     * max HP 200 restores 200 * 30 / 100 + 50 = 110 HP.
     */
    public final void useItem(byte index, byte targetIdx) {
        actionBlocked = 0;
        int amount = 0;
        switch (actionTable[index][0]) {
            case 0:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Small heal: 30% of max HP plus 50, truncated; max HP 99 gives 29 + 50 = 79.
                    amount = game.battle.units[targetIdx].maxHp[0] * 30 / 100 + 50;
                    game.battle.units[targetIdx].addHp(amount);
                    game.battle.units[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 1:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Larger heal: 60% of max HP plus 50; max HP 200 gives 170.
                    amount = game.battle.units[targetIdx].maxHp[0] * 60 / 100 + 50;
                    game.battle.units[targetIdx].addHp(amount);
                    game.battle.units[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 2:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Full heal adds the whole max HP, so the final amount depends on how addHp
                    // caps it.
                    amount = game.battle.units[targetIdx].maxHp[0];
                    game.battle.units[targetIdx].addHp((short) amount);
                    game.battle.units[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 3:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Mana versions mirror the HP kinds: 30%+50, 60%+50, then full.
                    amount = game.battle.units[targetIdx].maxMp[0] * 30 / 100 + 50;
                    game.battle.units[targetIdx].addMp(amount);
                    game.battle.units[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 4:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.units[targetIdx].maxMp[0] * 60 / 100 + 50;
                    game.battle.units[targetIdx].addMp(amount);
                    game.battle.units[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 5:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.units[targetIdx].maxMp[0];
                    game.battle.units[targetIdx].addMp((short) amount);
                    game.battle.units[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 6:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Kinds 6 and 7 restore both pools by the same share, 20% or 50%, and show two
                    // popups, one for each pool.
                    amount = game.battle.units[targetIdx].maxHp[0] * 20 / 100;
                    game.battle.units[targetIdx].addHp(amount);
                    game.battle.units[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                    amount = game.battle.units[targetIdx].maxMp[0] * 20 / 100;
                    game.battle.units[targetIdx].addMp(amount);
                    game.battle.units[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 7:
                if (game.battle.units[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.units[targetIdx].maxHp[0] * 50 / 100;
                    game.battle.units[targetIdx].addHp(amount);
                    game.battle.units[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                    amount = game.battle.units[targetIdx].maxMp[0] * 50 / 100;
                    game.battle.units[targetIdx].addMp(amount);
                    game.battle.units[targetIdx].showPopup("Mana +" + amount, 8);
                }
        }

        // A blocked use (dead target) leaves the inventory untouched, so the item is not wasted.
        if (actionBlocked == 0) {
            this.removeItem(index, actionTable[index][0], (byte) 1);
        }
    }

    /**
     * Draws the quantity dialog: an item slot background and icon at x = 60, the current
     * menuCursorA at x = 160, and arrows above and below it. The valB argument is not used.
     */
    private void drawQuantityPicker(byte valA, int valB, int baseY) {
        this.game.drawUiSprite(14, 60, baseY - 10, 20, 0);
        this.drawItemIcon((int) valA, 60, baseY - 10);
        this.drawNumber(2, this.menuCursorA, 160, baseY, 17);
        this.game.drawDirectionArrow(0, 160, baseY - 2, 33);
        this.game.drawDirectionArrow(1, 160, baseY + 14, 17);
    }

    /**
     * Steps the quantity by delta and wraps between 1 and max. For example, with max 99, going up
     * from 99 gives 1 and going down from 1 gives 99. With max 1, the value stays at 1.
     */
    private void cycleQuantity(int delta, int max) {
        this.menuCursorA += delta;
        if (this.menuCursorA > max) {
            this.menuCursorA = 1;
        } else if (this.menuCursorA < 1) {
            this.menuCursorA = (byte) max;
        }

    }

    /**
     * Appends one row to formationRows by allocating an array one longer and copying the existing
     * row references, so each append costs time linear in the current row count. The first append
     * creates a one-row array.
     */
    private void appendPageItem(short[] pageEntryIds) {
        short[][] nextRows;
        int i;
        if (this.formationRows == null) {
            this.formationRows = new short[1][];
            this.formationRows[0] = pageEntryIds;
        } else {
            nextRows = new short[this.formationRows.length + 1][];
            for(i = 0; i < this.formationRows.length; ++i) {
                nextRows[i] = this.formationRows[i];
            }

            // The loop leaves i equal to the old length, which is the new last index.
            nextRows[i] = pageEntryIds;
            this.formationRows = nextRows;
        }

    }

    /**
     * Draws up to six icons from formationRows starting at cursorPage, 30 pixels apart from x =
     * 32. The item id is the high byte of each row's first value, and baseY chooses between the
     * weapon-style and armor-style icon drawers.
     */
    private void drawPageItems() {
        int itemId = 0;
        if (this.formationRows != null) {
            int col;
            if (this.baseY == 0) {
                col = 0;

                while(col < 6) {
                    if (col + this.cursorPage < this.formationRows.length) {
                        this.drawIconAt((byte) (this.formationRows[col + this.cursorPage][0] >> 8), 32 + col * 30, 32);
                    }

                    ++col;
                }
            } else {
                for(col = 0; col < 6; ++col) {
                    if (col + this.cursorPage < this.formationRows.length) {
                        itemId = (byte) (this.formationRows[col + this.cursorPage][0] >> 8);
                        this.drawIconOverlay((byte)itemId, 32 + col * 30, 32);
                    }
                }
            }
        }
    }

    /**
     * Handles one frame of input on the buy screen. The confirm key opens the dialog and then
     * advances it through quantity, confirmation and result; the two stepping keys either change
     * the quantity (inside the dialog) or move the selection (outside it); the cancel key steps
     * back out of the dialog or leaves the screen. Only one key branch runs per frame, checked in
     * that order.
     */
    private void handleInput() {
        if (KeyInput.isPressed(327712)) {
            if (this.confirming) {
                // closeDialog(1) runs on every confirm press inside the dialog, before the state
                // changes.
                this.closeDialog(1);
                switch (this.actionState) {
                    case 0:
                        this.actionState = 1;
                        this.message = "Ch\u1eafc ch\u1eafn \u0111\u1ec3 mua n\u00f3?";
                        break;
                    case 1:
                        this.actionState = 2;
                        // Total cost is unit price times quantity; for example, price 150 and
                        // quantity 3 needs at least 450 gold. When gold is short, the state is
                        // already 2, so the next confirm just closes the dialog.
                        if (this.gold < this.cooldownTimes[this.checkoutStage + this.hitCount] * this.menuCursorA) {
                            this.message = "V\u00e0ng thi\u1ebfu.";
                            this.confirmed = true;
                            return;
                        }

                        // Props are added as a stack of menuCursorA items. Gold is charged only if
                        // pageIndex is 0 after addItem; otherwise a different message is shown and
                        // no gold is taken.
                        if (classifyItem(this.cooldowns2[this.checkoutStage + this.hitCount]) == 0) {
                            this.addItem(this.cooldowns2[this.checkoutStage + this.hitCount], this.menuCursorA);
                            if (this.pageIndex == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.changeGold(-(this.cooldownTimes[this.checkoutStage + this.hitCount] * this.menuCursorA));
                            } else {
                                this.message = "Props ba l\u00f4 kh\u00f4ng gian.";
                            }
                        } else if (classifyItem(this.cooldowns2[this.checkoutStage + this.hitCount]) == 1) {
                            byte weaponType;
                            byte weaponOffset;
                            // Weapon ids start at 11 and come in groups of five. For example, id
                            // 23 gives offset 12, type 12 / 5 = 2 and level 12 % 5 = 2, which are
                            // passed to rollSlots.
                            weaponType = (byte)((weaponOffset = (byte)(this.cooldowns2[this.checkoutStage + this.hitCount] - 11)) / 5);
                            weaponOffset = (byte)(weaponOffset % 5);
                            short[] slotData = this.rollSlots(weaponType, weaponOffset, (byte)0);
                            short[] weaponData;
                            (weaponData = new short[5])[0] = (short)(this.cooldowns2[this.checkoutStage + this.hitCount] << 8);

                            for(int n = 0; n < slotData.length; ++n) {
                                weaponData[n + 1] = slotData[n];
                            }

                            this.addBonus(weaponData);
                            if (this.pageIndex == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.changeGold(-(this.cooldownTimes[this.checkoutStage + this.hitCount] * this.menuCursorA));
                            } else {
                                this.message = "Ba l\u00f4 v\u0169 kh\u00ed kh\u00f4ng gian.";
                            }
                        } else {
                            short[] equipData;
                            (equipData = new short[9])[0] = (short)(this.cooldowns2[this.checkoutStage + this.hitCount] << 8);
                            byte armorOffset = (byte)(this.cooldowns2[this.checkoutStage + this.hitCount] - 31);
                            byte armorType = (byte)(armorOffset / 5);
                            byte armorLevel = (byte)(armorOffset % 5);
                            short[] levelData = this.rollLevels(armorType, armorLevel, (byte)0);
                            // Record slot 1 packs the armor level in the high byte and the low
                            // byte of the first rolled value. The remaining rolled values fill
                            // slots 2 onward, so rollLevels can return at most eight values for
                            // this nine-slot record.
                            equipData[1] = (short)(armorLevel << 8 | (byte)levelData[0]);

                            for(int n = 1; n < levelData.length; ++n) {
                                equipData[n + 1] = levelData[n];
                            }

                            this.addEquip(equipData);
                            if (this.pageIndex == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.changeGold(-(this.cooldownTimes[this.checkoutStage + this.hitCount] * this.menuCursorA));
                            } else {
                                this.message = "Armor ba l\u00f4 kh\u00f4ng gian.";
                            }
                        }
                        break;
                    case 2:
                        this.confirming = false;
                }
            } else {
                // Opening the dialog resets the quantity to 1. Only props get the quantity picker;
                // weapons and armor go straight to confirmation, so their quantity stays 1.
                this.confirming = true;
                this.menuCursorA = 1;
                if (classifyItem(this.cooldowns2[this.checkoutStage + this.hitCount]) == 0) {
                    this.actionState = 0;
                } else {
                    this.actionState = 1;
                    this.message = "Ch\u1eafc ch\u1eafn \u0111\u1ec3 mua n\u00f3?";
                }
            }
        } else if (KeyInput.isPressed(4100) || KeyInput.isRepeating(4100, 10)) {
            if (this.confirming) {
                this.cycleQuantity(-1, 99);
            } else {
                // Moving up past row 0 scrolls the list, and moving up from the very top wraps to
                // the last page with the bottom row selected. For example, with ten items,
                // hitCount becomes 6 and checkoutStage becomes 3, which selects index 9.
                --this.checkoutStage;
                if (this.checkoutStage < 0) {
                    this.checkoutStage = 0;
                    --this.hitCount;
                    if (this.hitCount < 0) {
                        this.hitCount = (byte)(this.cooldowns2.length - 4);
                        this.checkoutStage = 3;
                    }
                }

                this.showEntryInfo(this.cooldowns2[this.checkoutStage + this.hitCount]);
            }
        } else if (KeyInput.isPressed(8448) || KeyInput.isRepeating(8448, 10)) {
            if (this.confirming) {
                this.cycleQuantity(1, 99);
            } else {
                // Moving down past row 3 scrolls by one; past the last page, it wraps to the first
                // item.
                ++this.checkoutStage;
                if (this.checkoutStage > 3) {
                    this.checkoutStage = 3;
                    ++this.hitCount;
                    if (this.hitCount > (byte)(this.cooldowns2.length - 4)) {
                        this.hitCount = 0;
                        this.checkoutStage = 0;
                    }
                }

                this.showEntryInfo(this.cooldowns2[this.checkoutStage + this.hitCount]);
            }
        } else if (KeyInput.isPressed(131072)) {
            if (this.confirming) {
                this.closeDialog(1);
                switch (this.actionState) {
                    case 0:
                    case 2:
                        this.confirming = false;
                        break;
                    // Cancelling the confirmation of a prop returns to the quantity picker, while
                    // weapons and armor close the dialog.
                    case 1:
                        if (classifyItem(this.cooldowns2[this.checkoutStage + this.hitCount]) == 0) {
                            this.actionState = 0;
                        } else {
                            this.confirming = false;
                        }
                }
            } else {
                switch (this.buyCount) {
                    case 0:
                        this.phase = 10;
                        break;
                    case 1:
                        this.phase = 12;
                        break;
                    case 2:
                        this.phase = 0;
                }
            }
        }

    }

    /**
     * Draws the buy screen. While mpBase is 0, the panel is only drawn and advancePhase runs
     * instead of the list. Otherwise it draws four rows, 28 pixels apart from y = 83, each with a
     * highlight, an icon chosen by item class, the name and the price, followed by either the open
     * dialog or the scroll arrows.
     */
    private void drawShop() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        this.drawHeader();
        if (this.mpBase == 0) {
            this.advancePhase();
        } else {
            this.game.drawFrame(4, 21, 64);
            this.game.drawFrame(4, 21, 213);

            for(int row = 0; row < 4; ++row) {
                if (row == this.checkoutStage) {
                    this.game.drawUiSprite(13, 42, 83 + row * 28, 20, 0);
                } else {
                    this.game.drawUiSprite(14, 42, 83 + row * 28, 20, 0);
                }

                if (classifyItem(this.cooldowns2[row + this.hitCount]) == 0) {
                    this.drawItemIcon((int) this.cooldowns2[row + this.hitCount], 42, 83 + row * 28);
                } else if (classifyItem(this.cooldowns2[row + this.hitCount]) == 1) {
                    this.drawIconAt((int) this.cooldowns2[row + this.hitCount], 42, 83 + row * 28);
                } else {
                    this.drawIconOverlay(this.cooldowns2[row + this.hitCount], 42, 83 + row * 28);
                }

                this.game.drawColoredString(this.itemNames[this.cooldowns2[row + this.hitCount]][0], 71, 83 + row * 28, 20, 0);
                this.game.drawUiSprite(8, 151, 88 + row * 28, 20, 0);
                this.drawNumber(2, this.cooldownTimes[row + this.hitCount], 169, 88 + row * 28, 20);
            }

            if (this.confirming) {
                this.game.drawFrame(6, 40, 95);
                switch (this.actionState) {
                    case 0:
                        this.drawQuantityPicker(this.cooldowns2[this.checkoutStage + this.hitCount], 60, 135);
                        break;
                    case 1:
                    case 2:
                        this.game.drawColoredString(this.message, 120, 115, 17, 0);
                }
            } else {
                // The up arrow appears only when the list is scrolled down, and the down arrow
                // only while more than four items remain below hitCount.
                if (this.hitCount > 0) {
                    this.game.drawDirectionArrow(0, 120, 83, 33);
                }

                if (this.cooldowns2 != null && this.hitCount < this.cooldowns2.length - 4) {
                    this.game.drawDirectionArrow(1, 120, 195, 17);
                }
            }

            this.detailPanel.draw();
            this.game.drawLeftArrow();
            this.game.drawRightArrow();
        }

    }

    /**
     * Switches the shop list and its parallel prices to the given category and returns the
     * selection to the first item.
     */
    public final void selectCategory(byte category) {
        this.cooldowns2 = this.shopItems[category];
        this.cooldownTimes = this.shopPrices[category];
        this.hitCount = 0;
        this.checkoutStage = 0;
    }

    /**
     * Gives every hero in pendingIds the experience for comboIndex, and calls levelUp once for
     * each hero whose level is below its cap. Afterwards it opens screen 7 with a reset hero
     * cursor when bodyOrder is set, or moves the game to state 2 otherwise.
     */
    private void applyPendingItems() {
        for(int i = 0; i < this.pendingIds.length; ++i) {
            this.game.battle.addExp(this.pendingIds[i], this.expRewards[this.comboIndex]);
            if (this.levels[this.pendingIds[i]] < this.game.battle.levelCaps[this.pendingIds[i]]) {
                this.levelUp(this.pendingIds[i]);
            }
        }

        if (this.bodyOrder != null) {
            this.switchScreen(7);
            this.bonusE = 2;
            this.heroCursor = 0;
            this.menuReady = 1;
        } else {
            this.game.setState(2);
        }

    }

    // 0 = props, 1 = weapon, 2 = armor, 3 = other
    private static byte classifyItem(byte itemId) {
        // Negative ids also fall in class 0.
        if (itemId < 11) {
            return 0;
        } else if (itemId < 31) {
            return 1;
        } else {
            return (byte)(itemId < 51 ? 2 : 3);
        }
    }

    /**
     * Draws the three tab labels in a frame, with a highlight frame placed under the tab selected
     * by brightness.
     */
    private void drawTabs() {
        this.game.drawFrame(6, 40, 92);
        this.game.drawFrame(12, 70 + this.brightness * 50, 117);

        for(int i = 0; i < this.actionLabels.length; ++i) {
            this.game.drawColoredString(this.actionLabels[i], 70 + i * 50, 120, 17, 0);
        }

    }

    /**
     * Rebuilds entries and entryLabels for a sell category and resets the cursor to the top. It
     * scans every slot of that category's inventory, skips slots whose first value is below 0, and
     * writes rows in slot order. When the category count is 0, entries stays null and entryLabels
     * keeps its earlier contents.
     */
    private void buildEntries(byte category) {
        this.entries = null;
        byte count = 0;
        this.entryPage = 0;
        this.entryCursor = 0;
        switch (category) {
            case 0:
                if (this.counters2[0] > 0) {
                    this.entries = new byte[this.counters2[0]][3];
                    this.entryLabels = new String[this.entries.length];

                    for(byte slot = 0; slot < this.actionTable.length; ++slot) {
                        if (this.actionTable[slot][0] > -1) {
                            this.entries[count][0] = this.actionTable[slot][0];
                            this.entries[count][1] = slot;
                            this.entries[count][2] = 0;
                            this.entryLabels[count] = this.itemNames[this.actionTable[slot][0]][0];
                            ++count;
                        }
                    }
                }
                break;
            case 1:
                if (this.counters2[1] > 0) {
                    this.entries = new byte[this.counters2[1]][3];
                    this.entryLabels = new String[this.entries.length];

                    for(byte slot = 0; slot < this.baseStats.length; ++slot) {
                        if (this.baseStats[slot][0] > -1) {
                            // Unpacks the weapon record; for example, 0x1702 gives item id 23 and
                            // grade 2.
                            byte itemId = (byte)(this.baseStats[slot][0] >> 8);
                            byte grade = (byte)this.baseStats[slot][0];
                            this.entries[count][0] = itemId;
                            this.entries[count][1] = slot;
                            this.entries[count][2] = grade;
                            this.entryLabels[count] = this.itemNames[itemId][0];
                            ++count;
                        }
                    }
                }
                break;
            case 2:
                if (this.counters2[2] > 0) {
                    this.entries = new byte[this.counters2[2]][3];
                    this.entryLabels = new String[this.entries.length];

                    for(byte slot = 0; slot < this.armorSlots.length; ++slot) {
                        if (this.armorSlots[slot][0] > -1) {
                            byte itemId = (byte)(this.armorSlots[slot][0] >> 8);
                            byte grade = (byte)this.armorSlots[slot][0];
                            byte prefixGroup = (byte)(this.armorSlots[slot][1] >> 8);
                            byte prefixIndex = (byte)this.armorSlots[slot][1];
                            this.entries[count][0] = itemId;
                            this.entries[count][1] = slot;
                            this.entries[count][2] = grade;
                            String label = "";
                            // Only graded armor gets a name prefix, looked up by group and by the
                            // 1-based index minus one.
                            if (grade > 0) {
                                label = label + this.skillNames[prefixGroup][prefixIndex - 1];
                            }

                            label = label + this.itemNames[itemId][0];
                            this.entryLabels[count] = label;
                            ++count;
                        }
                    }
                }
        }

    }

    /**
     * Handles one frame of input on the sell screen. In step 0, the stepping keys cycle the
     * category and confirm builds its list. In step 1, the keys scroll the list or change the
     * quantity, and confirm runs the sell dialog through quantity, confirmation and result.
     */
    private void handleSubMenuInput() {
        switch (this.spawnH) {
            case 0:
                if (KeyInput.isPressed(327712)) {
                    this.buildEntries(this.spawnCount);
                    this.showSelectedMessage(this.entryCursor + this.entryPage);
                    this.spawnH = 1;
                } else if (!KeyInput.isPressed(4100) && !KeyInput.isRepeating(4100, 10)) {
                    if (!KeyInput.isPressed(8448) && !KeyInput.isRepeating(8448, 10)) {
                        if (KeyInput.isPressed(131072)) {
                            this.phase = 10;
                        }
                    } else {
                        ++this.spawnCount;
                        this.spawnCount = this.spawnCount > this.sellLabels.length - 1 ? 0 : this.spawnCount;
                    }
                } else {
                    --this.spawnCount;
                    this.spawnCount = (byte)(this.spawnCount < 0 ? this.sellLabels.length - 1 : this.spawnCount);
                }
                break;
            case 1:
                if (KeyInput.isPressed(327712)) {
                    if (this.confirming) {
                        switch (this.actionState) {
                            case 0:
                                this.actionState = 1;
                                this.message = "X\u00e1c \u0111\u1ecbnh b\u00e1n?";
                                break;
                            case 1:
                                // The refund is the item's listed value times the quantity,
                                // credited before the item is removed.
                                this.changeGold(this.skillCosts[this.entries[this.entryCursor + this.entryPage][0]] * this.menuCursorA);
                                if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 0) {
                                    this.removeItem(this.entries[this.entryCursor + this.entryPage][1], this.entries[this.entryCursor + this.entryPage][0], this.menuCursorA);
                                } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 1) {
                                    this.removeBonus(this.entries[this.entryCursor + this.entryPage][1]);
                                } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 2) {
                                    this.removeEquip(this.entries[this.entryCursor + this.entryPage][1]);
                                }

                                // The list is rebuilt after selling because slots may empty. If
                                // the old position now lies past the end, the page is moved back
                                // first, and if the page is already 0, the cursor is moved up.
                                this.buildEntries(this.spawnCount);
                                this.actionState = 2;
                                this.message = "\u0110\u00e3 \u0111\u01b0\u1ee3c b\u00e1n.";
                                if (this.entries != null && this.entryCursor + this.entryPage > this.entries.length - 1) {
                                    if (this.entryPage > 0) {
                                        --this.entryPage;
                                    } else if (this.entryCursor > 0) {
                                        --this.entryCursor;
                                    }
                                }

                                this.showSelectedMessage(this.entryCursor + this.entryPage);
                                break;
                            case 2:
                                this.confirming = false;
                        }
                    } else {
                        // The dialog opens only when the cursor is on a real entry, since the four
                        // visible rows can extend past a short list.
                        if (this.entries != null && this.entryCursor + this.entryPage < this.entries.length) {
                            this.confirming = true;
                            this.menuCursorA = 1;
                            if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 0) {
                                this.actionState = 0;
                                // The most props that can be sold is the slot's stack count;
                                // weapons and armor are always sold one at a time.
                                this.entryMax = this.actionTable[this.entries[this.entryCursor + this.entryPage][1]][1];
                            } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 1) {
                                this.actionState = 1;
                                this.message = "X\u00e1c \u0111\u1ecbnh b\u00e1n?";
                                this.entryMax = 1;
                            } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 2) {
                                this.actionState = 1;
                                this.message = "X\u00e1c \u0111\u1ecbnh b\u00e1n?";
                                this.entryMax = 1;
                            }
                        }
                    }
                } else if (!KeyInput.isPressed(4100) && !KeyInput.isRepeating(4100, 10)) {
                    if (!KeyInput.isPressed(8448) && !KeyInput.isRepeating(8448, 10)) {
                        if (KeyInput.isPressed(131072)) {
                            if (this.confirming) {
                                switch (this.actionState) {
                                    case 0:
                                    case 2:
                                        this.confirming = false;
                                        break;
                                    case 1:
                                        if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 0) {
                                            this.actionState = 0;
                                        } else {
                                            this.confirming = false;
                                        }
                                }
                            } else {
                                this.spawnH = 0;
                            }
                        }
                    } else if (this.confirming) {
                        this.cycleQuantity(1, this.entryMax);
                    } else {
                        ++this.entryCursor;
                        if (this.entryCursor > 3) {
                            this.entryCursor = 3;
                            ++this.entryPage;
                            if (this.entries == null) {
                                this.entryPage = 0;
                                this.entryCursor = 0;
                            } else {
                                // The last page offset is max(count, 4) - 4. For example, with six
                                // entries, pages 0 to 2 are valid, and going down from page 2
                                // wraps to the top; with four or fewer entries, the page stays 0.
                                int rowCount = this.entries.length > 4 ? this.entries.length : 4;
                                if (this.entryPage > (byte)((byte)rowCount - 4)) {
                                    this.entryPage = 0;
                                    this.entryCursor = 0;
                                }
                            }
                        }

                        this.showSelectedMessage(this.entryCursor + this.entryPage);
                    }
                } else if (this.confirming) {
                    this.cycleQuantity(-1, this.entryMax);
                } else {
                    --this.entryCursor;
                    if (this.entryCursor < 0) {
                        this.entryCursor = 0;
                        --this.entryPage;
                        if (this.entryPage < 0) {
                            if (this.entries == null) {
                                this.entryPage = 0;
                            } else {
                                // Going up from the top wraps to the last page with the cursor on
                                // row 3.
                                byte rowCount = (byte)(this.entries.length > 4 ? (byte)this.entries.length : 4);
                                this.entryPage = (byte)(rowCount - 4);
                            }

                            this.entryCursor = 3;
                        }
                    }

                    this.showSelectedMessage(this.entryCursor + this.entryPage);
                }
                break;
            default:
                return;
        }

    }

    /**
     * Draws the sell screen in the same layout as the buy screen. Step 0 lists the categories with
     * the selected one in a highlight color; step 1 draws up to four owned items with grade-based
     * name colors and their sell prices, plus the dialog or scroll arrows.
     */
    private void drawSubMenu() {
        this.game.drawPart(this.mpBase, this.panelY, 21, 13);
        this.drawHeader();
        if (this.mpBase == 0) {
            this.advancePhase();
        } else {
            switch (this.spawnH) {
                case 0:
                    this.game.drawFrame(4, 21, 64);

                    for(int i = 0; i < this.sellLabels.length; ++i) {
                        int color;
                        if (i == this.spawnCount) {
                            color = 16711680;
                        } else {
                            color = 0;
                        }

                        this.game.drawColoredString(this.sellLabels[i], 120, 93 + i * 22, 17, color);
                    }

                    this.game.drawDirectionArrow(0, 120, 93, 33);
                    this.game.drawDirectionArrow(1, 120, 159, 17);
                    break;
                case 1:
                    this.game.drawFrame(4, 21, 64);
                    this.game.drawFrame(4, 21, 213);

                    for(int row = 0; row < 4; ++row) {
                        if (row == this.entryCursor) {
                            this.game.drawUiSprite(13, 42, 83 + row * 28, 20, 0);
                        } else {
                            this.game.drawUiSprite(14, 42, 83 + row * 28, 20, 0);
                        }

                        if (this.entries != null && row + this.entryPage < this.entries.length) {
                            if (classifyItem(this.entries[row + this.entryPage][0]) == 0) {
                                // Props are drawn with their stack count taken from the inventory
                                // slot stored in the entry.
                                this.drawItemSlot(this.entries[row + this.entryPage][0], this.actionTable[this.entries[row + this.entryPage][1]][1], 42, 83 + row * 28);
                            } else if (classifyItem(this.entries[row + this.entryPage][0]) == 1) {
                                this.drawIconAt((int) this.entries[row + this.entryPage][0], 42, 83 + row * 28);
                            } else {
                                this.drawIconOverlay(this.entries[row + this.entryPage][0], 42, 83 + row * 28);
                            }

                            // The name color comes from game.colors, offset by 3 from the item's
                            // grade.
                            this.game.drawColoredString(this.entryLabels[row + this.entryPage], 71, 83 + row * 28, 20, this.game.colors[this.entries[row + this.entryPage][2] + 3]);
                            this.game.drawUiSprite(8, 151, 88 + row * 28, 20, 0);
                            this.drawNumber(2, this.skillCosts[this.entries[row + this.entryPage][0]], 169, 88 + row * 28, 20);
                        }
                    }

                    if (this.confirming) {
                        this.game.drawFrame(6, 40, 95);
                        switch (this.actionState) {
                            case 0:
                                this.drawQuantityPicker(this.entries[this.entryCursor + this.entryPage][0], 60, 135);
                                break;
                            case 1:
                            case 2:
                                this.game.drawColoredString(this.message, 120, 115, 17, 0);
                        }
                    } else {
                        if (this.entryPage > 0) {
                            this.game.drawDirectionArrow(0, 120, 83, 33);
                        }

                        // The down arrow appears only while entries remain beyond the current four
                        // rows.
                        if (this.entries != null && this.entryPage < this.entries.length - 4) {
                            this.game.drawDirectionArrow(1, 120, 195, 17);
                        }
                    }

                    this.detailPanel.draw();
            }

            this.game.drawLeftArrow();
            this.game.drawRightArrow();
        }

    }

}
