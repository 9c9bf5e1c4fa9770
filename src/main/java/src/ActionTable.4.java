/*
 * Drives a set of menu screens built around battle units. renderScreen switches on phase to draw a
 * sprite list, paged text lists, a four-tab unit screen, confirmation prompts, a reward list and
 * an equipment picker, and always ends with render(). buildVisibleList turns the source chosen by
 * flagL into bonusValues and rankLabels plus a paging window, and drawSelectedInfo fills
 * detailPanel for the row at activeSlot + optionIndex. loadAttributes and drawAttributeInfo do the
 * same for a unit's unlocked attributes. Item entries are shorts with an item index in the high
 * byte and a tier in the low byte, which the text builders decode.
 */
package src;

import javax.microedition.lcdui.Image;

public final class ActionTable {
    private static final byte PHASE_INTRO = 0;
    private static final byte PHASE_UNIT_LIST = 1;
    private static final byte PHASE_STAGE_MAP = 2;
    private static final byte PHASE_MAIN = 3;
    private static final byte PHASE_PAUSE = 4;
    private static final byte PHASE_LOAD = 5;
    private static final byte PHASE_LOAD_UNDO = 6;
    private static final byte PHASE_SELECT_SUB_TAB = 7;
    private static final byte PHASE_SHOP = 8;
    private static final byte PHASE_FTP = 9;
    private static final byte PHASE_SLEEP = 10;
    private static final byte PHASE_RELEASE_ALL = 11;
    private static final byte PHASE_COORDINATION = 12;
    private static final byte PHASE_REMOTE = 13;
    private static final byte PHASE_MANAGE_UNIT = 14;
    GameContext game;
    private short[] baseValues;
    private short[][] baseStats;
    private short[][] armorSlots;
    byte[] counters2;
    /**
     * Gold shown in the header by drawHeader; it starts at 500.
     */
    private int gold = 500;
    byte bonusSlotCount = 24;
    byte startIndex = 1;
    private byte[] levelThresholds = {20, 30, 40, 50};
    private String[] categoryNames = {"Qu\u00e2n s\u1ef1", "Tr\u1ee5", "C\u01a1 th\u1ec3", "Ch\u00e2n", "Ch\u00e2n"};
    /**
     * Five rows of eight consecutive ids, so row r holds ids 8*r through 8*r+7.
     */
    byte[][] categoryIds = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * Thirty-two costs that rise in groups of four, from 400 for the first four entries up to 1400
     * for the last four.
     */
    private short[] cellCosts = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900,
            900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    private byte[] cooldowns = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private byte[] categoryIds2 = {1, 6, 7, 10};
    private byte[] itemIds = {1, 69, 70, 71, 72};
    private byte[] armorIds = {1, 6, 75, 76, 77, 78, 79};
    private byte[] iconIds = {80, 18, 81, 12};
    private byte[] menuIds = {82, 83};
    /**
     * Indexed by item index: column 0 is the display name and column 1 the description, which
     * showStatInfo and the text builders join with a full-width colon.
     */
    String[][] itemNames;
    private String[] statNames = {"Cu\u1ed9c s\u1ed1ng", "Mana", "Trong cu\u1ed9c t\u1ea5n c\u00f4ng",
            "Ph\u01b0\u01a1ng ph\u00e1p t\u1ea5n c\u00f4ng", "Crit", "Qu\u1ed1c ph\u00f2ng", "Tra\u0301nh"};
    /**
     * One row of stat indexes into statNames per item group; buildItemText picks the row as (item
     * index - 11) / 5 and pairs its columns with array[1..4].
     */
    private byte[][] buffTable = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Order in which buildItemSummaryText reads statNames for the seven stat values at
     * array[2..8]; statNames[5] comes first.
     */
    private byte[] orderIndex = {5, 0, 1, 2, 3, 4, 6};
    short[][][] attributeTables;
    private TextPanel detailPanel;
    boolean dirty;
    /**
     * Indexed by a bonusValues entry when flagL is 0: column 0 is the list label and column 1 the
     * detail text.
     */
    private String[][] descriptions;
    /**
     * Indexed by a bonusValues entry when flagL is 1, with the same label and detail columns as
     * descriptions.
     */
    private String[][] hints;
    byte bonusState = 0;
    private byte[] availableFlags;
    private byte[] extraB;
    /**
     * Per-entry rows read by drawSelectedInfo: column 4 picks the suffix kind, column 5 the name
     * index and column 6 the target shown after extraB.
     */
    byte[][] npcRows1;
    private byte phase;
    private byte mpBase;
    private byte panelY;
    private byte agiBase;
    private byte frameCounter;
    private String[] rankLabels;
    private byte[] bonusValues;
    private byte pageSize;
    private byte activeSlot;
    private byte optionIndex;
    byte flagL;
    byte tabCursor;
    byte flagN;
    private byte baseX;
    private byte baseY;
    private byte equipCursor;
    private byte attributeCursor;
    private byte attributeScroll;
    private byte attributeCount;
    private byte unitCursor;
    private byte[] attributeIndexes;
    private String[] attributeLabels;
    boolean confirming;
    private short baseX2;
    private String message;
    private byte cellH;
    private byte cursorState;
    private byte[] pendingIds;
    private byte defaultQty = 1;
    private byte bonusA;
    private byte bonusB;
    private byte actionState2;
    private byte bonusD;
    private byte bonusE;
    int[] counters = {0, 0};
    String[][] attributeNames2;
    /**
     * One row per unit id, listing the attribute ids in that unit's slots; loadAttributes keeps
     * only the slot positions reported as unlocked.
     */
    final byte[][] attributeSlots = {{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
    short[][] iconPositions;
    private Image[] icons;
    private short[][] formationRows;
    private byte cursorRow;
    private byte cursorPage;
    private boolean active;
    private byte hitCount;
    private String[] comboNames;
    byte[][][] attributeNames;
    /**
     * Every case reads fields that other methods must already have set, such as pendingIds,
     * rankLabels and formationRows, and the method ends with render() whichever phase is drawn.
     */
    public final void renderScreen() {
        // Lấy trạng thái hiện tại và vẽ dữ liệu tương ứng
        switch (this.phase) {
            case PHASE_INTRO:
            {
                // The arrow and header are drawn first; when mpBase is 0 the phase is advanced at
                // once and the body for this phase is not drawn.
                this.game.drawDirectionArrow(this.mpBase, this.panelY, 21, 13);
                drawHeader();
                if (this.mpBase == 0) {
                    advancePhase();
                    break;
                }
                this.game.drawFrame(4, 21, 64);
                // Seven rows spaced 25 pixels apart from y = 80. armorIds also has seven entries,
                // so i + frameCounter stays in range only while frameCounter is 0.
                for (int i = 0; i < 7; i++) {
                    if (i == this.agiBase) {
                        // The highlight frame sits 3 pixels above the row picked by agiBase.
                        this.game.drawFrame(5, 120, 80 + i * 25 - 3);
                    }
                    this.game.drawUiSprite(this.armorIds[i + this.frameCounter], 120, 80 + i * 25, 17, 0);
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            }
            case PHASE_UNIT_LIST:
            {
                this.game.drawDirectionArrow(this.mpBase, this.panelY, 21, 13);
                drawHeader();
                if (this.mpBase == 0) {
                    advancePhase();
                    break;
                }
                for (int i = 0; i < this.menuIds.length; i++) {
                    // Tabs sit 41 pixels apart from x = 38; sprite 73 marks the selected tab and
                    // 74 the others, with the tab icon drawn 20 pixels further right.
                    this.game.drawUiSprite(this.flagL == i ? 73 : 74, 38 + i * 41, 50, 20, 0);
                    this.game.drawUiSprite(this.menuIds[i], 38 + i * 41 + 20, 61, 3, 0);
                }
                this.game.drawFrame(4, 21, 147);
                // rankLabels is null until buildVisibleList finds entries, so a list with no
                // entries draws only the frame and arrows.
                if (this.rankLabels != null) {
                    for (int i = 0; i < this.pageSize; i++) {
                        // Only pageSize rows are drawn, starting at the scroll offset optionIndex;
                        // the row equal to activeSlot is drawn in red (0xFF0000) and the rest in
                        // black.
                        this.game.drawColoredString(this.rankLabels[i + this.optionIndex], 120, 78 + i * 22, 17, i == this.activeSlot ? 16711680 : 0);
                    }
                    this.detailPanel.draw();
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            }
            case PHASE_STAGE_MAP:
            {
                this.game.drawDirectionArrow(this.mpBase, this.panelY, 21, 13);
                drawHeader();
                if (this.mpBase == 0) {
                    advancePhase();
                    break;
                }
                for (int i = 0; i < this.iconIds.length; i++) {
                    this.game.drawUiSprite(this.tabCursor == i ? 73 : 74, 38 + i * 41, 50, 20, 0);
                    this.game.drawUiSprite(this.iconIds[i], 38 + i * 41 + 20, 61, 3, 0);
                }
                // Breaking the labelled outer switch skips detailPanel.draw(), while a plain break
                // inside the tabCursor switch falls through to it. Tab 1 therefore draws the panel
                // only while active is set, tab 3 only when attributeLabels is non-null, and tabs
                // 0 and 2 never draw it.
                detail:
                switch (this.flagN) {
                    // A flagN of 0 shows the key prompt instead of tab contents; values other than
                    // 0 and 1 draw no tab body.
                    case 0:
                        this.game.drawColoredString("Button để chọn nhãn 4,6", 120, 100, 17, 16711680);
                        this.game.drawColoredString("Phím 5 để nhập", 120, 122, 17, 16711680);
                        break;
                    case 1:
                        switch (this.tabCursor) {
                            case 0:
                                this.game.drawFrame(10, 21, 13);
                                // Tab 0 shows the stat sheet of the unit whose id is
                                // pendingIds[baseX]: a portrait, two bars and seven numbers, all
                                // read from game.battle.
                                drawUnitPortrait(0, this.pendingIds[this.baseX], 57, 73);
                                drawUnitIcon(this.pendingIds[this.baseX], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawStatBar(16748932, 141, 93, this.game.battle.units[this.pendingIds[this.baseX]].hp[0], this.game.battle.units[this.pendingIds[this.baseX]].popups[0]);
                                this.game.battle.drawStatBar(7320815, 141, 104, this.game.battle.units[this.pendingIds[this.baseX]].mp[0], this.game.battle.units[this.pendingIds[this.baseX]].maxMp[0]);
                                drawStatValue(2, this.game.battle.levelBonuses[this.pendingIds[this.baseX]], 93, 138, 36);
                                drawStatPair(2, this.game.battle.levelValues[this.pendingIds[this.baseX]], this.game.battle.levelCaps[this.pendingIds[this.baseX]], 93, 165, 36);
                                drawStatValue(2, this.game.battle.units[this.pendingIds[this.baseX]].attack[0], 93, 192, 36);
                                drawStatValue(2, this.game.battle.units[this.pendingIds[this.baseX]].defense[0], 93, 219, 36);
                                drawStatValue(2, this.game.battle.units[this.pendingIds[this.baseX]].evadeChance[0], 93, 246, 36);
                                drawStatValue(2, this.game.battle.units[this.pendingIds[this.baseX]].cooldowns[0], 161, 219, 36);
                                drawStatValue(2, this.game.battle.units[this.pendingIds[this.baseX]].rage[0], 161, 246, 36);
                                break detail;
                            case 1:
                                this.game.drawFrame(11, 21, 13);
                                drawUnitPortrait(0, this.pendingIds[this.unitCursor], 57, 73);
                                drawUnitIcon(this.pendingIds[this.unitCursor], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawStatBar(16748932, 141, 93, this.game.battle.units[this.pendingIds[this.unitCursor]].hp[0], this.game.battle.units[this.pendingIds[this.unitCursor]].popups[0]);
                                this.game.battle.drawStatBar(7320815, 141, 104, this.game.battle.units[this.pendingIds[this.unitCursor]].mp[0], this.game.battle.units[this.pendingIds[this.unitCursor]].maxMp[0]);
                                // Five equipment rows 28 pixels apart from y = 120. Row 0 reads
                                // attrEntries and rows 1 to 4 read skillEntries; the row equal to
                                // baseY gets sprite 13 and the others sprite 14.
                                for (int i = 0; i < 5; i++) {
                                    if (i == this.baseY) {
                                        this.game.drawUiSprite(13, 61, 120 + i * 28, 20, 0);
                                    } else {
                                        this.game.drawUiSprite(14, 61, 120 + i * 28, 20, 0);
                                    }
                                    byte b = this.pendingIds[this.unitCursor];
                                    int n = 120 + i * 28;
                                    int n3 = i;
                                    // Byte cao là chỉ số vật phẩm, byte thấp là cấp màu
                                    if (n3 == 0) {
                                        // A first short of -1 or lower marks an empty slot, which
                                        // shows the slot's category name instead of an item.
                                        if (this.game.battle.attrEntries[b][0] > -1) {
                                            final byte b2 = (byte)(this.game.battle.attrEntries[b][0] >> 8);
                                            final byte b3 = (byte)this.game.battle.attrEntries[b][0];
                                            this.drawIconAt((int) b2, 61, n);
                                            // The low byte is a tier, and its color is game.colors
                                            // at tier + 3.
                                            this.game.drawColoredString(this.itemNames[b2][0], 96, n, 20, this.game.colors[b3 + 3]);
                                        } else {
                                            this.game.drawColoredString(this.categoryNames[n3], 73, n + 1, 17, 0);
                                        }
                                    } else if (this.game.battle.skillEntries[b][--n3][0] > -1) {
                                        final byte b2 = (byte)(this.game.battle.skillEntries[b][n3][0] >> 8);
                                        final byte b3 = (byte)this.game.battle.skillEntries[b][n3][0];
                                        // The second short packs a row and a 1-based column into
                                        // skillNames; the prefix is added only when the tier byte
                                        // is above 0.
                                        final byte b4 = (byte)(this.game.battle.skillEntries[b][n3][1] >> 8);
                                        final byte b5 = (byte)this.game.battle.skillEntries[b][n3][1];
                                        String s = "";
                                        if (b3 > 0) {
                                            s = new StringBuffer().append(s).append(this.skillNames[b4][b5 - 1]).toString();
                                        }
                                        final String string = new StringBuffer().append(s).append(this.itemNames[b2][0]).toString();
                                        this.drawIconOverlay(b2, 61, n);
                                        this.game.drawColoredString(string, 96, n, 20, this.game.colors[b3 + 3]);
                                    } else {
                                        this.game.drawColoredString(this.categoryNames[n3 + 1], 73, n + 1, 17, 0);
                                    }
                                }
                                this.game.drawColoredString("0 chi tiết", 120, 282, 33, 16711680);
                                if (this.active) {
                                    this.game.drawFrame(6, 40, 138);
                                    break;
                                }
                                break detail;
                            case 2:
                                // Portraits start at index 1 of pendingIds and are spaced 52
                                // pixels apart. The one at defaultQty is drawn in style 1, and a
                                // marker sprite is drawn beside row bonusA when bonusA is
                                // positive.
                                for (int i = 1; i < this.pendingIds.length; i++) {
                                    drawUnitPortrait(i == this.defaultQty ? 1 : 0, this.pendingIds[i], 56, 41 + i * 52);
                                }
                                if (this.bonusA > 0) {
                                    this.game.drawUiSprite(87, 151, 41 + this.bonusA * 52 + 12, 20, 0);
                                }
                                break detail;
                            case 3:
                                this.game.drawFrame(11, 21, 13);
                                drawUnitPortrait(0, this.pendingIds[this.equipCursor], 57, 73);
                                drawUnitIcon(this.pendingIds[this.equipCursor], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawStatBar(16748932, 141, 93, this.game.battle.units[this.pendingIds[this.equipCursor]].hp[0], this.game.battle.units[this.pendingIds[this.equipCursor]].popups[0]);
                                this.game.battle.drawStatBar(7320815, 141, 104, this.game.battle.units[this.pendingIds[this.equipCursor]].mp[0], this.game.battle.units[this.pendingIds[this.equipCursor]].maxMp[0]);
                                this.game.drawFrame(4, 21, 213);
                                if (this.attributeLabels != null) {
                                    // attributeCount rows from the scroll offset attributeScroll;
                                    // the arrows appear only when rows lie above or below the
                                    // visible window.
                                    for (int i = 0; i < this.attributeCount; i++) {
                                        this.game.drawColoredString(this.attributeLabels[i + this.attributeScroll], 120, 126 + i * 22, 17, i == this.attributeCursor ? 16711680 : 0);
                                    }
                                    if (this.attributeScroll > 0) {
                                        this.game.drawDirectionArrow(0, 60, 140, 3);
                                    }
                                    if (this.attributeIndexes != null && this.attributeScroll < this.attributeIndexes.length - this.attributeCount) {
                                        this.game.drawDirectionArrow(1, 60, 190, 3);
                                    }
                                    break;
                                }
                                break detail;
                            default:
                                break detail;
                        }
                        this.detailPanel.draw();
                        break;
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            }
            case PHASE_MAIN:
                drawMainScreen();
                break;
            case PHASE_PAUSE:
                drawPauseMenu();
                break;
            case PHASE_LOAD:
                // bonusB steps through the three states of this prompt: the OK question with menu
                // options, the in-progress text, then the finished text over the animated frame.
                switch (this.bonusB) {
                    case 0:
                        this.game.drawMenuOptions();
                        this.game.drawColoredString("OK để lưu nó?", 120, 120, 17, 0);
                        break;
                    case 1:
                        this.game.drawFrame(6, 40, 100);
                        this.game.drawColoredString("Lưu ... ...", 120, 120, 17, 0);
                        break;
                    case 2:
                        this.game.drawFrame(6, 40, 100);
                        drawAnimatedFrame(120, 200);
                        this.game.drawColoredString("Lưu", 120, 120, 17, 0);
                        break;
                }
                break;
            case PHASE_LOAD_UNDO:
                // bonusD selects what is shown: 0 is the 500-gold question with menu options, 1
                // the success text and 2 the not-enough-gold text.
                switch (this.bonusD) {
                    case 0:
                        this.game.drawMenuOptions();
                        this.game.drawColoredString("Có 500 vàng,", 120, 110, 17, 0);
                        this.game.drawColoredString("Có hoặc không để khôi phục lại?", 120, 132, 17, 0);
                        break;
                    case 1:
                        this.game.drawFrame(6, 40, 100);
                        drawAnimatedFrame(120, 200);
                        this.game.drawColoredString("Đã được khôi phục", 120, 120, 17, 0);
                        break;
                    case 2:
                        this.game.drawFrame(6, 40, 100);
                        drawAnimatedFrame(120, 200);
                        this.game.drawColoredString("thiếu vàng, không thể được hoàn tác.", 120, 120, 17, 0);
                        break;
                }
                break;
            case PHASE_SELECT_SUB_TAB:
                this.drawUpgradeMenu();
                break;
            case PHASE_SHOP:
                this.drawShop();
                break;
            case PHASE_FTP:
                this.game.drawDirectionArrow(this.mpBase, this.panelY, 21, 13);
                drawHeader();
                if (this.mpBase == 0) {
                    advancePhase();
                    break;
                }
                this.game.drawFrame(4, 21, 64);
                this.game.drawColoredString("Công tác khen thưởng", 120, 75, 17, 0);
                this.game.drawLines(this.comboNames, 120, 97, 17, 0, this.comboNames.length);
                // While confirming is set, the question built from message is drawn over the
                // reward list.
                if (this.confirming) {
                    this.game.drawMenuOptions();
                    this.game.drawColoredString(this.message, 120, 110, 17, 0);
                    this.game.drawColoredString("Bây giờ làm sạch nó?", 120, 132, 17, 0);
                }
                this.game.drawLeftArrow();
                break;
            case PHASE_SLEEP:
                this.drawTabs();
                break;
            case PHASE_RELEASE_ALL:
                this.drawSubMenu();
                break;
            case PHASE_COORDINATION:
                this.drawConfirmDialog();
                break;
            case PHASE_REMOTE:
                this.drawChallengeScreen();
                break;
            case PHASE_MANAGE_UNIT:
                this.game.clearFrame();
                this.game.drawLeftButton(2, 316);
                this.game.drawRightButton(238, 316);
                this.game.drawUiSprite(18, 120, 4, 17, 0);
                this.game.fillRect(7047511, 0, 60, 240, 1);
                this.game.fillRect(12905611, 0, 61, 240, 2);
                this.drawHeader2();
                this.game.drawUiSprite(13, 32 + this.cursorRow * 30, 32, 20, 0);
                this.drawPageItems();
                short[] array = null;
                short[] array2 = null;
                // The highlighted candidate row is cursorRow + cursorPage in formationRows; it
                // stays null when the list is missing or the index is past its end.
                if (this.formationRows != null && this.cursorRow + this.cursorPage < this.formationRows.length) {
                    array = this.formationRows[this.cursorRow + this.cursorPage];
                }
                // The unit's current entry for slot baseY is read the same way as in tab 1: slot 0
                // from attrEntries, slots 1 to 4 from skillEntries[baseY - 1], and null when its
                // first short is -1 or lower.
                if (this.baseY == 0) {
                    if (this.game.battle.attrEntries[this.pendingIds[this.unitCursor]][0] > -1) {
                        array2 = this.game.battle.attrEntries[this.pendingIds[this.unitCursor]];
                    }
                } else if (this.game.battle.skillEntries[this.pendingIds[this.unitCursor]][this.baseY - 1][0] > -1) {
                    array2 = this.game.battle.skillEntries[this.pendingIds[this.unitCursor]][this.baseY - 1];
                }
                // Both the candidate and the current entry are passed on, and either may be null;
                // slot 0 uses the stats layout and the other slots use the skill layout.
                if (this.baseY == 0) {
                    this.drawStatsPanel(array, array2, 0, 50, 80, 120, 17);
                    break;
                }
                this.drawSkillPanel(array, array2, 0, 50, 80, 120, 17);
                break;
        }
        this.render();
    }
    /**
     * Must run before the list page is drawn or drawSelectedInfo is called, since both read the
     * arrays built here. When flagL is neither 0 nor 1, or nothing qualifies, both arrays stay
     * null and the paging fields keep their old values.
     */
    public final void buildVisibleList() {
        this.rankLabels = null;
        this.bonusValues = null;
        switch (this.flagL) {
            case 0:
                // A negative bonusState means there is nothing to list; otherwise the list has
                // exactly that one entry.
                if (this.bonusState > -1) {
                    this.bonusValues = new byte[1];
                    this.bonusValues[0] = this.bonusState;
                    this.rankLabels = new String[this.bonusValues.length];
                    for (int i = 0; i < this.bonusValues.length; i++) {
                        this.rankLabels[i] = this.descriptions[this.bonusValues[i]][0];
                    }
                    break;
                }
                break;
            case 1:
                // Two passes over availableFlags: the first counts non-negative entries so the
                // array can be sized exactly, and the second copies them in order. For example
                // {-1, 4, -1, 7} gives bonusValues {4, 7}.
                int n = 0;
                for (int i = 0; i < this.availableFlags.length; i++) {
                    if (this.availableFlags[i] > -1) {
                        n++;
                    }
                }
                if (n > 0) {
                    this.bonusValues = new byte[n];
                    int n2 = 0;
                    for (int j = 0; j < this.availableFlags.length; j++) {
                        if (this.availableFlags[j] > -1) {
                            this.bonusValues[n2++] = this.availableFlags[j];
                        }
                    }
                    this.rankLabels = new String[this.bonusValues.length];
                    for (int k = 0; k < this.bonusValues.length; k++) {
                        this.rankLabels[k] = this.hints[this.bonusValues[k]][0];
                    }
                    break;
                }
                break;
        }
        if (this.rankLabels != null) {
            // The visible window holds at most three rows, so a two-entry list gets pageSize 2.
            // Selection and scroll restart at the top.
            this.pageSize = 3;
            this.pageSize = (byte) ((this.pageSize > this.rankLabels.length) ? this.rankLabels.length : this.pageSize);
            this.activeSlot = 0;
            this.optionIndex = 0;
        }
    }
    /**
     * Fills detailPanel for the entry at activeSlot + optionIndex, that is the visible row plus
     * the scroll offset.
     */
    public final void drawSelectedInfo() {
        // Lines are cleared first so that, when bonusValues is null, no earlier text remains in
        // the panel.
        this.detailPanel.lines = null;
        if (this.bonusValues != null) {
            final int n = this.activeSlot + this.optionIndex;
            String s = "";
            switch (this.flagL) {
                case 0:
                    s = this.descriptions[this.bonusValues[n]][0 + 1];
                    break;
                case 1:
                    s = this.hints[this.bonusValues[n]][1];
                    // Column 4 of the entry's npcRows1 row chooses the suffix: 1 appends a name
                    // from game.battle.names and 2 an item name, each followed by extraB over
                    // column 6. With extraB 3 and column 6 equal to 10, the text ends in "3/10".
                    // Other values leave the hint text alone.
                    switch (this.npcRows1[this.bonusValues[n]][4]) {
                        case 1:
                            s = new StringBuffer().append(s).append("|").append(this.game.battle.names[this.npcRows1[this.bonusValues[n]][5]]).append("：").append(this.extraB[this.bonusValues[n]]).append("/").append(this.npcRows1[this.bonusValues[n]][6]).toString();
                            break;
                        case 2:
                            s = new StringBuffer().append(s).append("|").append(this.itemNames[this.npcRows1[this.bonusValues[n]][5]][0]).append("：").append(this.extraB[this.bonusValues[n]]).append("/").append(this.npcRows1[this.bonusValues[n]][6]).toString();
                            break;
                    }
                    break;
            }
            this.detailPanel.init(s, 42, 150, 42, 170, 156, 110, -2, 1, 20);
        }
    }
    private void drawHeader() {
        this.game.drawFrame(2, 240, 0);
        this.drawStatValue(2, this.gold, 180, 16, 36);
    }
    /**
     * The argument is an index into pendingIds, not a unit id. The two passes over the unit's slot
     * row count unlocked positions and then copy their attribute ids, so a unit whose row is {4,
     * 5, 6, 7, 8} with positions 0 and 2 unlocked gets {4, 6}. When no slot is unlocked both
     * arrays stay null and detailPanel is left untouched.
     */
    private void loadAttributes(final byte b) {
        this.attributeIndexes = null;
        this.attributeLabels = null;
        byte b2 = 0;
        for (byte b3 = 0; b3 < this.attributeSlots[this.pendingIds[b]].length; ++b3) {
            if (this.game.battle.isUnlocked(this.pendingIds[b], b3)) {
                ++b2;
            }
        }
        if (b2 > 0) {
            this.attributeIndexes = new byte[b2];
            byte b4 = 0;
            for (byte b5 = 0; b5 < this.attributeSlots[this.pendingIds[b]].length; ++b5) {
                if (this.game.battle.isUnlocked(this.pendingIds[b], b5)) {
                    this.attributeIndexes[b4++] = this.attributeSlots[this.pendingIds[b]][b5];
                }
            }
            this.attributeLabels = new String[this.attributeIndexes.length];
            for (int i = 0; i < this.attributeLabels.length; ++i) {
                this.attributeLabels[i] = this.attributeNames2[this.attributeIndexes[i]][0];
            }
            // At most four rows are visible; the cursor and scroll restart at the top before the
            // first description is shown.
            this.attributeCount = 4;
            this.attributeCount = (byte) ((this.attributeCount > this.attributeLabels.length) ? this.attributeLabels.length : this.attributeCount);
            this.attributeCursor = 0;
            this.attributeScroll = 0;
            this.drawAttributeInfo();
        }
    }
    private void drawAttributeInfo() {
        this.detailPanel.lines = null;
        if (this.attributeIndexes != null) {
            final int n = this.attributeCursor + this.attributeScroll;
            // Column 1 of attributeNames2 holds the description for the attribute at cursor plus
            // scroll.
            this.detailPanel.init(this.attributeNames2[this.attributeIndexes[n]][1], 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * An argument of -1 or lower leaves the panel empty; otherwise the panel shows the item name
     * and description joined by a colon.
     */
    private void showStatInfo(final byte b) {
        this.detailPanel.lines = null;
        if (b > -1) {
            this.detailPanel.init(new StringBuffer().append(this.itemNames[b][0]).append("：").append(this.itemNames[b][1]).toString(), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * An entry whose first short is -1 or lower is treated as empty and clears the panel.
     */
    private void showItemInfo(final short[] array) {
        this.detailPanel.lines = null;
        if (array[0] > -1) {
            this.detailPanel.init(this.buildItemText(array), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * The item index is read from the high byte and the tier from the low byte. The group row is
     * (index - 11) / 5, so index 16 gives row 1, {3, 0, 1, 6}. Each stat name from that row is
     * then followed by array[1] to array[4] in order.
     */
    private String buildItemText(final short[] array) {
        final byte b = (byte)(array[0] >> 8);
        final byte b2 = (byte)array[0];
        final byte b3 = (byte)((b - 11) / 5);
        String string = new StringBuffer().append(this.formatItemTitle(b, b2)).append("：").append(this.itemNames[b][1]).toString();
        for (int i = 0; i < this.buffTable[b3].length; ++i) {
            string = new StringBuffer().append(string).append(this.statNames[this.buffTable[b3][i]]).append(array[i + 1]).append(" ").toString();
        }
        return string;
    }
    /**
     * Wraps the name between a '#' tag carrying tier + 3 and a closing '#0'. The +3 is the same
     * offset renderScreen applies when indexing game.colors by tier.
     */
    public final String formatItemTitle(final byte b, final byte b2) {
        String s;
        s = new StringBuffer().append("#").append(b2 + 3).append(this.itemNames[b][0]).append("#0").toString();
        return s;
    }
    private void showItemSummary(final short[] array) {
        this.detailPanel.lines = null;
        if (array[0] > -1) {
            this.detailPanel.init(this.buildItemSummaryText(array), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * array[0] packs the item index and tier, and array[1] packs the two bytes handed to
     * formatPrefixedTitle. array[2] to array[8] are seven stat values printed in orderIndex order,
     * with zero and negative values left out.
     */
    private String buildItemSummaryText(final short[] array) {
        final byte b = (byte)(array[0] >> 8);
        final byte b2 = (byte)array[0];
        final byte b3 = (byte)(array[1] >> 8);
        final byte b4 = (byte)array[1];
        String string = new StringBuffer().append(this.formatPrefixedTitle(b, b2, b3, b4)).append("：").append(this.itemNames[b][1]).toString();
        for (int i = 0; i < this.orderIndex.length; ++i) {
            if (array[i + 2] > 0) {
                string = new StringBuffer().append(string).append(this.statNames[this.orderIndex[i]]).append(array[i + 2]).append(" ").toString();
            }
        }
        return string;
    }
}
