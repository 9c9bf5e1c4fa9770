/*
 * Keeps the player's three bags (stackable items, weapons and armor) as fixed arrays of 24 slots
 * each, alongside many constant tables and UI state fields that other code reads directly.
 * resetInventory must run before any add or remove, since it creates the slot arrays and marks
 * every slot empty with -1 in column 0. addItem and removeItem keep a running total per item in
 * itemTotals and the used-slot count in bagCounts[0], and pass each new total to progress. Weapons
 * and armor are tracked only by their counts in bagCounts[1] and [2]. Removals compact each bag so
 * that filled slots stay together from index 0, and slotStatus and the Full flags tell callers
 * whether the last add succeeded.
 */
package src;

import javax.microedition.lcdui.Image;

public final class ActionTable {

    GameContext game;

    /**
     * One running quantity per item id, indexed by itemId, so addItem and removeItem accept only
     * ids 0 to 10; it sums the amounts across every stack of that id.
     */
    private short[] itemTotals;

    /**
     * Item bag whose rows are {itemId, count}, where an itemId of -1 marks an empty slot whose
     * count is stale and must be ignored. addItem replaces this array with a filled copy, so an
     * old reference to it goes out of date.
     */
    byte[][] actionTable;
    /**
     * Weapon bag of 24 rows of 5 shorts; only field 0 is checked, with -1 meaning empty, and the
     * other fields are moved as a block by addWeapon and compaction.
     */
    private short[][] weaponSlots;
    /**
     * Armor bag of 24 rows of 9 shorts; field 0 of -1 means empty, as in weaponSlots.
     */
    private short[][] armorSlots;

    /**
     * Result of the last bag change: -1 while an add is searching and after it fails, 0 on
     * success, and -2 inside removeItem once a stack was emptied, which triggers compaction;
     * removeItem always leaves it at 0.
     */
    byte slotStatus;
    /**
     * Used-slot counts for the item, weapon and armor bags, in that order.
     */
    byte[] bagCounts;

    private int gold = 500;

    /**
     * Number of item slots addItem searches; 24 covers the whole actionTable, and a larger value
     * would index past it.
     */
    private byte cursorOffsetA = 24;

    /**
     * Number of weapon slots addWeapon searches, bounded by the 24 rows of weaponSlots.
     */
    byte bonusSlotCount = 24;

    /**
     * Number of armor slots addArmor searches, bounded by the 24 rows of armorSlots.
     */
    private byte cursorOffsetC = 24;

    byte startIndex = 1;

    private byte[] flagMarkers = {1, 1, 1, 1};
    /**
     * This and flagMarkers have four entries each, the same count as challengeNames and layouts.
     */
    private byte[] levelThresholds = {20, 30, 40, 50};

    private String[] categoryNames = {"Quân sự", "Trụ", "Cơ thể", "Chân", "Chân"};
    final String[] challengeNames = {"Tiểu thách thức", "Trung cấp Challenge", "Senior Challenge",
            "Nghiên cứu những thách thức cấp"};

    private String[][] cellNames;

    /**
     * Five rows of eight consecutive ids covering 0 to 39, one row per categoryNames entry; row r
     * holds ids 8r to 8r+7, so row 2 is 16 to 23.
     */
    byte[][] categoryIds = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {8, 9, 10, 11, 12, 13, 14, 15},
            {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31},
            {32, 33, 34, 35, 36, 37, 38, 39}
    };

    /**
     * 32 costs in eight runs of four equal values, rising from 400 to 1400.
     */
    private short[] cellCosts = {
            400, 400, 400, 400, 500, 500, 500, 500,
            700, 700, 700, 700, 800, 800, 800, 800,
            900, 900, 900, 900, 1000, 1000, 1000, 1000,
            1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400
    };

    /**
     * Each row lists 0 up to some n and then 5, growing by one entry per row: 3, 4, 5 and 6
     * entries.
     */
    final byte[][] layouts = {{0, 1, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};
    /**
     * 32 rows, the same count as sizePairs, statRows and cellCosts.
     */
    final byte[][] iconPairs = {{12, 12}, {12, 16}, {12, 1}, {16, 16}, {2, 1}, {12, 2}, {2, 16}, {16, 1}, {13, 16},
            {13, 1}, {12, 13}, {2, 12}, {3, 1}, {2, 13}, {16, 3}, {13, 3}, {2, 3}, {14, 1}, {14, 13}, {14, 16},
            {14, 12}, {14, 2}, {14, 3}, {14, 14}, {15, 1}, {15, 3}, {15, 12}, {15, 16}, {15, 14}, {15, 2}, {15, 13},
            {15, 15}};
    final byte[][] sizePairs = {{2, 2}, {2, 1}, {2, 1}, {1, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2},
            {3, 1}, {2, 3}, {2, 2}, {2, 1}, {2, 2}, {1, 2}, {3, 2}, {1, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3},
            {1, 1}, {1, 3}, {1, 3}, {1, 4}, {1, 3}, {1, 2}, {1, 3}, {1, 2}, {1, 2}};
    /**
     * 32 rows of eight bytes; positions 2, 4 and 6 hold negative values stepping down by one, and
     * the odd positions always add up to 100, e.g. 10 + 25 + 35 + 30.
     */
    final byte[][] statRows = {{33, 10, -67, 25, -68, 35, -69, 30}, {38, 10, -82, 25, -83, 35, -84, 30},
            {43, 10, -97, 25, -98, 35, -99, 30}, {48, 10, -112, 25, -113, 35, -114, 30},
            {18, 10, -22, 25, -23, 35, -24, 30}, {23, 10, -37, 25, -38, 35, -39, 30},
            {28, 10, -52, 25, -53, 35, -54, 30}, {13, 10, -7, 25, -8, 35, -9, 30}, {34, 25, -70, 30, -71, 30, -72, 15},
            {39, 25, -85, 30, -86, 30, -87, 15}, {44, 25, -100, 30, -101, 30, -102, 15},
            {49, 25, -115, 30, -116, 30, -117, 15}, {19, 25, -25, 30, -26, 30, -27, 15},
            {24, 25, -40, 30, -41, 30, -42, 15}, {29, 25, -55, 30, -56, 30, -57, 15},
            {14, 25, -10, 30, -11, 30, -12, 15}, {35, 25, -73, 50, -74, 20, -75, 5}, {40, 25, -88, 50, -89, 20, -90, 5},
            {45, 25, -103, 50, -104, 20, -105, 5}, {50, 25, -118, 50, -119, 20, -120, 5},
            {20, 25, -28, 50, -29, 20, -30, 5}, {25, 25, -43, 50, -44, 20, -45, 5}, {30, 25, -58, 50, -59, 20, -60, 5},
            {15, 25, -13, 50, -14, 20, -15, 5}, {35, 15, -73, 20, -74, 35, -75, 30},
            {40, 15, -88, 20, -89, 35, -90, 30}, {45, 15, -103, 20, -104, 35, -105, 30},
            {50, 15, -118, 20, -119, 35, -120, 30}, {20, 15, -28, 20, -29, 35, -30, 30},
            {25, 15, -43, 20, -44, 35, -45, 30}, {30, 15, -58, 20, -59, 35, -60, 30},
            {15, 15, -13, 20, -14, 35, -15, 30}};
    /**
     * shopPrices, shopOffsets, shopStock and purchaseCounts all have 13 entries and line up by
     * index.
     */
    private short[] shopPrices = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    private byte[] shopOffsets = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private short[] shopStock = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private short[] rewardValues = {50, 100, 150, 50, 100, 150, 100, 250, 250, 100, 100, 50, 100, 150, 250, 500, 50,
            100, 150, 250, 500, 50, 100, 150, 250, 500, 50, 100, 150, 250, 500, 30, 60, 90, 150, 300, 30, 60, 90, 150,
            300, 30, 60, 90, 150, 300, 30, 60, 90, 150, 300};
    /**
     * Row lengths 11, 6, 7, 6, 8 and 11 match groupPrices row by row, and every value here is
     * below 51, the length of rewardValues.
     */
    private byte[][] rewardIndexGroups = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 16, 31, 36, 41, 46},
            {12, 17, 22, 32, 37, 42, 47}, {12, 17, 32, 37, 42, 47}, {13, 18, 23, 28, 33, 38, 43, 48},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    /**
     * Each price in the last row is twice the price at the same position in the first row, e.g.
     * 150 becomes 300 and 500 becomes 1000.
     */
    private short[][] groupPrices = {{50, 100, 150, 50, 100, 150, 200, 500, 500, 200, 200}, {100, 100, 60, 60, 60, 60},
            {200, 200, 200, 120, 120, 120, 120}, {200, 200, 120, 120, 120, 120},
            {300, 300, 300, 300, 180, 180, 180, 180}, {100, 200, 300, 100, 200, 300, 400, 1000, 1000, 400, 400}};
    private byte[] commandIds = {1, 6, 7, 10};
    private byte[] skillCommandIds = {1, 69, 70, 71, 72};
    private byte[] partyCommandIds = {1, 6, 75, 76, 77, 78, 79};
    private byte[] shopCommandIds = {80, 18, 81, 12};
    private byte[] confirmCommandIds = {82, 83};
    private byte[] tradeCommandIds = {86, 84, 85};
    private String[] useOptions = {"S\u1eed d\u1ee5ng", "Hu\u1ef7"};
    private String[] equipOptions = {"Thi\u1ebft b\u1ecb", "Hu\u1ef7"};
    private String[] shopOptions = {"Mua", "B\u00e1n", "\u0110\u1ec3 l\u1ea1i"};
    String[][] menuTexts;
    private String[] statLabels = {"Cu\u1ed9c s\u1ed1ng", "Mana", "Trong cu\u1ed9c t\u1ea5n c\u00f4ng",
            "Ph\u01b0\u01a1ng ph\u00e1p t\u1ea5n c\u00f4ng", "Crit", "Qu\u1ed1c ph\u00f2ng", "Tra\u0301nh"};
    /**
     * Each row picks four of the seven statLabels positions; statDisplayOrder holds each of 0 to 6
     * exactly once.
     */
    private byte[][] statOrders = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    private byte[] statDisplayOrder = {5, 0, 1, 2, 3, 4, 6};
    private String[][] attributeNames = {{"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o",
            "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Canopy", "Con ve s\u00e2\u0300u", "Story", "Shutter", "Green Dragon", "B\u1ea1ch H\u1ed5"}};
    short[][][] itemSets;
    short[][][] equipSets;
    private ScrollText detailPanel;
    private boolean itemsFull;
    private boolean weaponsFull;
    private boolean armorsFull;
    String[] messageLines;
    byte messageIndex;
    byte messageCount;
    String[] promptLines;
    String promptText;
    byte promptState;
    byte promptChoice;
    byte promptTimer;
    byte promptType;
    boolean promptVisible;
    private String[] detailLines;
    private String[][] detailTable;
    private String[][] descriptionTable;
    byte[][] iconGrid;
    byte gridMode = 0;
    private byte[] selectionBuffer;
    private byte[] selectionBackup;
    byte[][] slotMatrix;
    byte[] purchaseCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte listCursor;
    private byte listTop;
    private byte listSize;
    private byte tabIndex;
    private byte tabCount;
    private byte pageIndex;
    private String[] tabLabels;
    private byte[] tabItems;
    private byte subCursor;
    private byte subTop;
    private byte subSize;
    byte menuLevel;
    byte menuCursor;
    byte menuTop;
    byte menuSize;
    private byte popupCursor;
    private byte popupTop;
    private byte popupSize;
    private byte dialogState;
    private byte dialogCursor;
    private byte dialogTimer;
    private byte dialogType;
    byte activeTab;
    private byte[] popupItems;
    private String[] popupLabels;
    private byte quantity;
    private byte quantityMax;
    byte tradeMode;
    private byte tradeCursor;
    private byte tradeTop;
    private byte[] tradeItems;
    boolean tradeConfirmed;
    private short tradePrice;
    private short tradeTotal;
    private String tradeMessage;
    private byte skillCursor;
    private byte skillTop;
    private byte skillCount;
    private byte skillLevel;
    private byte skillPoints;
    byte selectedSkill;
    private byte[] skillIds;
    private byte currentPage = 1;
    private byte pageCount;
    private byte questCursor;
    private byte questTop;
    private byte questCount;
    private byte questState;
    private String[] questLines;
    int[] scrollOffsets = {0, 0};
    int[] scrollLimits = {0, 0};
    byte challengeLevel;
    byte challengeIndex;
    /**
     * Four party slots; each member array below has one row of two shorts per slot.
     */
    byte[] partyMembers = new byte[4];
    private short[][] memberHp = new short[4][2];
    private short[][] memberMp = new short[4][2];
    private short[][] memberAttack = new short[4][2];
    private short[][] memberMagic = new short[4][2];
    private short[][] memberCrit = new short[4][2];
    private short[][] memberDefense = new short[4][2];
    private short[][] memberDodge = new short[4][2];
    byte[] memberLevels;
    byte memberIndex;
    byte[] memberClasses;
    String[][] memberSkillNames;
    /**
     * Four groups of consecutive ids covering 0 to 16, with the second group holding five.
     */
    final byte[][] skillGroups = {{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
    byte[][] skillLevels;
    short[][] skillCosts;
    short[][] skillEffects;
    private Image[] portraits;
    private short[][] portraitFrames;
    private short[][][] portraitClips;
    private Image iconSheet;
    private short[][] iconFrames;
    private short[][][] iconClips;
    byte viewMode;
    private String[] viewLabels;
    private byte viewCursor;
    private short[][] mapPoints;
    private byte mapCursor;
    private byte mapCount;
    private boolean mapOpen;
    private byte[] mapNodes;
    private short[] mapCosts;
    private byte warpCursor;
    private byte warpTop;
    private byte warpCount;
    private String[] warpNames;
    private byte forgeCursor;
    byte forgeMode;
    private byte forgeLevel;
    private byte[][] forgeRecipes;
    private String[] forgeLabels;
    private byte sellCursor;
    private byte sellTop;
    private byte sellCount;
    private byte sellTab;
    private byte sellMode;
    private String[] sellCategories = {"Props \u0111\u1ec3 b\u00e1n", "Mua b\u00e1n v\u0169 kh\u00ed", "B\u00e1n Armor"};
    private byte rewardCursor;
    private byte rewardCount;
    byte rewardType;
    byte rewardId;
    byte rewardAmount;
    private byte lotteryState;
    boolean lotteryActive;
    private byte lotteryCursor;
    private byte lotteryStep;
    private boolean lotteryDone;
    private byte wheelPosition;
    private byte wheelTarget;
    private byte wheelSpeed;
    private byte wheelTimer;
    private byte wheelLap;
    private byte wheelPrize;
    private byte wheelCost;
    private byte wheelTries;
    byte wheelMode;
    private byte chanceIndex;
    private byte chanceCount;
    private short boardX;
    private short boardY;
    private short boardWidth;
    private short boardHeight;
    private short tokenX;
    private short tokenY;
    // Cells around the edge of a 5x5 board, in walking order.
    private byte[][] boardPath = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4},
            {2, 4}, {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    /**
     * Eight cells of a grid of two rows by four, listed row by row.
     */
    private byte[][] prizeGrid = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
    /**
     * Sixteen entries, one per boardPath cell, as in boardCellIcons and in each tier of
     * boardRewards.
     */
    private byte[] boardCellTypes = {3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
    /**
     * Five tiers of 16 entries, each either empty or a pair of shorts; the empty entries fall
     * exactly where boardCellTypes is 1 (cells 2, 5, 7, 10, 13 and 15), and the type-3 cells 0, 6
     * and 12 all start with 51.
     */
    private short[][][] boardRewards = {{{51, 500}, {5, 1}, new short[0], {10, 1}, {2, 3}, new short[0], {51, 1000},
            new short[0], {10, 3}, {8, 3}, new short[0], {5, 3}, {51, 100}, new short[0], {8, 1}, new short[0]},
            {{51, 600}, {5, 1}, new short[0], {10, 1}, {2, 5}, new short[0], {51, 1200}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 200}, new short[0], {8, 1}, new short[0]},
            {{51, 700}, {5, 2}, new short[0], {10, 2}, {2, 5}, new short[0], {51, 1500}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 300}, new short[0], {8, 2}, new short[0]},
            {{51, 800}, {5, 2}, new short[0], {10, 2}, {2, 7}, new short[0], {51, 2000}, new short[0], {10, 7}, {8, 7},
            new short[0], {5, 7}, {51, 400}, new short[0], {8, 2}, new short[0]},
            {{51, 1000}, {5, 3}, new short[0], {10, 3}, {2, 10}, new short[0], {51, 3000}, new short[0], {10, 10},
            {8, 10}, new short[0], {5, 10}, {51, 500}, new short[0], {8, 3}, new short[0]}};
    private short[][] currentRewards;
    private byte[] boardCellIcons = {1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    /**
     * Five fees, the same count as the tiers of boardRewards.
     */
    private short[] entryFees = {300, 400, 500, 750, 1000};
    private byte[] levelRequirements = {2, 5, 7, 10, 13, 15};
    /**
     * Row k holds k in columns 0, 1, 4 and 5 and k minus 1 in columns 2 and 3, except that row 0
     * is all zero.
     */
    private byte[][] tierTable = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
            {4, 4, 3, 3, 4, 4}};
    /**
     * Eight rows whose last column repeats tierLevels (11 to 46 in steps of 5); the first five
     * values of a row share a base that drops by 15 from one row to the next.
     */
    private byte[][] tierOffsets = {{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16},
            {-33, -31, -32, -33, -32, 21}, {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31},
            {-78, -76, -77, -78, -77, 36}, {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
    private byte[] tierLevels = {11, 16, 21, 26, 31, 36, 41, 46};
    private String[] equipTypeNames = {"Stick", "Nh\u00e2n vi\u00ean c\u1ee7a nh\u00e0 s\u01b0 Ph\u1eadt gi\u00e1o",
            "Pd ph\u1ee5", "Wand", "No\u0301n", "Huy hi\u1ec7u", "Qu\u1ea7n", "Gi\u00e0y d\u00e9p"};
    private String[] fortuneMessages = {"Uh ... x\u1ea5u may m\u1eafn ... b\u1ea1n b\u00e8 c\u1ee7a b\u1ea1n, kh\u00f4ng ph\u1ea3i l\u00e0 Heo con l\u1ee3n qu\u00e1!",
            "V\u00e2ng t\u1ea1i c\u1ee7a b\u1ea1n may m\u1eafn, l\u00e0m cho nh\u1eefng n\u1ed7 l\u1ef1c li\u00ean t\u1ee5c \u0111\u1ec3 n\u00f3 ~",
            "may m\u1eafn c\u1ee7a b\u1ea1n l\u00e0 b\u1ea1n b\u00e8 th\u1eadt s\u1ef1 t\u1ed1t \u0111\u1eb9p, may m\u1eafn \u0111\u1ec3 \u0103n nh\u1eefng qu\u1ea3 \u0111\u00e0o tr\u00ean tr\u1eddi V\u00e2ng?"};
    private boolean fortuneShown;
    Image fortuneImage;
    short[][] effectFrames;
    short[][][] effectClips;
    byte[][][] effectSequences;
    short[][] effectPositions;
    byte[][] effectTimings;

    /**
     * Keeps the shared GameContext and builds the ScrollText panel with it; the bags stay null
     * until resetInventory runs.
     */
    public ActionTable(GameContext game) {
        this.game = game;
        this.detailPanel = new ScrollText(game);
    }

    /**
     * Builds fresh, empty bags, discarding whatever was held before, and zeroes all item totals
     * and used-slot counts.
     */
    public final void resetInventory() {
        actionTable = new byte[24][2];
        int start = 0;
        // Only column 0 is set to -1; the counts are already 0 because the array is new.
        for (int slot = 0; slot < 24; slot++) {
            actionTable[slot][0] = -1;
        }
        itemTotals = new short[11];
        for (int item = 0; item < itemTotals.length; item++) {
            itemTotals[item] = 0;
        }
        weaponSlots = new short[24][5];
        for (int slot = 0; slot < 24; slot++) {
            weaponSlots[slot][0] = -1;
        }
        armorSlots = new short[24][9];
        for (int slot = 0; slot < 24; slot++) {
            armorSlots[slot][0] = -1;
        }
        bagCounts = new byte[3];
        for (int bag = 0; bag < bagCounts.length; bag++) {
            bagCounts[bag] = 0;
        }
    }

    // Stacks the items up to 99 per slot; works on a copy so that a failed add leaves the bag unchanged.
    public final void addItem(byte itemId, byte amount) {
        // Requested amount, kept because amount is used up as stacks fill while the total must
        // still grow by the full request.
        byte added = amount;
        // Working count of used slots, written back only if the whole amount fits.
        byte usedSlots = bagCounts[0];
        Object unused = null;
        byte[][] slots;
        // Deep copy of each row, so partial filling during the search never touches actionTable.
        byte[][] copy = new byte[(slots = this.actionTable).length][];
        for (byte slot = 0; slot < slots.length; slot++) {
            copy[slot] = new byte[2];
            copy[slot][0] = slots[slot][0];
            copy[slot][1] = slots[slot][1];
        }
        byte[][] work = copy;
        slotStatus = -1;
        int index = 0;
        byte slot = 0;
        // Looks for the first slot that is either empty or a non-full stack of this item, and
        // passes over other items and stacks at 99.
        while (slot < cursorOffsetA) {
            // An empty slot reached before any partial stack takes the whole amount in one row,
            // with no cap at 99.
            if (work[slot][0] == -1) {
                work[slot][0] = itemId;
                work[slot][1] = amount;
                usedSlots++;
                slotStatus = 0;
                amount = 0;
                break;
            }
            if (work[slot][0] != itemId || work[slot][1] >= 99) {
                slot++;
                continue;
            }
            // From the first partial stack onward, tops each same-item stack up to 99 and drops
            // the rest into the next empty slot. For example, if slot 0 holds this item at 95 and
            // slot 1 is empty, adding 10 sets slot 0 to 99 and makes slot 1 a new stack of 6, so
            // usedSlots rises by 1.
            for (byte next = slot; amount > 0 && next < cursorOffsetA; next++) {
                if (work[next][0] == -1) {
                    work[next][0] = itemId;
                    work[next][1] = amount;
                    usedSlots++;
                    slotStatus = 0;
                    amount = 0;
                } else if (work[next][0] == itemId && work[next][1] < 99) {
                    // Anything past 99 carries on to later slots, e.g. 95 + 10 stores 99 and
                    // carries 6.
                    if (work[next][1] + amount > 99) {
                        amount = (byte) (work[next][1] + amount - 99);
                        work[next][1] = 99;
                    } else {
                        work[next][1] += amount;
                        amount = 0;
                    }
                }
            }
            break;
        }
        // A nonzero remainder means the bag ran out of room; the copy is then dropped, so slots,
        // totals and counts are all unchanged.
        if (amount == 0) {
            slotStatus = 0;
            // Grows by the requested amount, not by the remainder.
            itemTotals[itemId] += added;
            this.actionTable = work;
            bagCounts[0] = usedSlots;
            // Calls progress with 2, the item id and its new total after every successful add, as
            // removeItem does after a removal.
            progress(2, itemId, itemTotals[itemId]);
            return;
        }
        // Only the flag is set here; slotStatus stays -1.
        itemsFull = true;
    }

    /**
     * Takes amount from the given slot first, then takes any shortfall from the last remaining
     * stack of the same item, repeating until nothing is owed. The code assumes the slot holds
     * itemId and the amount is not above itemTotals[itemId].
     */
    private void removeItem(byte slot, byte itemId, byte amount) {
        byte removed = amount;
        Object unused = null;
        byte[][] slots = this.actionTable;
        slotStatus = -1;
        while (amount > 0) {
            // Subtracts the whole remainder; a negative result is the part still owed.
            slots[slot][1] -= amount;
            amount = 0;
            if (slots[slot][1] < 1) {
                // Example: taking 7 from a stack of 5 leaves -2, so 2 is still owed and the slot
                // is cleared.
                amount = (byte) -slots[slot][1];
                slots[slot][0] = -1;
                bagCounts[0]--;
                slotStatus = -2;
                // Carries on at the highest-index stack of this item, so the shortfall comes from
                // the end of the bag.
                slot = findLastSlot(itemId);
            }
        }
        // Compaction runs only when a slot was cleared; a partial take leaves the layout as it is.
        if (slotStatus == -2) {
            // Move the remaining stacks up over the emptied slots.
            for (int i = 0; i < actionTable.length - 1; i++) {
                // Each empty slot pulls up the next filled slot after it, which keeps the
                // remaining stacks in order; for example A, empty, B, C becomes A, B, C, empty.
                if (actionTable[i][0] == -1) {
                    for (int next = i + 1; next < actionTable.length; next++) {
                        if (actionTable[next][0] != -1) {
                            actionTable[i][0] = actionTable[next][0];
                            actionTable[i][1] = actionTable[next][1];
                            actionTable[next][0] = -1;
                            break;
                        }
                    }
                }
            }
        }
        // Reset to 0 whether or not a slot was emptied.
        slotStatus = 0;
        itemTotals[itemId] -= removed;
        progress(2, itemId, itemTotals[itemId]);
    }

    /**
     * Scans from the end and returns the highest slot holding itemId, or -1 when none is left.
     */
    private byte findLastSlot(byte itemId) {
        for (byte slot = (byte) (actionTable.length - 1); slot >= 0; slot--) {
            if (actionTable[slot][0] == itemId) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Copies the first five values of data into the first empty weapon slot, so data must hold at
     * least five; weapons never share a slot.
     */
    public final void addWeapon(short[] data) {
        slotStatus = -1;
        int i = 0;
        while (i < bonusSlotCount) {
            if (weaponSlots[i][0] != -1) {
                i++;
                continue;
            }
            for (int field = 0; field < weaponSlots[i].length; field++) {
                weaponSlots[i][field] = data[field];
            }
            // Counts the weapon only when a slot was found.
            bagCounts[1]++;
            slotStatus = 0;
            break;
        }
        // A slotStatus still at -1 means every searched slot was taken.
        if (slotStatus == -1) {
            weaponsFull = true;
        }
    }

    /**
     * Clears the marker in field 0 and closes the gap; the slot's other fields are left for
     * compaction to overwrite.
     */
    private void removeWeapon(byte slot) {
        weaponSlots[slot][0] = -1;
        bagCounts[1]--;
        compactWeapons();
    }

    /**
     * Same pulling pass as in removeItem, but it moves all five fields, and the source row keeps
     * its old values apart from the -1 marker.
     */
    private void compactWeapons() {
        for (int i = 0; i < weaponSlots.length - 1; i++) {
            if (weaponSlots[i][0] == -1) {
                for (int next = i + 1; next < weaponSlots.length; next++) {
                    if (weaponSlots[next][0] != -1) {
                        for (int field = 0; field < weaponSlots[i].length; field++) {
                            weaponSlots[i][field] = weaponSlots[next][field];
                        }
                        weaponSlots[next][0] = -1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Works like addWeapon for the armor bag, copying nine values and counting in bagCounts[2].
     */
    public final void addArmor(short[] data) {
        slotStatus = -1;
        int i = 0;
        while (i < cursorOffsetC) {
            if (armorSlots[i][0] != -1) {
                i++;
                continue;
            }
            for (int field = 0; field < armorSlots[i].length; field++) {
                armorSlots[i][field] = data[field];
            }
            bagCounts[2]++;
            slotStatus = 0;
            break;
        }
        // Sets armorsFull when no searched slot was free.
        if (slotStatus == -1) {
            armorsFull = true;
        }
    }

    /**
     * Works like removeWeapon for the armor bag.
     */
    private void removeArmor(byte slot) {
        armorSlots[slot][0] = -1;
        bagCounts[2]--;
        compactArmors();
    }

    /**
     * Moves all nine fields of each filled row up into the earliest gap, keeping the armor in
     * order.
     */
    private void compactArmors() {
        for (int i = 0; i < armorSlots.length - 1; i++) {
            if (armorSlots[i][0] == -1) {
                for (int next = i + 1; next < armorSlots.length; next++) {
                    if (armorSlots[next][0] != -1) {
                        for (int field = 0; field < armorSlots[i].length; field++) {
                            armorSlots[i][field] = armorSlots[next][field];
                        }
                        armorSlots[next][0] = -1;
                        break;
                    }
                }
            }
        }
    }
}
