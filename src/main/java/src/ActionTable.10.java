/*
 * Drives a menu that swaps stat-bonus rows between a list and a unit's slots, and draws panels
 * comparing those rows' stats. handleInput2 moves a six-line cursor over formationRows. On confirm
 * it subtracts the slot's current bonuses from the unit, swaps the slot and the selected row
 * element by element, then adds the new bonuses back. baseY chooses the target table: the flat
 * bonuses table when 0, otherwise one level of bonusesByLevel. drawStatsPanel and drawSkillPanel
 * read the same two row layouts, and the unit comes from pendingIds[slot].
 */
package src;

public final class ActionTable {
    /**
     * Shared context giving access to the battle data, graphics, palette and effects used by every
     * method here.
     */
    GameContext game;
    private short[] baseValues;
    private short[][] baseStats;
    /**
     * Per-list row counts; the confirm handler decrements index 1 for the bonuses list and index 2
     * for the per-level list when a swap leaves an empty row behind.
     */
    byte[] counters2;
    byte bonusSlotCount = 24;
    private String[] categoryNames = {"Quân sự", "Trụ", "Cơ thể", "Chân", "Chân"};
    private byte[] cooldowns = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private byte[] categoryIds2 = {1, 6, 7, 10};
    private byte[] armorIds = {1, 6, 75, 76, 77, 78, 79};
    /**
     * Indexed by the item id taken from the high byte of a row's first element; column 0 is the
     * displayed name.
     */
    String[][] itemNames;
    /**
     * Indexed by stat code 0 to 6, the same codes the confirm switch maps to hp, mp, attack,
     * defense, speed, magic and luck.
     */
    private String[] statNames = {"Cuộc sống", "Mana", "Trong cuộc tấn công", "Phương pháp tấn công", "Crit", "Quốc phòng", "Tra\u0301nh"};
    /**
     * Each row lists the stat codes stored in one bonuses layout, in storage order from element 1.
     * handleInput2 picks the row by unit id, so pendingIds values must be 0 to 3. drawStatsPanel
     * picks it by item type.
     */
    private byte[][] buffTable = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Stat order for per-level rows, starting at element 2: element 2 is magic (code 5), element 3
     * is hp and so on, ending with luck at element 8.
     */
    private byte[] orderIndex = {5, 0, 1, 2, 3, 4, 6};
    short[][][] attributeTables;
    boolean dirty;
    byte bonusState = 0;
    /**
     * Set to 2 whenever this handler finishes, whether by confirm or by the key at the end of the
     * chain.
     */
    private byte phase;
    private byte columnCursor;
    private byte agiBase;
    private byte[] bonusValues;
    /**
     * 0 targets the unit's bonuses row; any n above 0 targets bonusesByLevel[unit][n - 1].
     */
    private byte baseY;
    /**
     * Index into pendingIds; the id stored there is the unit whose slot is edited.
     */
    private byte slot;
    private byte[] attributeIndexes;
    private short baseX2;
    private byte[] pendingIds;
    /**
     * Candidate rows shown in the list, laid out like the table chosen by baseY. An entry of -1 in
     * element 0 marks a row as empty.
     */
    private short[][] formationRows;
    private byte cursorRow;
    private byte cursorPage;
    private byte checkoutStage;
    private boolean confirmed;

    /**
     * Handles one key per call in priority order, so only the first pressed key in the chain takes
     * effect.
     */
    private void handleInput2() {
        if (KeyState.isPressed(327712)) {
            // Confirm: swap the selected row into the unit's slot, taking off the old stat bonuses and applying the new ones
            if (this.formationRows != null) {
                // Flat bonuses layout: element 0 is the header and stat values start at element 1,
                // in buffTable order.
                if (this.baseY == 0) {
                    // The cursor can sit past the end when fewer than six rows exist; such lines
                    // are skipped.
                    if (this.cursorRow + this.cursorPage < this.formationRows.length) {
                        // A negative header means the slot is empty, so there is nothing to take
                        // off before the swap.
                        if (this.game.battle.bonuses[this.pendingIds[this.slot]][0] > -1) {
                            Battlefield bf = this.game.battle;
                            byte unit = this.pendingIds[this.slot];
                            byte[] buffs = this.buffTable[this.pendingIds[this.slot]];
                            for (int i2 = 0; i2 < buffs.length; i2++) {
                                // Example: unit 1 uses buffTable row {3, 0, 1, 6}, so elements 1
                                // to 4 are removed from defense, hp, mp and luck in turn.
                                switch (buffs[i2]) {
                                    case 0:
                                        bf.units[unit].hp[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].hp[1] -= bf.bonuses[unit][i2 + 1];
                                        // Lowers hpMin[0] to at most the reduced hp[0]. Adding a
                                        // bonus never raises it back, so the clamp happens only on
                                        // removal.
                                        bf.units[unit].hpMin[0] = bf.units[unit].hpMin[0] > bf.units[unit].hp[0] ? bf.units[unit].hp[0] : bf.units[unit].hpMin[0];
                                        break;
                                    case 1:
                                        bf.units[unit].mp[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].mp[1] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].mpMin[0] = bf.units[unit].mpMin[0] > bf.units[unit].mp[0] ? bf.units[unit].mp[0] : bf.units[unit].mpMin[0];
                                        break;
                                    case 2:
                                        bf.units[unit].attack[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].attack[1] -= bf.bonuses[unit][i2 + 1];
                                        // The snapshot is recopied after every change so it
                                        // matches the new value.
                                        bf.units[unit].attackSnapshot[0] = bf.units[unit].attack[0];
                                        break;
                                    case 3:
                                        bf.units[unit].defense[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].defense[1] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].defenseSnapshot[0] = bf.units[unit].defense[0];
                                        break;
                                    case 4:
                                        bf.units[unit].speed[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].speed[1] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].speedSnapshot[0] = bf.units[unit].speed[0];
                                        break;
                                    case 5:
                                        bf.units[unit].magic[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].magic[1] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].magicSnapshot[0] = bf.units[unit].magic[0];
                                        break;
                                    case 6:
                                        bf.units[unit].luck[0] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].luck[1] -= bf.bonuses[unit][i2 + 1];
                                        bf.units[unit].luckSnapshot[0] = bf.units[unit].luck[0];
                                        break;
                                }
                            }
                        }
                        // Swaps every element, header included. If the slot was empty, its -1
                        // header moves into the list row, which the check below uses.
                        for (int i3 = 0; i3 < this.game.battle.bonuses[this.pendingIds[this.slot]].length; i3++) {
                            short temp = this.game.battle.bonuses[this.pendingIds[this.slot]][i3];
                            this.game.battle.bonuses[this.pendingIds[this.slot]][i3] = this.formationRows[this.cursorRow + this.cursorPage][i3];
                            this.formationRows[this.cursorRow + this.cursorPage][i3] = temp;
                        }
                        Battlefield bf2 = this.game.battle;
                        byte unit2 = this.pendingIds[this.slot];
                        byte[] buffs2 = this.buffTable[this.pendingIds[this.slot]];
                        // The same switch in reverse adds the new slot contents. If the swapped-in
                        // row was empty, its -1 entries are added as stat values here.
                        for (int i4 = 0; i4 < buffs2.length; i4++) {
                            switch (buffs2[i4]) {
                                case 0:
                                    bf2.units[unit2].hp[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].hp[1] += bf2.bonuses[unit2][i4 + 1];
                                    break;
                                case 1:
                                    bf2.units[unit2].mp[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].mp[1] += bf2.bonuses[unit2][i4 + 1];
                                    break;
                                case 2:
                                    bf2.units[unit2].attack[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].attack[1] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].attackSnapshot[0] = bf2.units[unit2].attack[0];
                                    break;
                                case 3:
                                    bf2.units[unit2].defense[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].defense[1] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].defenseSnapshot[0] = bf2.units[unit2].defense[0];
                                    break;
                                case 4:
                                    bf2.units[unit2].speed[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].speed[1] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].speedSnapshot[0] = bf2.units[unit2].speed[0];
                                    break;
                                case 5:
                                    bf2.units[unit2].magic[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].magic[1] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].magicSnapshot[0] = bf2.units[unit2].magic[0];
                                    break;
                                case 6:
                                    bf2.units[unit2].luck[0] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].luck[1] += bf2.bonuses[unit2][i4 + 1];
                                    bf2.units[unit2].luckSnapshot[0] = bf2.units[unit2].luck[0];
                                    break;
                            }
                        }
                        // An emptied row means the list shrank by one
                        if (this.formationRows[this.cursorRow + this.cursorPage][0] == -1) {
                            this.counters2[1]--;
                            compactBonus();
                        }
                    }
                } else if (this.cursorRow + this.cursorPage < this.formationRows.length) {
                    // Per-level layout: elements 0 and 1 form the header and stats start at
                    // element 2, in orderIndex order.
                    if (this.game.battle.bonusesByLevel[this.pendingIds[this.slot]][this.baseY - 1][0] > -1) {
                        Battlefield bf3 = this.game.battle;
                        byte unit3 = this.pendingIds[this.slot];
                        byte[] buffs3 = this.orderIndex;
                        int bonusIndex = this.baseY - 1;
                        for (int i5 = 0; i5 < buffs3.length; i5++) {
                            switch (buffs3[i5]) {
                                case 0:
                                    // Example: with orderIndex, i5 = 1 reads element 3 and applies
                                    // it to hp.
                                    bf3.units[unit3].hp[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].hp[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].hpMin[0] = bf3.units[unit3].hpMin[0] > bf3.units[unit3].hp[0] ? bf3.units[unit3].hp[0] : bf3.units[unit3].hpMin[0];
                                    break;
                                case 1:
                                    bf3.units[unit3].mp[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].mp[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].mpMin[0] = bf3.units[unit3].mpMin[0] > bf3.units[unit3].mp[0] ? bf3.units[unit3].mp[0] : bf3.units[unit3].mpMin[0];
                                    break;
                                case 2:
                                    bf3.units[unit3].attack[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].attack[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].attackSnapshot[0] = bf3.units[unit3].attack[0];
                                    break;
                                case 3:
                                    bf3.units[unit3].defense[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].defense[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].defenseSnapshot[0] = bf3.units[unit3].defense[0];
                                    break;
                                case 4:
                                    bf3.units[unit3].speed[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].speed[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].speedSnapshot[0] = bf3.units[unit3].speed[0];
                                    break;
                                case 5:
                                    bf3.units[unit3].magic[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].magic[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].magicSnapshot[0] = bf3.units[unit3].magic[0];
                                    break;
                                case 6:
                                    bf3.units[unit3].luck[0] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].luck[1] -= bf3.bonusesByLevel[unit3][bonusIndex][i5 + 2];
                                    bf3.units[unit3].luckSnapshot[0] = bf3.units[unit3].luck[0];
                                    break;
                            }
                        }
                    }
                    // The swap length comes from the slot row, so each list row must be at least
                    // as long.
                    for (int i6 = 0; i6 < this.game.battle.bonusesByLevel[this.pendingIds[this.slot]][this.baseY - 1].length; i6++) {
                        short temp2 = this.game.battle.bonusesByLevel[this.pendingIds[this.slot]][this.baseY - 1][i6];
                        this.game.battle.bonusesByLevel[this.pendingIds[this.slot]][this.baseY - 1][i6] = this.formationRows[this.cursorRow + this.cursorPage][i6];
                        this.formationRows[this.cursorRow + this.cursorPage][i6] = temp2;
                    }
                    Battlefield bf4 = this.game.battle;
                    byte unit4 = this.pendingIds[this.slot];
                    byte[] buffs4 = this.orderIndex;
                    int bonusIndex2 = this.baseY - 1;
                    for (int i7 = 0; i7 < buffs4.length; i7++) {
                        switch (buffs4[i7]) {
                            case 0:
                                bf4.units[unit4].hp[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].hp[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                break;
                            case 1:
                                bf4.units[unit4].mp[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].mp[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                break;
                            case 2:
                                bf4.units[unit4].attack[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].attack[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].attackSnapshot[0] = bf4.units[unit4].attack[0];
                                break;
                            case 3:
                                bf4.units[unit4].defense[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].defense[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].defenseSnapshot[0] = bf4.units[unit4].defense[0];
                                break;
                            case 4:
                                bf4.units[unit4].speed[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].speed[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].speedSnapshot[0] = bf4.units[unit4].speed[0];
                                break;
                            case 5:
                                bf4.units[unit4].magic[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].magic[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].magicSnapshot[0] = bf4.units[unit4].magic[0];
                                break;
                            case 6:
                                bf4.units[unit4].luck[0] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].luck[1] += bf4.bonusesByLevel[unit4][bonusIndex2][i7 + 2];
                                bf4.units[unit4].luckSnapshot[0] = bf4.units[unit4].luck[0];
                                break;
                        }
                    }
                    // Mirrors the bonuses branch, but tracks the per-level list count in
                    // counters2[2] and compacts that list instead.
                    if (this.formationRows[this.cursorRow + this.cursorPage][0] == -1) {
                        this.counters2[2]--;
                        compactEquip();
                    }
                }
            }
            // Confirm always ends the phase, even when no swap happened.
            this.phase = 2;
        } else if (KeyState.isPressed(16400)) {
            // Move up; scroll the page at the top and wrap to the last page
            this.cursorRow--;
            if (this.cursorRow < 0) {
                this.cursorRow = 0;
                this.cursorPage--;
                // Pages run from 0 to max - 6, and max is never below 6. With fewer than six rows
                // the page stays 0.
                byte max = 6;
                if (this.formationRows != null) {
                    max = (byte) (this.formationRows.length < 6 ? 6 : this.formationRows.length);
                }
                if (this.cursorPage < 0) {
                    this.cursorRow = 5;
                    this.cursorPage = (byte) (max - 6);
                }
            }
        } else if (KeyState.isPressed(32832)) {
            // Move down; scroll the page at the bottom and wrap to the first page
            this.cursorRow++;
            if (this.cursorRow > 5) {
                this.cursorRow = 5;
                this.cursorPage++;
                byte max2 = 6;
                if (this.formationRows != null) {
                    max2 = (byte) (this.formationRows.length < 6 ? 6 : this.formationRows.length);
                }
                if (this.cursorPage > max2 - 6) {
                    this.cursorRow = 0;
                    this.cursorPage = 0;
                }
            }
        } else if (KeyState.isPressed(4100)) {
        } else if (KeyState.isPressed(8448)) {
        } else if (KeyState.isPressed(131072)) {
            this.phase = 2;
        }
    }

    /**
     * Draws the item name centred, then one line per stat starting at y 110 with 22 pixels between
     * lines. Each line shows the label, the value and a signed difference.
     */
    private void drawStatsPanel(short[] stats, short[] compare, int i, int i2, int i3, int i4, int i5) {
        byte id1;
        byte id2;
        byte type = 0;
        int i6 = 0;
        int i7 = 0;
        if (stats != null) {
            // The high byte of element 0 is the item id and the low byte selects the name colour
            // as colors[id2 + 3].
            id1 = (byte) (stats[0] >> 8);
            id2 = (byte) stats[0];
            // Item id ranges select which stat layout is shown
            if (id1 < 11 || id1 > 15) {
                if (id1 < 16 || id1 > 20) {
                    if (id1 < 21 || id1 > 25) {
                        // Example: stats[0] = 0x1302 gives id1 19 and type 1, so the labels come
                        // from buffTable[1]. Ids outside 11 to 30 keep type 0.
                        if (id1 >= 26 && id1 <= 30) {
                            type = 3;
                        }
                    } else {
                        type = 2;
                    }
                } else {
                    type = 1;
                }
            } else {
                type = 0;
            }
            this.game.drawColoredString(this.itemNames[id1][0], 120, 80, 17, this.game.colors[id2 + 3]);
            for (int i8 = 0; i8 < this.buffTable[type].length; i8++) {
                String name = new StringBuffer().append(this.statNames[this.buffTable[type][i8]]).append(":").toString();
                this.game.drawColoredString(name, 50, 110 + (i8 * 22), 20, 0);
                // Each value starts 10 pixels after its label, and the difference starts 10 pixels
                // after the value.
                int i9 = 50 + (GameContext.measureText(name) + 10);
                if (compare == null) {
                    // With no comparison the difference is the value itself, so a value of 12 is
                    // drawn as "12 (+12)" in colors[4].
                    i6 = stats[i8 + 1];
                    i7 = i6 != 0 ? this.game.colors[4] : this.game.colors[0];
                } else {
                    // Example: 15 against 20 gives -5, drawn as "15 (-5)" in colors[2]. Equal
                    // values use colors[0] and get no bracket.
                    i6 = stats[i8 + 1] - compare[i8 + 1];
                    if (i6 < 0) {
                        i7 = this.game.colors[2];
                    } else if (i6 > 0) {
                        i7 = this.game.colors[4];
                    } else {
                        i7 = this.game.colors[0];
                    }
                }
                String strt2 = new StringBuffer().append("").append(stats[i8 + 1]).toString();
                this.game.graphics.setColor(i7);
                this.game.graphics.drawString(strt2, i9, 110 + (i8 * 22), 20);
                int i10 = i9 + (GameContext.measureText(strt2) + 10);
                if (i6 < 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(").append(i6).append(")").toString(), i10, 110 + (i8 * 22), 20);
                } else if (i6 > 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(+").append(i6).append(")").toString(), i10, 110 + (i8 * 22), 20);
                }
            }
        }
    }

    /**
     * Same drawing as drawStatsPanel but for the per-level layout, with stats from element 2 in
     * orderIndex order.
     */
    private void drawSkillPanel(short[] stats, short[] compare, int i, int i2, int i3, int i4, int i5) {
        int i6 = 0;
        byte id1 = 0;
        byte id2 = 0;
        byte id3 = 0;
        int i7 = 0;
        if (stats != null) {
            id1 = (byte) (stats[0] >> 8);
            id2 = (byte) stats[0];
            // Element 1 holds a second id pair that chooses a prefix from skillNames.
            id3 = (byte) (stats[1] >> 8);
            byte id4 = (byte) stats[1];
            String name = this.itemNames[id1][0];
            // The prefix is used only when the low byte of element 0 is positive. id4 is 1-based,
            // so it must be at least 1 in that case.
            if (id2 > 0) {
                name = new StringBuffer().append(this.skillNames[id3][id4 - 1]).append(name).toString();
            }
            this.game.drawColoredString(name, 120, 80, 17, this.game.colors[id2 + 3]);
            for (int i8 = 0; i8 < this.orderIndex.length; i8++) {
                String name2 = new StringBuffer().append(this.statNames[this.orderIndex[i8]]).append(":").toString();
                this.game.drawColoredString(name2, 50, 110 + (i8 * 22), 20, 0);
                int i9 = 50 + (GameContext.measureText(name2) + 10);
                if (compare == null) {
                    i6 = stats[i8 + 2];
                    i7 = i6 != 0 ? this.game.colors[4] : this.game.colors[0];
                } else {
                    i6 = stats[i8 + 2] - compare[i8 + 2];
                    if (i6 < 0) {
                        i7 = this.game.colors[2];
                    } else if (i6 > 0) {
                        i7 = this.game.colors[4];
                    } else {
                        i7 = this.game.colors[0];
                    }
                }
                String strt2 = new StringBuffer().append("").append(stats[i8 + 2]).toString();
                this.game.graphics.setColor(i7);
                this.game.graphics.drawString(strt2, i9, 110 + (i8 * 22), 20);
                int i10 = i9 + (GameContext.measureText(strt2) + 10);
                if (i6 < 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(").append(i6).append(")").toString(), i10, 110 + (i8 * 22), 20);
                } else if (i6 > 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(+").append(i6).append(")").toString(), i10, 110 + (i8 * 22), 20);
                }
            }
        }
    }

    /**
     * Draws one label and value at x 61 and row y i. The difference i2 - i3 is appended only when
     * it is positive: 30 against 25 shows "(+5)", and a loss shows nothing.
     */
    private void drawStatRow(int i, String name, int i2, int i3) {
        String name2 = new StringBuffer().append(name).append(":").toString();
        this.game.drawColoredString(name2, 61, i, 20, 0);
        int i5 = 61 + (GameContext.measureText(name2) + 10);
        String strt2 = new StringBuffer().append("").append(i2).toString();
        this.game.drawColoredString(strt2, i5, i, 20, 0);
        int i6 = i5 + (GameContext.measureText(strt2) + 10);
        int diff = i2 - i3;
        if (diff > 0) {
            this.game.drawColoredString(new StringBuffer().append("(+").append(diff).append(")").toString(), i6, i, 20, this.game.colors[4]);
        }
    }

    /**
     * Runs at most once per confirmation. The flag is cleared first, so repeated calls do nothing
     * until confirmed is set again. It then resets the effects and plays effect 0 with i.
     */
    private void closeDialog(int i) {
        if (this.confirmed) {
            this.confirmed = false;
            this.game.effects.reset();
            this.game.effects.play(0, i);
        }
    }

    /**
     * Any nonzero bonusState counts as pending.
     */
    private boolean hasPendingAction() {
        return this.bonusState != 0;
    }
}
