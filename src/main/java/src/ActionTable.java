/*
 * Keeps the player's three bags (stackable items, weapons and armor) as fixed arrays of 24 slots
 * each, alongside many constant tables and UI state fields that other code reads directly.
 * resetInventory must run before any add or remove, since it creates the slot arrays and marks
 * every slot empty with -1 in column 0. addItem and removeItem keep a running total per item in
 * itemTotals and the used-slot count in counters2[0], and pass each new total to progress. Weapons
 * and armor are tracked only by their counts in counters2[1] and [2]. Removals compact each bag so
 * that filled slots stay together from index 0, and slotStatus and the Full flags tell callers
 * whether the last add succeeded.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

public final class ActionTable {
    /**
     * Shared game context. Handlers read and write game.choice for yes/no dialogs, call
     * game.setState to leave this menu set, and reach game.battle, game.smsMall and game.mapScene
     * for actions that live outside this class.
     *
     * Shared context that supplies the drawing helpers and the save store, plus the battle and map
     * state that the record writers and loaders read and overwrite.
     *
     * Supplies record storage, sprite drawing, text wrapping, the shared choice cursor and the
     * battle state that every method reads or changes.
     *
     * Root context; every battle, map, smsMall and save access in this class goes through it.
     *
     * Shared game context, used for the battle state, drawing, the yes/no choice and state
     * changes.
     *
     * Shared context giving access to the battle data, graphics, palette and smsMall used by every
     * method here.
     */
    GameContext game;

    /**
     * One running quantity per item id, indexed by itemId, so addItem and removeItem accept only
     * ids 0 to 10; it sums the amounts across every stack of that id.
     */
    // Total count per item id, summed from the primary grid.
    private short[] itemTotals;

    /**
     * Item bag whose rows are {itemId, count}, where an itemId of -1 marks an empty slot whose
     * count is stale and must be ignored. addItem replaces this array with a filled copy, so an
     * old reference to it goes out of date.
     *
     * Item bag with one row per cell, indexed by (cellRow << 2) + cellCol. Column 0 holds the item
     * id, and a negative value marks an empty cell. The item grid passes column 1 to
     * cycleQuantity while the drop quantity is being chosen.
     */
    // Primary grid: [item id, count]
    /**
     * Indexed by (cellRow << 2) + cellCol, so the grid is four cells wide; for example, row 2 and
     * column 1 give row 9. Column 0 of the row is passed to showConsumableInfo.
     *
     * One row per inventory slot; column 0 holds the item kind that applyItemEffect switches on and
     * passes to removeItem.
     *
     * Prop inventory, one row per slot: column 0 holds the item id, with -1 or lower marking an
     * empty slot, and column 1 holds the stack count, which is used as the sell quantity limit.
     *
     * Rows are picked by a bag slot index (cellRow << 2) + cellCol, as are the rows of weaponSlots
     * and armorSlots, so slots are laid out four per row; handleWheelInput passes element 0 of the row
     * to showConsumableInfo.
     */
    byte[][] itemSlots;
    /**
     * Weapon bag of 24 rows of 5 shorts; only field 0 is checked, with -1 meaning empty, and the
     * other fields are moved as a block by addWeapon and compaction.
     *
     * Second bag, shown when bagTab is 1. A row counts as occupied when its element 0 is greater
     * than -1, and the whole row goes to showWeaponInfo.
     *
     * Equipment grid stored as rows of shorts. The high byte of column 0 is the icon drawn for the
     * row. After loading, a row whose first value is above -1 counts as filled in counters2[1]. It
     * is saved as record 2.
     *
     * Rows are taken with the same four-wide cell index and passed to showWeaponInfo when the second
     * bag overflows.
     *
     * Weapon inventory: column 0 packs the item id in the high byte and the grade in the low byte,
     * and a value of -1 or lower marks an empty slot.
     */
    private short[][] weaponSlots;
    /**
     * Armor bag of 24 rows of 9 shorts; field 0 of -1 means empty, as in weaponSlots.
     *
     * Third bag, shown when bagTab is 2. The occupied check and row indexing match weaponSlots,
     * and showArmorInfo receives the whole row.
     *
     * Armor grid, laid out like weaponSlots. It is saved as record 3, and rows whose first value is
     * above -1 are counted in counters2[2].
     *
     * Rows are taken with the same four-wide cell index and passed to showArmorInfo when the third
     * bag overflows.
     *
     * Armor inventory: column 0 packs id and grade like weaponSlots, and column 1 packs a
     * name-prefix group (high byte) and a 1-based prefix index (low byte).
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
     *
     * Occupied-slot counts for props, weapons and armor, indexed 0 to 2; buildEntries sizes its
     * arrays from these counts, so each count must match the number of non-empty slots.
     *
     * Per-list row counts; the confirm handler decrements index 1 for the bonuses list and index 2
     * for the per-level list when a swap leaves an empty row behind.
     */
    // Number of filled entries in each of the three grids.
    byte[] counters2;
    /**
     * Gold balance. Phase 6 only charges the 500-gold service when this is at least 500, and it
     * charges through addGold with a negative amount.
     *
     * Gold shown in the header by drawHeader; it starts at 500.
     *
     * addGold keeps this between 0 and 99999999, and writeGold and loadGold store it as a four-byte
     * int in record 9.
     *
     * Gold is changed through addGold; buying checks it against price times quantity before
     * anything is added.
     *
     * Starting gold; only the challenge purchase spends it here, and a cell is affordable when
     * gold is not below its cost, so 500 covers the costs of 400 and 500.
     *
     * Spins are paid through addGold with the negative tier price, and gold cells pay in through
     * addGold; drawTopBar shows this value.
     */
    // current money
    private int gold = 500;

    /**
     * Number of item slots addItem searches; 24 covers the whole itemSlots, and a larger value
     * would index past it.
     *
     * Sets how far down the grid cursor may go. The row limit is itemCapacity / 4 - 3, so 24
     * gives 6 - 3 = 3, and cellRow can rise no higher than 3.
     *
     * Passed with counters2[0] to drawNumber for the item tab. bonusSlotCount and armorCapacity
     * play the same role for the other two tabs.
     */
    private byte itemCapacity = 24;

    /**
     * Number of weapon slots addWeapon searches, bounded by the 24 rows of weaponSlots.
     */
    byte bonusSlotCount = 24;

    /**
     * Number of armor slots addArmor searches, bounded by the 24 rows of armorSlots.
     */
    private byte armorCapacity = 24;
    /**
     * Written as the first byte of record 7.
     *
     * Upper bound for the challenge level: the down key only raises challengeTier while challengeTier < startIndex
     * - 1, so with 1 only level 0 can be reached.
     */
    byte startIndex = 1;
    /**
     * Four bytes written to record 7 right after startIndex and battle.tutorialsDone.
     */
    // One bit mask per challenge level: bit n set means cell n is unlocked.
    private byte[] flagMarkers = {1, 1, 1, 1};
    /**
     * This and flagMarkers have four entries each, the same count as challengeNames and layouts.
     *
     * Minimum level per challenge level, indexed by challengeTier and appended to the detail text of the
     * selected cell.
     */
    private byte[] levelThresholds = {20, 30, 40, 50};

    private String[] categoryNames = {"Quân sự", "Trụ", "Cơ thể", "Chân", "Chân"};
    /**
     * Four fixed display strings, in the same order as the four entries of flagMarkers.
     */
    final String[] challengeNames = {"Tiểu thách thức", "Trung cấp Challenge", "Senior Challenge",
            "Nghiên cứu những thách thức cấp"};

    private String[][] cellNames;

    /**
     * Five rows of eight consecutive ids covering 0 to 39, one row per categoryNames entry; row r
     * holds ids 8r to 8r+7, so row 2 is 16 to 23.
     *
     * Five rows of eight consecutive ids, so row r holds ids 8*r through 8*r+7.
     *
     * Five rows of eight consecutive ids, so row r holds 8r through 8r+7.
     *
     * Rows of cell ids, one row per challenge level and eight ids per row; a visible window of six
     * columns scrolls over each row. challengeTier stays within 0..3, so only ids 0..31 are reached, which
     * matches the 32 entries of cellCosts.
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
     *
     * Thirty-two costs that rise in groups of four, from 400 for the first four entries up to 1400
     * for the last four.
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
    String[][] menuTexts;
    private String[][] skillNames = {{"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o",
            "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Cu\u1ed9c s\u1ed1ng", "S\u1ee9c m\u1ea1nh tinh th\u1ea7n", "Ba\u0303o", "Gorgeous", "Fatal", "Blast"},
            {"Canopy", "Con ve s\u00e2\u0300u", "Story", "Shutter", "Green Dragon", "B\u1ea1ch H\u1ed5"}};
    short[][][] itemSets;
    short[][][] equipSets;
    /**
     * Scrolling text box used for item and unit detail text. Handlers set its lines to null to hide
     * it before they open another view.
     */
    // ── Text box showing the description of the selected cell ─────────────
    private ScrollText detailPanel;
    private boolean itemsFull;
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
    private byte listCursor;
    private byte listTop;
    private byte listSize;
    private byte tabIndex;
    private byte tabCount;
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
    byte challengeLevel;
    byte challengeIndex;
    byte[] memberLevels;
    byte memberIndex;
    byte[] memberClasses;
    String[][] memberSkillNames;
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
    /**
     * Five tiers of 16 entries, each either empty or a pair of shorts; the empty entries fall
     * exactly where pathSteps is 1 (cells 2, 5, 7, 10, 13 and 15), and the type-3 cells 0, 6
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
    /**
     * Eight rows whose last column repeats anchorRows (11 to 46 in steps of 5); the first five
     * values of a row share a base that drops by 15 from one row to the next.
     */
    private byte[][] tierOffsets = {{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16},
            {-33, -31, -32, -33, -32, 21}, {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31},
            {-78, -76, -77, -78, -77, 36}, {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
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
        itemSlots = new byte[24][2];
        // Only column 0 is set to -1; the counts are already 0 because the array is new.
        for (int slot = 0; slot < 24; slot++) {
            itemSlots[slot][0] = -1;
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
        counters2 = new byte[3];
        for (int bag = 0; bag < counters2.length; bag++) {
            counters2[bag] = 0;
        }
    }

    // Stacks the items up to 99 per slot; works on a copy so that a failed add leaves the bag unchanged.
    public final void addItem(byte itemId, byte amount) {
        // Requested amount, kept because amount is used up as stacks fill while the total must
        // still grow by the full request.
        byte added = amount;
        // Working count of used slots, written back only if the whole amount fits.
        byte usedSlots = counters2[0];
        // Deep copy of each row, so partial filling during the search never touches itemSlots.
        byte[][] copy = new byte[itemSlots.length][];
        for (byte slot = 0; slot < itemSlots.length; slot++) {
            copy[slot] = new byte[2];
            copy[slot][0] = itemSlots[slot][0];
            copy[slot][1] = itemSlots[slot][1];
        }
        slotStatus = -1;
        byte slot = 0;
        // Looks for the first slot that is either empty or a non-full stack of this item, and
        // passes over other items and stacks at 99.
        while (slot < itemCapacity) {
            // An empty slot reached before any partial stack takes the whole amount in one row,
            // with no cap at 99.
            if (copy[slot][0] == -1) {
                copy[slot][0] = itemId;
                copy[slot][1] = amount;
                usedSlots++;
                slotStatus = 0;
                amount = 0;
                break;
            }
            if (copy[slot][0] != itemId || copy[slot][1] >= 99) {
                slot++;
                continue;
            }
            // From the first partial stack onward, tops each same-item stack up to 99 and drops
            // the rest into the next empty slot. For example, if slot 0 holds this item at 95 and
            // slot 1 is empty, adding 10 sets slot 0 to 99 and makes slot 1 a new stack of 6, so
            // usedSlots rises by 1.
            for (byte next = slot; amount > 0 && next < itemCapacity; next++) {
                if (copy[next][0] == -1) {
                    copy[next][0] = itemId;
                    copy[next][1] = amount;
                    usedSlots++;
                    slotStatus = 0;
                    amount = 0;
                } else if (copy[next][0] == itemId && copy[next][1] < 99) {
                    // Anything past 99 carries on to later slots, e.g. 95 + 10 stores 99 and
                    // carries 6.
                    if (copy[next][1] + amount > 99) {
                        amount = (byte) (copy[next][1] + amount - 99);
                        copy[next][1] = 99;
                    } else {
                        copy[next][1] += amount;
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
            this.itemSlots = copy;
            counters2[0] = usedSlots;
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
        slotStatus = -1;
        while (amount > 0) {
            // Subtracts the whole remainder; a negative result is the part still owed.
            itemSlots[slot][1] -= amount;
            amount = 0;
            if (itemSlots[slot][1] < 1) {
                // Example: taking 7 from a stack of 5 leaves -2, so 2 is still owed and the slot
                // is cleared.
                amount = (byte) -itemSlots[slot][1];
                itemSlots[slot][0] = -1;
                counters2[0]--;
                slotStatus = -2;
                // Carries on at the highest-index stack of this item, so the shortfall comes from
                // the end of the bag.
                slot = findLastSlot(itemId);
            }
        }
        // Compaction runs only when a slot was cleared; a partial take leaves the layout as it is.
        if (slotStatus == -2) {
            // Move the remaining stacks up over the emptied slots.
            for (int i = 0; i < itemSlots.length - 1; i++) {
                // Each empty slot pulls up the next filled slot after it, which keeps the
                // remaining stacks in order; for example A, empty, B, C becomes A, B, C, empty.
                if (itemSlots[i][0] == -1) {
                    for (int next = i + 1; next < itemSlots.length; next++) {
                        if (itemSlots[next][0] != -1) {
                            itemSlots[i][0] = itemSlots[next][0];
                            itemSlots[i][1] = itemSlots[next][1];
                            itemSlots[next][0] = -1;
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
        for (byte slot = (byte) (itemSlots.length - 1); slot >= 0; slot--) {
            if (itemSlots[slot][0] == itemId) {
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
            counters2[1]++;
            slotStatus = 0;
            break;
        }
        // A slotStatus still at -1 means every searched slot was taken.
        if (slotStatus == -1) {
            bonusFull = true;
        }
    }

    /**
     * Clears the marker in field 0 and closes the gap; the slot's other fields are left for
     * compaction to overwrite.
     */
    private void removeWeapon(byte slot) {
        weaponSlots[slot][0] = -1;
        counters2[1]--;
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
     * Works like addWeapon for the armor bag, copying nine values and counting in counters2[2].
     */
    public final void addArmor(short[] data) {
        slotStatus = -1;
        int i = 0;
        while (i < armorCapacity) {
            if (armorSlots[i][0] != -1) {
                i++;
                continue;
            }
            for (int field = 0; field < armorSlots[i].length; field++) {
                armorSlots[i][field] = data[field];
            }
            counters2[2]++;
            slotStatus = 0;
            break;
        }
        // Sets equipFull when no searched slot was free.
        if (slotStatus == -1) {
            equipFull = true;
        }
    }

    /**
     * Works like removeWeapon for the armor bag.
     */
    private void removeArmor(byte slot) {
        armorSlots[slot][0] = -1;
        counters2[2]--;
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

	/*
	 * Tracks up to 13 missions and rolls random stats for equipment entries. Each mission has a state
	 * in missionStates: startMission claims a free slot in missionSlots, progress updates the counters in
	 * missionProgress, and finishMission frees the slot and builds the reward text. loadData must run first,
	 * because it allocates the slot arrays and loads the NPC rows that these methods read. encodeStage
	 * and encodeStageWide turn a code into a packed word plus rolled values, and page mode in setState
	 * filters stored entries by the code in that word's high byte. loadTitle and setDescription wrap
	 * dialog text, and render draws it while descriptionShown is set.
	 */
	/**
	 * Per-mission reward tables, indexed by mission id. finishMission reads them: for mission 0,
	 * the text shows 200 and item 0 is added five times.
	 *
	 * Experience awarded to each pending hero, picked by rewardMission in applyPendingItems.
	 *
	 * expRewards, rewardItemIds, rewardCounts and missionStates all have 13 entries and line up by
	 * index.
	 */
	private short expRewards[] = {
		200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 
		5000, 4000, 200
	};
	private byte rewardItemIds[] = {
		0, -80, 10, 7, -64, 4, 6, -23, -41, 2, 
		-119, -29, 5
	};
	private short rewardCounts[] = {
		5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 
		1, 1, 5
	};
	/**
	 * Entries of the four-row menu; the window scrolls by length - 4, so with exactly four entries
	 * menuPage always stays 0.
	 */
	private byte battleMenuSprites[] = {
		1, 6, 7, 10
	};
	/**
	 * Only its length is used here. With 5 entries, the phase 4 list cursor covers entries 0..4
	 * with no scrolling.
	 *
	 * Pause-menu sprites, drawn five at a time starting at pauseScroll. With exactly five entries,
	 * pauseScroll must be 0 to keep the index in range.
	 */
	private byte pauseMenuSprites[] = {
		1, 69, 70, 71, 72
	};
	/**
	 * Only its length bounds the main menu scroll. With 7 entries, mainMenuSprites.length - 6 - 1 is 0,
	 * so mainMenuScroll stays at 0 and the seven entries fit in the window.
	 */
	private byte mainMenuSprites[] = {
		1, 6, 75, 76, 77, 78, 79
	};
	short attributeTables[][][];
	short altLevelTable[][][];
	String speechLines[];
	String title;
	byte speechLine;
	byte currentKind;
	byte lineCount;
	byte charCount;
	/**
	 * When set, the next handleKey call only runs resetPending and ignores every key.
	 */
	boolean descriptionShown;
	private String descriptionLines[];
	/**
	 * Indexed by a listedMissions entry when missionTab is 0: column 0 is the list label and column 1 the
	 * detail text.
	 */
	private String mainMissionTexts[][];
	/**
	 * Indexed by a listedMissions entry when missionTab is 1, with the same label and detail columns as
	 * mainMissionTexts.
	 */
	private String sideMissionTexts[][];
	byte mainMissionRows[][];
	/**
	 * Maps each of the 13 slots to an active mission id; -1 marks a free slot.
	 */
	private byte missionSlots[];
	/**
	 * Progress count per mission id, not per slot; it is capped at the mission's required amount
	 * in sideMissionRows[id][6].
	 */
	private byte missionProgress[];
	/**
	 * Per-entry rows read by drawSelectedInfo: column 4 picks the suffix kind, column 5 the name
	 * index and column 6 the target shown after missionProgress.
	 */
	byte sideMissionRows[][];
	/**
	 * Thirteen bytes written at the start of record 4.
	 */
	byte missionStates[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0
	};
	/**
	 * Current menu screen, 0..14, that handleKey switches on.
	 *
	 * Set to 2 whenever this handler finishes, whether by confirm or by the key at the end of the
	 * chain.
	 */
	private byte phase;
	/**
	 * Backing list for the phase 1 scroll list. When it is null, the up and down keys in phase 1
	 * do nothing.
	 */
	private byte listedMissions[];
	private byte missionRow;
	private byte missionScroll;
	byte choice;
	byte missionTab;
	byte unitTabOpen;
	/**
	 * statsUnit is the unit cursor on phase 2 tab 0. equipSlot picks the row on tab 1: 0 is the item stat
	 * row and 1..4 are level rows.
	 */
	private byte statsUnit;
	/**
	 * 0 targets the unit's equipment row; any n above 0 targets armor[unit][n - 1].
	 */
	private byte equipSlot;
	private byte skillsUnit;
	private byte attributeCursor;
	private byte attributeIndexes[];
	private byte bagGridOpen;
	/**
	 * Phase 4 sub-mode: 0 is the list, 1 hands keys to game.handleSettingsInput, and 2 hands keys to
	 * game.handleHelp.
	 */
	byte pauseMode;
	/**
	 * Unit ids that several screens cycle through. Many wraps use partyUnitIds.length - 1, so an
	 * empty array would push those cursors to -1.
	 *
	 * Party slot numbers built by rebuildUnits. cellW picks the entry shown in the unit box.
	 */
	private byte partyUnitIds[];
	/**
	 * Cursor on phase 2 tab 2. It cycles from 1 to partyUnitIds.length - 1, so index 0 is never
	 * offered.
	 */
	private byte defaultQty = 1;
	private byte saveStep;
	private byte bonusD;
	private byte rewardStep;
	/**
	 * Heroes whose level rose during the battle, kept in party order; null means there are none, and
	 * appendBodyOrder grows the array one entry at a time.
	 *
	 * Hero ids in the order tryLearnSkill and drawUpgradeDetails visit them; heroCursor indexes
	 * into it.
	 */
	byte bodyOrder[];
	/**
	 * Each row holds an item index and a count; a negative index marks the row as already granted.
	 */
	byte stageTable[][];
	/**
	 * Each entry packs an itemNames index in the high byte and an icon number in the low byte; a
	 * negative first value marks it as granted.
	 */
	short iconPositions[][];
	/**
	 * Packed like iconPositions; the second value also packs a skillNames row in its high byte and a
	 * one-based skill number in its low byte.
	 */
	short iconSizes[][];
	/**
	 * Candidate rows shown in the list, laid out like the table chosen by equipSlot. An entry of -1 in
	 * element 0 marks a row as empty.
	 */
	private short swapCandidates[][];
	private byte swapRow;
	private byte swapScroll;
	/**
	 * Item ids of the shop list chosen by selectCategory. Both drawing and scrolling assume it has
	 * at least four entries, because rows 0 to 3 plus shopScroll are always read.
	 */
	private byte shopItemIds[];
	/**
	 * Scroll offset of the shop list, from 0 to shopItemIds.length - 4; the selected item is at
	 * shopRow + shopScroll.
	 */
	private byte shopScroll;
	/**
	 * Highlighted visible row of the shop list, from 0 to 3.
	 */
	private byte shopRow;
	/**
	 * Chooses which phase the cancel key returns to from the buy screen: 0 goes to 10, 1 goes to
	 * 12, 2 goes to 0.
	 */
	private byte shopReturn;
	private String rewardLines[];
	private byte rewardMission;
	/**
	 * Sell screen step: 0 picks a category from sellLabels, 1 browses that category's items.
	 */
	private byte sellStep;
	byte challengeTier;
	private byte screenMode;

	/**
	 * Always includes index 0, because the mask starts at 1. When picks is positive, one random
	 * lead index is chosen, plus picks-1 further distinct indices. The lead takes the upper bound
	 * of its range. Every other included index takes randomRange(low, high) + 1, and its high is
	 * lowered by one unless it is index 0. Level 2 reads columns 4 and 5. The returned array is
	 * the lead (-1 when picks is 0) followed by the seven values.
	 */
	public final short[] rollLevels(byte row, byte level, byte picks)
	{
		byte lead = -1;
		short levels[] = new short[7];
		byte chosen = 0;
		for (int i = 0; i < levels.length; i++)
			levels[i] = 0;

		byte mask = 1;
		if (picks > 0)
		{
			lead = (byte)ResourceLoader.randomRange(1, 7);
			mask = (byte)(mask | (byte)(1 << lead));
			chosen = 1;
		}
		for (; chosen < picks; chosen++)
		{
			byte pick;
			do
				pick = (byte)ResourceLoader.randomRange(1, 7);
			while ((mask & (1 << pick)) != 0);
			mask = (byte)(mask | (1 << pick));
		}

		for (int i = 0; i < 7; i++)
			if ((mask & (1 << i)) != 0)
				if (i == lead)
				{
					levels[i] = attributeTables[row][i][(level << 1) + 1];
				} else
				{
					short low = attributeTables[row][i][level << 1];
					short high = attributeTables[row][i][(level << 1) + 1];
					if (i > 0)
						high--;

					levels[i] = (short)(ResourceLoader.randomRange(low, high) + 1);
				}

		short result[] = new short[levels.length + 1];
		result[0] = lead;
		for (int i = 0; i < levels.length; i++)
			result[i + 1] = levels[i];

		return result;
	}

	/**
	 * Same scheme as rollLevels for four slots with altLevelTable, but with no lead: slot 0 is
	 * always set, and picks adds that many distinct slots from randomRange(1, 4).
	 */
	public final short[] rollSlots(byte row, byte level, byte picks)
	{
		short slots[] = new short[4];
		byte chosen = 0;
		for (int i = 0; i < slots.length; i++)
			slots[i] = 0;

		short mask = 1;
		for (; chosen < picks; chosen++)
		{
			byte pick;
			do
				pick = (byte)ResourceLoader.randomRange(1, 4);
			while ((mask & (1 << pick)) != 0);
			mask = (short)(mask | (1 << pick));
		}

		for (int i = 0; i < 4; i++)
			if ((mask & (1 << i)) != 0)
				slots[i] = (short)(ResourceLoader.randomRange(altLevelTable[row][i][level << 1], altLevelTable[row][i][(level << 1) + 1]) + 1);

		return slots;
	}

	/**
	 * Returns the packed word code<<8|level followed by four rolled slots. Codes 11 and above give
	 * level 0, row (code-11)/5 and column (code-11)%5. Note that the column goes to rollSlots as
	 * its level and the level as its picks count.
	 */
	public final short[] encodeStage(byte code)
	{
		short result[] = new short[5];
		byte row = 0;
		byte col = 0;
		byte level = 0;
		if (code < 0)
		{
			// negative codes also carry a level in their offset
			byte offset = (byte)-(byte)(code + 1);
			code = (byte)(offset / 3 + 11);
			row = (byte)(offset / 15);
			col = (byte)(offset % 15 / 3);
			level = (byte)(offset % 3 + 1);
		} else
		{
			row = (byte)((code - 11) / 5);
			col = (byte)((code - 11) % 5);
			level = 0;
		}
		short part[] = rollSlots(row, col, level);
		result[0] = (short)(code << 8 | level);
		for (int i = 0; i < part.length; i++)
			result[i + 1] = part[i];

		return result;
	}

	/**
	 * The wide form of encodeStage, for codes from 31 and negative codes from -61 down, using
	 * rollLevels. Element 1 packs the column with the lead index. Elements 2 to 8 hold the seven
	 * rolled values.
	 */
	public final short[] encodeStageWide(byte code)
	{
		short result[] = new short[9];
		byte row = 0;
		byte col = 0;
		byte level = 0;
		if (code < 0)
		{
			// negative codes also carry a level in their offset
			byte offset = (byte)-(byte)(code + 61);
			code = (byte)(offset / 3 + 31);
			row = (byte)(offset / 15);
			col = (byte)(offset % 15 / 3);
			level = (byte)(offset % 3 + 1);
		} else
		{
			row = (byte)((code - 31) / 5);
			col = (byte)((code - 31) % 5);
			level = 0;
		}
		short part[] = rollLevels(row, col, level);
		result[0] = (short)(code << 8 | level);
		// At level 0 no lead is drawn and part[0] is -1; only its low byte is packed, so the
		// column stays in the high byte.
		result[1] = (short)(col << 8 | part[0] & 0xFF);
		for (int i = 1; i < part.length; i++)
			result[i + 1] = part[i];

		return result;
	}

	public final void loadTitle(String text)
	{
		// 65306 is the fullwidth colon. The text before it becomes the title, and the rest is
		// wrapped to width 220. A string without that colon makes indexOf return -1, and substring
		// then throws.
		int sep = text.indexOf(65306);
		title = text.substring(0, sep);
		speechLines = game.wrapText(text.substring(sep + 1), 220);
		// Maps a known title to a portrait kind. Several titles share a kind, and an unknown title
		// gives -1.
		if (title.equals("Monkey King"))
			currentKind = 0;
		else
		if (title.equals("Zang"))
			currentKind = 1;
		else
		if (title.equals("Heo"))
			currentKind = 2;
		else
		if (title.equals("Sand \u609F\u51C0"))
			currentKind = 3;
		else
		if (title.equals("Monkey"))
			currentKind = 0;
		else
		if (title.equals("Heo con qu\u1EF7"))
			currentKind = 2;
		else
		if (title.equals("Guanyin"))
			currentKind = 4;
		else
			currentKind = -1;
		speechLine = 0;
		countChars();
	}

	/**
	 * Sums the visible characters of the two wrapped lines starting at speechLine. Each '#' is
	 * skipped together with the character after it, so "a#bc" counts 2. The sum is stored as a
	 * byte, so totals above 127 wrap.
	 */
	public final void countChars()
	{
		lineCount = 0;
		charCount = 0;
		for (int i = speechLine; i < speechLine + 2; i++)
			if (i < speechLines.length)
			{
				String line = speechLines[i];
				int chars = 0;
				for (int k = 0; k < line.length(); k++)
					if (line.charAt(k) == '#')
						k++;
					else
						chars++;

				charCount = (byte)(charCount + chars);
			}

	}

	public final void setDescription(String text)
	{
		descriptionLines = game.wrapText(text, 220);
		descriptionShown = true;
	}

	public final void resetPending()
	{
		// Input mask 0x40020 dismisses the description panel that render shows.
		if (KeyState.isPressed(0x40020))
			descriptionShown = false;
	}

	public final void render()
	{
		if (descriptionShown)
		{
			// Covers the lower 82 pixels of the 240-wide screen before the frame and text lines
			// are drawn over it.
			game.fillRect(0xf2fecf, 0, 118, 240, 82);
			game.drawFrame(3, 0, 118);
			game.drawLines(descriptionLines, 10, 126, 20, 0, descriptionLines.length);
			drawAnimatedFrame(120, 220);
		}
	}

	public final void loadData()
	{
		// Each load replaces the shared ResourceLoader grid, so its reference has to be stored
		// before the next load call.
		ResourceLoader.loadStringGrid("/data/mission0.data");
		mainMissionTexts = ResourceLoader.stringGrid;
		ResourceLoader.loadStringGrid("/data/mission1.data");
		sideMissionTexts = ResourceLoader.stringGrid;
		ResourceLoader.loadStringGrid("/data/wdhinfo.data");
		cellNames = ResourceLoader.stringGrid;
		ResourceLoader.clearStringGrid();
		ResourceLoader.loadByteGrid("/data/missionnpc0.data");
		mainMissionRows = ResourceLoader.byteGrid;
		ResourceLoader.loadByteGrid("/data/missionnpc1.data");
		sideMissionRows = ResourceLoader.byteGrid;
		ResourceLoader.clearByteGrid();
		missionSlots = new byte[13];
		missionProgress = new byte[13];
		for (int i = 0; i < missionSlots.length; i++)
		{
			missionSlots[i] = -1;
			missionProgress[i] = 0;
		}

	}

	/**
	 * Records the mission in the first free slot, or in none if all 13 are taken, and then sets
	 * its state from the NPC row's type column. Type 0 is ready at once (state 2). Types 1 and 2
	 * start at state 1, and type 2 is checked right away against the current itemTotals count. The
	 * list is rebuilt, and the cursor moves to the mission's position in listedMissions.
	 */
	public final void startMission(byte mission)
	{
		for (byte slot = 0; slot < missionSlots.length; slot++)
			if (missionSlots[slot] == -1)
			{
				missionSlots[slot] = mission;
				missionProgress[mission] = 0;
				break;
			}

		missionStates[mission] = 1;
		switch (sideMissionRows[mission][4])
		{
		case 0:
			missionStates[mission] = 2;
			break;

		case 1:
			missionStates[mission] = 1;
			break;

		case 2:
			missionStates[mission] = 1;
			progress(2, sideMissionRows[mission][5], itemTotals[sideMissionRows[mission][5]]);
			break;
		}
		setState(PHASE_MISSIONS);
		resetPhase();
		missionsExit = 1;
		missionTab = 1;
		buildVisibleList();
		// Turns the mission id into its position in the visible list. If it is not found, the id
		// itself is used.
		for (byte slot = 0; slot < listedMissions.length; slot++)
			if (listedMissions[slot] == mission)
			{
				mission = slot;
				break;
			}

		missionRow = mission;
		// Keeps the cursor on the third visible row and scrolls the rest. For example, position 5
		// becomes missionScroll 3 and missionRow 2.
		if (missionRow > 2)
		{
			missionScroll = (byte)(missionRow - 2);
			missionRow = 2;
		}
		drawSelectedInfo();
		game.setState(12);
	}

	/**
	 * The index must be in an active slot; otherwise found stays -1 and the store into
	 * missionSlots throws. Type-2 missions take the required count of their item from the
	 * inventory. The method then frees the slot, grants the items, and wraps the reward and item
	 * text to width 156 for state 9.
	 */
	public final void finishMission(byte index)
	{
		rewardMission = index;
		missionStates[index] = 3;
		switch (sideMissionRows[index][4])
		{
		case 2:
			removeItem(findLastSlot(sideMissionRows[index][5]), sideMissionRows[index][5], sideMissionRows[index][6]);
			break;
		}
		byte found = -1;
		for (byte slot = 0; slot < missionSlots.length; slot++)
			if (missionSlots[slot] == index)
			{
				found = slot;
				break;
			}

		missionSlots[found] = -1;
		rebuildUnits();
		rewardLines = null;
		stageTable = null;
		iconPositions = null;
		iconSizes = null;
		String expText = (new StringBuffer()).append("Kinh nghi\u1EC7m:").append(expRewards[rewardMission]).append("|").toString();
		// Adds rewardCounts[index] copies of the reward item, for example five copies for mission 0.
		for (int i = 0; i < rewardCounts[rewardMission]; i++)
			game.battle.giveReward(rewardItemIds[rewardMission]);

		String rewardText = (new StringBuffer()).append(expText).append("C\u00E1c b\u00E0i vi\u1EBFt:").append(buildRecordString()).toString();
		rewardLines = game.wrapText(rewardText, 156);
		bodyOrder = null;
		snapshotHeroes();
		setState(PHASE_BAG_CHECK);
		game.setState(12);
	}

	/**
	 * Applies an event to every active mission whose state is below 3. Kind 1 adds value to the
	 * counter, but only while the mission is in state 1. Kind 2 sets the counter to value, capped
	 * at 127 to fit a byte, and can move a ready mission back to state 1 when the count drops
	 * below the requirement.
	 */
	public final void progress(int kind, byte index, short value)
	{
		for (int i = 0; i < missionSlots.length; i++)
			if (missionSlots[i] > -1 && missionStates[missionSlots[i]] < 3)
				switch (kind)
				{
				case 1: 
					if (missionStates[missionSlots[i]] == 1 && kind == sideMissionRows[missionSlots[i]][4] && index == sideMissionRows[missionSlots[i]][5])
					{
						// Compound byte addition, so the running count can wrap past 127 before
						// the cap check.
						missionProgress[missionSlots[i]] += value;
						if (missionProgress[missionSlots[i]] >= sideMissionRows[missionSlots[i]][6])
						{
							missionProgress[missionSlots[i]] = sideMissionRows[missionSlots[i]][6];
							missionStates[missionSlots[i]] = 2;
						}
					}
					break;

				case 2: 
					if (kind == sideMissionRows[missionSlots[i]][4] && index == sideMissionRows[missionSlots[i]][5])
					{
						value = value <= 127 ? value : 127;
						missionProgress[missionSlots[i]] = (byte)value;
						if (missionProgress[missionSlots[i]] >= sideMissionRows[missionSlots[i]][6])
						{
							missionProgress[missionSlots[i]] = sideMissionRows[missionSlots[i]][6];
							missionStates[missionSlots[i]] = 2;
						} else
						{
							missionStates[missionSlots[i]] = 1;
						}
					}
					break;
				}

	}

	/**
	 * Stores the phase and resets the cursors and counters that the phase uses; phases 0, 9, 10
	 * and 12 change nothing else.
	 */
	public final void setState(int state)
	{
		phase = (byte)state;
		switch (phase)
		{
		case PHASE_MAIN_MENU:
			return;

		case PHASE_MISSIONS:
			missionsExit = 0;
			buildVisibleList();
			drawSelectedInfo();
			return;

		case PHASE_UNIT_TABS:
			unitTabOpen = 0;
			equipUnit = 0;
			skillsUnit = 0;
			statsUnit = 0;
			defaultQty = 1;
			rebuildUnits();
			return;

		case PHASE_INVENTORY:
			bagGridOpen = 0;
			bagTab = 0;
			rebuildUnits();
			return;

		case PHASE_PAUSE:
			pauseMode = 0;
			return;

		case PHASE_SAVE_PROMPT:
			saveStep = 0;
			game.choice = 1;
			return;

		case PHASE_PAID_SERVICE:
			bonusD = 0;
			game.choice = 1;
			return;

		case PHASE_REWARD:
			rewardStep = 0;
			return;

		case PHASE_SHOP:
			shopReturn = 0;
			// The entry shown is chosen by shopRow offset by shopScroll.
			showEntryInfo(shopItemIds[shopRow + shopScroll]);
			return;

		case PHASE_BAG_CHECK:
		case PHASE_TRADE_MENU:
			return;

		case PHASE_SELL:
			sellStep = 0;
			return;

		case PHASE_BATTLE_MENU:
			return;

		case PHASE_CHALLENGE:
			screenMode = 0;
			resetPhase();
			return;

		// Page mode: fills the page list with stored entries whose packed code, in the high byte,
		// falls in one five-code group. swapCandidates is cleared before appending. With equipSlot at
		// 0, weaponSlots is filtered by the group in partyUnitIds[equipUnit], codes 11 to 30.
		// Otherwise armorSlots is filtered by equipSlot 1 to 4, codes 31 to 50, matching the codes
		// from encodeStage and encodeStageWide.
		case PHASE_EQUIP_SWAP:
			swapRow = 0;
			swapScroll = 0;
			if (equipSlot == 0)
			{
				swapCandidates = null;
				for (byte slot = 0; slot < weaponSlots.length; slot++)
				{
					byte id = (byte)(weaponSlots[slot][0] >> 8);
					switch (partyUnitIds[equipUnit])
					{
					case 0:
						if (id >= 11 && id <= 15)
							appendPageItem(weaponSlots[slot]);
						break;

					case 1:
						if (id >= 16 && id <= 20)
							appendPageItem(weaponSlots[slot]);
						break;

					case 2:
						if (id >= 21 && id <= 25)
							appendPageItem(weaponSlots[slot]);
						break;

					case 3:
						if (id >= 26 && id <= 30)
							appendPageItem(weaponSlots[slot]);
						break;
					}
				}

			} else
			{
				swapCandidates = null;
				for (byte slot = 0; slot < armorSlots.length; slot++)
				{
					byte id = (byte)(armorSlots[slot][0] >> 8);
					switch (equipSlot)
					{
					case 1:
						if (id >= 31 && id <= 35)
							appendPageItem(armorSlots[slot]);
						break;

					case 2:
						if (id >= 36 && id <= 40)
							appendPageItem(armorSlots[slot]);
						break;

					case 3:
						if (id >= 41 && id <= 45)
							appendPageItem(armorSlots[slot]);
						break;

					case 4:
						if (id >= 46 && id <= 50)
							appendPageItem(armorSlots[slot]);
						break;
					}
				}

			}
			return;
		}
	}

	/*
	 * Routes each key press to the handler for the current menu screen. These screens cover the main
	 * menu, the three inventory grids, the unit tabs, the bonus list, the save dialog and several
	 * confirm prompts. The byte field phase picks the screen. Inside each screen, small byte fields
	 * such as bagTab, bagGridOpen, unitTabOpen, pauseMode, saveStep, bonusD and actionState pick the sub-step, so a
	 * single key press moves exactly one of them. Grid screens share one cursor, cellRow and cellCol,
	 * and find their row with (cellRow << 2) + cellCol. Because of that, the three bags itemSlots,
	 * weaponSlots and armorSlots must each have at least four rows per cursor row that can be reached.
	 * Shared dialogs write their two-way answer into game.choice and keep a confirming flag here, so
	 * every screen must clear confirming before it hands control elsewhere.
	 */
	/**
	 * Holds both the inventory data and the cursor state for every menu screen. handleKey reads and
	 * writes these fields directly, and it expects the setup methods (setState, resetPhase,
	 * loadAttributes and others) to have filled the arrays first.
	 */
    /**
     * Its length of 4 sets how many tabs the phase 2 tab cursor wraps over.
     */
    private byte[]      iconIds     = { 80, 18, 81, 12 };
    /**
     * Its length of 2 is the clamp limit for missionTab in phase 1.
     */
    private byte[]      menuIds           = { 82, 83 };
    /**
     * Its length of 3 sets how many bag tabs bagTab wraps over in phase 3: 0 is items, 1 is
     * weaponSlots and 2 is armorSlots.
     *
     * Sprites of the three tabs along the top of the inventory view. The tab at position bagTab
     * gets the highlighted background.
     */
    private byte[]      actionIds         = { 86, 84, 85 };
    /**
     * Indexed by item index: column 0 is the display name and column 1 the description, which
     * showConsumableInfo and the text builders join with a full-width colon.
     */
    // Display names grouped by category.
    /**
     * Column 0 of each row is the display name that buildRecordString puts into the reward text.
     *
     * Indexed by the item id taken from the high byte of a row's first element; column 0 is the
     * displayed name.
     *
     * Indexed by an item id: [id][0] is the name and [id][1] the description that
     * updateDescription joins with a full-width colon.
     */
    String[][]      itemNames;
    /**
     * Stat labels indexed through buffTable and orderIndex when the unit detail text is built. The
     * seven entries match the seven indexes that orderIndex can produce.
     *
     * Indexed by stat code 0 to 6, the same codes the confirm switch maps to hp, mp, attack,
     * defense, speed, magic and luck.
     */
    private String[]   statNames            = { "Cuộc sống", "Mana", "Trong cuộc tấn công", "Phương pháp tấn công", "Crit", "Quốc phòng", "Tra\u0301nh" };
    /**
     * One row per pending unit index. Each row lists statNames indexes for the stat values found
     * at equipment[...][1..4]. Every row has four entries, so the detail loop reads entry[1]
     * through entry[4].
     *
     * One row of stat indexes into statNames per item group; buildItemText picks the row as (item
     * index - 11) / 5 and pairs its columns with array[1..4].
     *
     * Each row lists the stat codes stored in one bonuses layout, in storage order from element 1.
     * handleEquipSwapInput picks the row by unit id, so partyUnitIds values must be 0 to 3. drawStatsPanel
     * picks it by item type.
     *
     * Each row picks four of the seven statNames positions; orderIndex holds each of 0 to 6
     * exactly once.
     */
    private byte[][] buffTable    = {     { 2, 1, 4, 6 }, { 3, 0, 1, 6 },    { 2, 0, 1, 6 },    { 3, 2, 1, 4 } };
    /**
     * Maps each level-stat column, taken from array[2] onward, to a statNames index. Column 0
     * shows label 5, and columns 1..5 show labels 0..4.
     *
     * Order in which buildItemSummaryText reads statNames for the seven stat values at
     * array[2..8]; statNames[5] comes first.
     *
     * Stat order for per-level rows, starting at element 2: element 2 is magic (code 5), element 3
     * is hp and so on, ending with luck at element 8.
     */
    private byte[]         orderIndex         = { 5, 0, 1, 2, 3, 4, 6 };
    /**
     * Set by processPending and read by phase 9 to find which bag has no room. Each flag is cleared
     * as soon as its warning dialog opens.
     */
    private boolean bonusFull, equipFull;
    /**
     * Main menu cursor. mainMenuRow is the row inside the visible window (0..6) and mainMenuScroll is
     * the scroll offset, so the chosen entry is their sum.
     */
    private byte         mainMenuRow,      mainMenuScroll;
    /**
     * missionRowsShown is the number of visible rows in the phase 1 list. missionRow is the highlighted
     * row within that window, and missionScroll is the scroll offset.
     */
    private byte         missionRowsShown;
    /**
     * missionsExit decides where phase 1 exits to. missionTab is the clamped phase 1 category. unitTab picks
     * the phase 2 tab, and unitTabOpen tells whether phase 2 is choosing a tab (0) or working inside one
     * (1).
     */
    byte missionsExit, unitTab;
    /**
     * Tab 3 state. skillsUnit picks the unit, attributeCursor and attributeScroll form a scroll
     * window over attributeIndexes, and attributeCount is the window height.
     */
    private byte attributeScroll,attributeCount;
    /**
     * Unit picked on phase 2 tab 1, wrapped over partyUnitIds.
     *
     * Index into partyUnitIds; the id stored there is the unit whose slot is edited.
     */
    private byte equipUnit;
    /**
     * Tells where the 131072 mask leaves phase 2 tab 1 for: 0 returns to the tab row, 1 calls
     * game.setState(2).
     */
    byte detailMode;
    /**
     * In phase 3, bagGridOpen 0 means a bag tab is being chosen and 1 means the grid is being
     * browsed. bagTab is the chosen bag, 0..2.
     */
    private byte   bagTab;
    /**
     * Records how phase 3 was entered. The 131072 mask reads it to pick the return path, and value
     * 2 sends the grid back to local state 9.
     */
    byte   bagReturn;
    /**
     * In phase 9 it records which bag was full (0..2). In the grid option dialog it is the index
     * into actionOptions.
     *
     * Records which bag overflowed (0, 1 or 2) so that the later confirm step opens the matching
     * info view.
     *
     * Which grant failed when the full-bag dialog opened: 0 when itemsFull was raised, 1 for
     * bonusFull, 2 for equipFull; copied into bagTab when the player takes option 0.
     */
    private byte  boxCursor;
    /**
     * Sub-step of the grid action dialog: 0 choose option, 1 confirm use, 2 result message, 3 pick
     * drop count, 4 confirm drop, 5 pick target, 6 after use.
     *
     * Reward flow step: 0 grants rewards and handles overflow, 1 counts points into the party, and 2
     * hands each key press to skill learning.
     *
     * Dialog step shared by buying and selling: 0 is the quantity picker (props only), 1 is the
     * confirmation message, and 2 is the result message that the next confirm closes.
     *
     * Selects the dialog drawn in phase 1 while confirming is set: 0 asks to pay the spin price, 1
     * reports too little gold and closes on the next 327712 press.
     */
    private byte actionState;
    /**
     * Option codes offered in the grid dialog, set through setChoiceList. Code 0 is use or open
     * and code 1 is drop.
     */
    private byte[]      actionOptions;
    /**
     * True while a dialog is drawn over the current screen. While it is set, navigation keys drive
     * the dialog instead of the cursor.
     *
     * While true, the open grid draws a box chosen by actionState instead of its four direction
     * arrows.
     *
     * True while the overflow prompt is shown; while it is set, the confirm key picks from
     * game.choice instead of granting rewards again.
     *
     * True while a dialog is open; in phases 1 and 4 it turns the sideways keys into toggling
     * game.choice, and in phase 4 it holds the reward sequence in updateAnimation.
     */
    boolean confirming;
    /**
     * X of the first choice in the box, set by setChoiceList. optionSpacing holds the spacing between
     * choices.
     */
    private short choiceX;
    /**
     * Prompt text chosen to match the bag that could not take the reward.
     */
    private String message;
    /**
     * cellCol (0..3) and cellRow form the grid cursor. cellW picks the use target within
     * partyUnitIds. pauseRow and pauseScroll are the row and scroll offset of the phase 4 list.
     *
     * Cursor cell 0 to 11 within the visible page: column cellCol % 4, row cellCol / 4.
     *
     * First grid row shown. Page row r, column c maps to grid index ((r + cellRow) << 2) + c.
     *
     * cellCol and cellRow form the grid cursor, and the same four-wide index is used for all three
     * bag tables.
     */
    private byte    cellCol,         cellRow,         cellW,       pauseRow, pauseScroll;
    /**
     * bonusA remembers which defaultQty was assigned to battle.partyIds[1], and -1 means none. saveStep
     * and bonusD are the sub-steps of phases 5 and 6, and saveExit picks where phase 5 exits
     * to.
     *
     * Position within partyUnitIds of battle.partyIds[1]. It stays 0 when that member is not in
     * the party.
     */
    private byte bonusA, saveExit;
    /**
     * Read after applyItemEffect. When it is non-zero, the action dialog stays in state 6 instead
     * of showing the used message.
     *
     * Result of applyItemEffect: 0 means applied and consumed, 1 means refused with a common suffix
     * added to the message, 2 means refused with the message shown as it is.
     */
    byte actionBlocked;
    /**
     * Drop quantity, reset to 1 when the drop step starts and then changed by cycleQuantity.
     *
     * Quantity chosen in the picker. cycleQuantity keeps it between 1 and the current maximum, and
     * it is reset to 1 each time a dialog opens.
     */
    private byte    chosenQuantity;
    /**
     * True while the tab 1 detail panel is open. Any handled key then only closes it.
     */
    private boolean active;
    /**
     * Cursor of the phase 10 three-way choice, clamped to 0..2.
     */
    private byte    tradeChoice;
    private boolean confirmed;
    /**
     * Price tier, used as the row of spinPrices, levelMatrix and boardRewards, so it must
     * stay within 0 to 4, the row count of the first two.
     */
    byte           spinTier;
    
    // Dispatches the pressed keys to the handler of the current menu phase.
    public final void handleKey()
    {
        // When the pending flag is set, the whole call is used to reset pending state. No key is
        // handled until a later call.
        if(this.descriptionShown)
        {
            this.resetPending();
            return;
        }
        // Each case reads only its own sub-state fields. Most branches end after the first
        // matching key mask, so two keys pressed together never both act in one call.
        switch (this.phase)
        {
            // Phases 14, 13, 12, 11, 8 and 7 handle input entirely in their own methods.
            case PHASE_EQUIP_SWAP:
                this.handleEquipSwapInput();
                break;
            case PHASE_CHALLENGE:
                this.handleChallengeInput();
				break;
            case PHASE_BATTLE_MENU:
				this.handleBattleMenuInput();
                break;
            case PHASE_SELL:
                this.handleSellInput();
                break;
            // Three-way menu. tradeChoice 0 and 1 each open a list screen, and 2 leaves through
            // game.setState(2).
            case PHASE_TRADE_MENU:
                if(KeyState.isPressed(327712))
                {
                    switch (this.tradeChoice)
                    {
                        case 0:
                            this.setState(PHASE_SHOP);
                            // resetPhase runs after setState so that the list is built for the
                            // state just entered.
                            this.resetPhase();
                            break;
                        case 1:
                            this.setState(PHASE_SELL);
                            this.resetPhase();
                            break;
                        case 2:
                            this.game.setState(2);
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(16400))
                {
                    // Clamps instead of wrapping. From 0, the pre-decrement gives -1 and the value
                    // is put back to 0.
                    this.tradeChoice = --this.tradeChoice < 0 ? 0 : this.tradeChoice;
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    // Clamps at the top in the same way. From 2, the pre-increment gives 3 and the
                    // value falls back to 2.
                    this.tradeChoice = ++this.tradeChoice > 2 ? 2 : this.tradeChoice;
                    break;
                }
                if(KeyState.isPressed(131072))
                {
                    this.game.setState(2);
                    break;
                }
                break;
            // Checks bag space before pending items are handed out. If a bag is full, it offers to
            // open that bag so space can be made.
            case PHASE_BAG_CHECK:
                if(KeyState.isPressed(327712))
                {
                    if(!this.confirming)
                    {
                        // processPending sets the three full flags. They are checked in a fixed
                        // order, items then bonus then armor, and only the first full bag gets a
                        // dialog on this press.
                        this.processPending();
                        if(this.itemsFull)
                        {
                            // The flag is cleared so that the next confirm moves on to the next
                            // bag instead of showing the same warning again.
                            this.itemsFull = false;
                            this.confirming = true;
                            // boxCursor records which bag this warning is about (0 items, 1 bonus,
                            // 2 armor). The later yes answer uses it as bagTab.
                            this.boxCursor = 0;
                            this.game.choice = 0;
                            this.message = "Props ba lô không gian,";
                            break;
                        }
                        if(this.bonusFull)
                        {
                            this.bonusFull = false;
                            this.confirming = true;
                            this.boxCursor = 1;
                            this.game.choice = 0;
                            this.message = "Ba lô vũ khí không gian,";
                            break;
                        }
                        if(this.equipFull)
                        {
                            this.equipFull = false;
                            this.confirming = true;
                            this.boxCursor = 2;
                            this.game.choice = 0;
                            this.message = "Armor ba lô không gian,";
                            break;
                        }
                        // No bag is full, so the pending items are applied at once.
                        this.applyPendingItems();
                        break;
                    }
                    // A dialog is open and game.choice holds the answer: 0 opens the full bag, 1
                    // applies the items anyway.
                    switch (this.game.choice)
                    {
                        case 0:
                            // Opens the bag grid directly (bagGridOpen 1) on the full bag. bagReturn 2
                            // makes the 131072 mask return to state 9, so the space check runs
                            // again.
                            this.setState(PHASE_INVENTORY);
                            this.bagGridOpen = 1;
                            this.bagTab = this.boxCursor;
                            this.bagReturn = 2;
                            this.confirming = false;
                            this.boxCursor = 0;
                            // Shows the info for the cell at the current grid cursor. This state
                            // path does not reset cellRow and cellCol.
                            switch (this.bagTab)
                            {
                                case 0:
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                case 2:
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                            }
                            break;
                        case 1:
                            this.confirming = false;
                            this.applyPendingItems();
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(16400))
                {
                    // Either mask flips game.choice between 0 and 1, because the dialog has
                    // exactly two answers.
                    this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                    break;
                }
                if(!KeyState.isPressed(131072))
                    break;
                // Closing the dialog with 131072 counts as choosing to apply the pending items.
                if(this.confirming)
                {
                    this.confirming = false;
                    this.applyPendingItems();
                    break;
                }
                break;
            case PHASE_SHOP:
                this.handleShopInput();
                break;
            case PHASE_REWARD:
                this.handleRewardInput();
                break;
            // Paid service prompt. bonusD 0 is the yes/no question, and 1 or 2 show the result
            // until the 262176 mask closes it.
            case PHASE_PAID_SERVICE:
                switch (this.bonusD)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            switch (this.game.choice)
                            {
                                case 0:
                                    // The check is inclusive, so a balance of exactly 500 still
                                    // pays and leaves 0.
                                    if(this.gold >= 500)
                                    {
                                        // addGold receives the cost as a negative amount. The
                                        // battle-side effect runs only after the gold has been
                                        // taken.
                                        this.addGold(-500);
                                        this.bonusD = 1;
                                        this.game.battle.refreshMovers();
                                        break;
                                    }
                                    else
                                    {
                                        // Too little gold. Step 2 shows the failure result and
                                        // confirmed is set for it.
                                        this.bonusD = 2;
                                        this.confirmed = true;
                                        break;
                                    }
                                case 1:
                                    // Declining moves to local state 5 with saveExit 1, so
                                    // that screen later exits through game.setState(2).
                                    this.setState(PHASE_SAVE_PROMPT);
                                    this.saveExit = 1;
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        this.setState(PHASE_SAVE_PROMPT);
                        this.saveExit = 1;
                        break;
                    case 1:
                    case 2:
                        // Both result steps wait only for the 262176 mask. closeDialog(3) runs
                        // before the state change.
                        if(KeyState.isPressed(262176))
                        {
                            this.closeDialog(3);
                            this.setState(PHASE_SAVE_PROMPT);
                            this.saveExit = 1;
                            break;
                        }
                        break;
                }
                break;
            // Save-style prompt. saveStep 0 asks, 1 does the work, 2 waits for the result to be
            // closed. saveExit (0, 1 or 2) picks the exit.
            case PHASE_SAVE_PROMPT:
                switch (this.saveStep)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            switch (this.game.choice)
                            {
                                case 0:
                                    // A yes answer only marks step 1. saveAllData runs on the next
                                    // handleKey call, whatever keys are pressed then.
                                    this.saveStep = 1;
                                    break;
                                case 1:
                                    switch (this.saveExit)
                                    {
                                        case 0:
                                            this.setState(PHASE_MAIN_MENU);
                                            break;
                                        case 1:
                                            this.game.setState(2);
                                            break;
                                    }
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // No, or the 131072 mask, exits at once. saveExit 0 returns to local
                        // state 0 and 1 calls game.setState(2). Value 2 is handled only after
                        // saveAllData.
                        switch (this.saveExit)
                        {
                            case 0:
                                this.setState(PHASE_MAIN_MENU);
                                break;
                            case 1:
                                this.game.setState(2);
                                break;
                        }
                        break;
                    case 1:
                        // Step 1 needs no key. It runs saveAllData once and moves straight to the
                        // result step.
                        this.saveAllData();
                        this.saveStep = 2;
                        break;
                    case 2:
                        if(KeyState.isPressed(262176))
                        {
                            switch (this.saveExit)
                            {
                                case 0:
                                    this.setState(PHASE_MAIN_MENU);
                                    break;
                                case 1:
                                    this.game.setState(2);
                                    break;
                                case 2:
                                    this.game.setState(18);
                                    break;
                            }
                            break;
                        }
                        break;
                }
                break;
            // Side menu of five entries, chosen by pauseRow + pauseScroll. Sub-modes 1 and 2 hand
            // every key to game-level handlers until those handlers change pauseMode.
            case PHASE_PAUSE:
                switch (this.pauseMode)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            // Entry 4 opens this confirm. Answer 0 calls game.startLoading(1, 4)
                            // and both answers close the dialog.
                            if(this.confirming)
                            {
                                switch (this.game.choice)
                                {
                                    case 0:
                                        this.game.startLoading(1, 4);
                                        this.confirming = false;
                                        break;
                                    case 1:
                                        this.confirming = false;
                                        break;
                                }
                                break;
                            }
                            // Entry index = row in window + scroll offset. With five entries and
                            // pauseScroll fixed at 0, this is just pauseRow.
                            switch (this.pauseRow + this.pauseScroll)
                            {
                                case 0:
                                    // Uses the smsMall description path when hasPendingAction
                                    // allows it. Otherwise a fixed message goes to setDescription.
                                    if(this.hasPendingAction())
                                    {
                                        this.game.smsMall.show();
                                        this.game.smsMall.state = 0;
                                        this.game.smsMall.refreshDescription();
                                        break;
                                    }
                                    this.setDescription("SMS Mall không mở cửa.");
                                    break;
                                case 1:
                                    // Goes back to whatever game state was active before this
                                    // menu.
                                    this.game.setState(this.game.previousState);
                                    break;
                                case 2:
                                    this.pauseMode = 1;
                                    break;
                                case 3:
                                    this.pauseMode = 2;
                                    this.game.resetHelp();
                                    break;
                                case 4:
                                    this.confirming = true;
                                    // The confirm dialog starts on answer 1, so an accidental
                                    // confirm does not trigger loading.
                                    this.game.choice = 1;
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(4100))
                        {
                            if(!this.confirming)
                            {
                                // Moves up one row. Above row 0 it scrolls, and past scroll 0 it
                                // wraps to the last row.
                                this.pauseRow--;
                                if(this.pauseRow < 0)
                                {
                                    this.pauseRow = 0;
                                    this.pauseScroll--;
                                    if(this.pauseScroll < 0)
                                    {
                                        // pauseMenuSprites.length - 5 = 0, so the wrap goes to pauseScroll
                                        // 0 with pauseRow 4, the fifth entry.
                                        this.pauseScroll = (byte)(this.pauseMenuSprites.length - 5);
                                        this.pauseRow = 4;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(8448))
                        {
                            if(!this.confirming)
                            {
                                this.pauseRow++;
                                if(this.pauseRow > 4)
                                {
                                    this.pauseRow = 4;
                                    this.pauseScroll++;
                                    // The limit is pauseMenuSprites.length - 4 - 1 = 0, so one step past
                                    // row 4 wraps back to entry 0.
                                    if(this.pauseScroll > this.pauseMenuSprites.length - 4 - 1)
                                    {
                                        this.pauseScroll = 0;
                                        this.pauseRow = 0;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            if(this.confirming)
                            {
                                this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                                break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            if(this.confirming)
                            {
                                this.game.choice = this.game.choice == 0 ? (byte)1 : (byte)0;
                                break;
                            }
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // The 131072 mask closes an open confirm first. It leaves for
                        // previousState only when no dialog is open.
                        if(this.confirming)
                        {
                            this.confirming = false;
                            break;
                        }
                        this.game.setState(this.game.previousState);
                        break;
                    case 1:
                        // While pauseMode is 1, every key goes to game.handleSettingsInput. This method does
                        // not reset pauseMode here.
                        this.game.handleSettingsInput();
                        break;
                    case 2:
                        this.game.handleHelp();
                        break;
                }
                break;
            // Inventory screen. bagGridOpen 0 is choosing a bag with bagTab, and bagGridOpen 1 is
            // browsing that bag's grid.
            case PHASE_INVENTORY:
                switch (this.bagGridOpen)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            // Entering a bag always starts at the top-left cell with no dialog
                            // open.
                            this.boxCursor = 0;
                            this.confirming = false;
                            this.bagGridOpen = 1;
                            this.cellRow = 0;
                            this.cellCol = 0;
                            // The grid reads a different array for each bag: itemSlots column 0
                            // for items, and whole rows of weaponSlots or armorSlots.
                            switch (this.bagTab)
                            {
                                case 0:
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                case 2:
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            // Wraps over the three bags. From 0 the pre-decrement gives -1, which
                            // becomes actionIds.length - 1 = 2.
                            this.bagTab = --this.bagTab < 0 ? (byte)(this.actionIds.length - 1) : this.bagTab;
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.bagTab = ++this.bagTab > this.actionIds.length - 1 ? 0 : this.bagTab;
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // Leaving the bag chooser depends on bagReturn. 0 goes to local state 0, 3 to
                        // local state 12, 4 to game state 2, and 1, 2 and 5 stay here.
                        switch (this.bagReturn)
                        {
                            case 0:
                                this.setState(PHASE_MAIN_MENU);
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                this.setState(PHASE_BATTLE_MENU);
                                break;
                            case 4:
                                this.game.setState(2);
                                break;
                            case 5:
                                break;
                        }
                        break;
                    case 1:
                        // Each bag repeats the same key handling. They differ in the array shown,
                        // the options offered, and the remove method used.
                        switch (this.bagTab)
                        {
                            case 0:
                                if(KeyState.isPressed(327712))
                                {
                                    // While the action dialog is open, confirm moves the
                                    // actionState machine forward one step instead of acting on
                                    // the grid.
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                // Options come from actionOptions, so boxCursor
                                                // picks a code, not a fixed action. Code 0 starts
                                                // use and code 1 starts drop.
                                                switch (this.actionOptions[this.boxCursor])
                                                {
                                                    case 0:
                                                        // Item ids below 10 first go to target selection
                                                        // (state 5). Higher ids go straight to the use
                                                        // confirmation.
                                                        if(this.itemSlots[(this.cellRow << 2) + this.cellCol][0] < 10)
                                                        {
                                                            this.actionState = 5;
                                                            break;
                                                        }
                                                        this.actionState = 1;
                                                        this.message = "OK để sử dụng?";
                                                        break;
                                                    case 1:
                                                        this.actionState = 3;
                                                        // The drop count starts at 1 each time the drop step
                                                        // is entered.
                                                        this.chosenQuantity = 1;
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                // State 6 is set before applyItemEffect so that a
                                                // blocked use (actionBlocked non-zero) leaves the
                                                // dialog in state 6 without the used message.
                                                this.actionState = 6;
                                                // The effect receives the flat cell index, for
                                                // example cellRow 2 and cellCol 1 give (2 << 2) + 1
                                                // = 9.
                                                this.applyItemEffect((byte)((this.cellRow << 2) + this.cellCol));
                                                if(this.actionBlocked != 0)
                                                    break;
                                                this.actionState = 2;
                                                this.message = "Đã được sử dụng";
                                                break;
                                            case 2:
                                                this.confirming = false;
                                                // Closing the result reloads the cell info, because
                                                // the item id at the cursor may have changed.
                                                this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                                break;
                                            case 3:
                                                this.actionState = 4;
                                                this.message = "OK vứt bỏ nó?";
                                                break;
                                            case 4:
                                                this.actionState = 2;
                                                // The confirmed drop removes chosenQuantity units of
                                                // the item at this cell. It passes the cell index
                                                // and the item id read before removal.
                                                this.removeItem((byte)((this.cellRow << 2) + this.cellCol), this.itemSlots[(this.cellRow << 2) + this.cellCol][0], this.chosenQuantity);
                                                this.message = "Đã được bỏ đi.";
                                                break;
                                            case 5:
                                                this.actionState = 1;
                                                this.message = "OK để sử dụng?";
                                                break;
                                            case 6:
                                                this.confirming = false;
                                                break;
                                        }
                                        break;
                                    }
                                    // Only cells whose item id is not negative open the option
                                    // dialog, so empty cells ignore confirm.
                                    if(this.itemSlots[(this.cellRow << 2) + this.cellCol][0] > -1)
                                    {
                                        this.confirming = true;
                                        this.actionState = 0;
                                        this.cellW = 0;
                                        // Items offer both use (0) and drop (1). cellW is reset so
                                        // that target selection starts at the first pending unit.
                                        this.setChoiceList(new byte[]{0, 1});
                                        break;
                                    }
                                    break;
                                }
                                // Runs on the first press and also while the mask is held, with 10
                                // passed to isRepeating. Held keys then keep changing the drop
                                // count or moving the cursor.
                                if(KeyState.isPressed(4100) || KeyState.isRepeating(4100, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                // Only the drop count step reacts to this mask
                                                // inside the dialog. It passes -1 and the cell's
                                                // column 1 to cycleQuantity.
                                                this.cycleQuantity(-1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    // Outside a dialog this branch moves the cursor up a row when
                                    // cellRow is above 0.
                                    if(this.cellCol / 4 > 0)
                                    {
                                        this.cellCol -= 4;
                                    }
                                    else if(this.cellRow > 0)
                                    {
                                        this.cellRow--;
                                    }
                                    // Info is redrawn after every cursor move, even when the
                                    // cursor was already at an edge.
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                }
                                if(KeyState.isPressed(8448) || KeyState.isRepeating(8448, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                this.cycleQuantity(1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol / 4 < 2)
                                    {
                                        this.cellCol += 4;
                                    }
                                    else if(this.cellRow < this.itemCapacity / 4 - 3)
                                    {
                                        // The row only goes up to itemCapacity / 4 - 3, which is
                                        // 3 with the default of 24.
                                        this.cellRow++;
                                    }
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                // The option cursor clamps at 0 instead of wrapping.
                                                this.boxCursor = --this.boxCursor < 0 ? 0 : this.boxCursor;
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                // Target selection also clamps at 0, so the first
                                                // pending unit is the lowest choice.
                                                this.cellW = --this.cellW < 0 ? 0 : this.cellW;
                                                break;
                                        }
                                        break;
                                    }
                                    // Wraps within the row. Pressing 16400 on column 0 jumps to
                                    // column 3, and any other column moves left by one.
                                    if(this.cellCol % 4 == 0)
                                    {
                                        this.cellCol += 3;
                                    }
                                    else
                                    {
                                        this.cellCol--;
                                    }
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                // Clamps at the last option. With options {0, 1},
                                                // boxCursor stops at 1.
                                                this.boxCursor = (byte)(++this.boxCursor > this.actionOptions.length - 1 ? this.actionOptions.length - 1 : this.boxCursor);
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                // The target index is capped at partyUnitIds.length -
                                                // 1, for example 2 when there are three units.
                                                this.cellW = (byte)(++this.cellW > this.partyUnitIds.length - 1 ? this.partyUnitIds.length - 1 : this.cellW);
                                                break;
                                        }
                                        break;
                                    }
                                    // Wraps within the row the other way, so column 3 goes back to
                                    // column 0.
                                    if(this.cellCol % 4 == 3)
                                    {
                                        this.cellCol -= 3;
                                    }
                                    else
                                    {
                                        this.cellCol++;
                                    }
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                // 131072 steps back through the dialog. Confirm use goes back to
                                // target or options, drop confirm goes back to count, and the
                                // other states go to options or close.
                                if(this.confirming)
                                {
                                    switch (this.actionState)
                                    {
                                        case 0:
                                            this.confirming = false;
                                            break;
                                        case 1:
                                            // Backing out of the use confirmation goes to target
                                            // selection for ids below 10 and to the option list
                                            // for the rest, the same order as on the way in.
                                            if(this.itemSlots[(this.cellRow << 2) + this.cellCol][0] < 10)
                                            {
                                                this.actionState = 5;
                                                break;
                                            }
                                            this.actionState = 0;
                                            break;
                                        case 2:
                                            this.confirming = false;
                                            break;
                                        case 3:
                                            this.actionState = 0;
                                            break;
                                        case 4:
                                            this.actionState = 3;
                                            break;
                                        case 5:
                                            this.actionState = 0;
                                            break;
                                        case 6:
                                            this.confirming = false;
                                            break;
                                    }
                                    break;
                                }
                                // With no dialog open, 131072 leaves the grid based on bagReturn. 0, 3
                                // and 4 go back to the bag chooser, 1 goes to local state 7, 2
                                // goes to local state 9, and 5 leaves the game state.
                                switch (this.bagReturn)
                                {
                                    case 0:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 1:
                                        this.setState(PHASE_REWARD);
                                        break;
                                    case 2:
                                        this.setState(PHASE_BAG_CHECK);
                                        break;
                                    case 3:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 4:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 5:
                                        // The wheel description is restored before game state 18 is
                                        // entered.
                                        this.updateDescription();
                                        this.game.setState(18);
                                        break;
                                }
                                break;
                            case 1:
                                // Second bag. Same cursor and dialog layout as items, but without
                                // use or target steps.
                                if(KeyState.isPressed(327712))
                                {
                                    if(!this.confirming)
                                    {
                                        // A row counts as occupied when its element 0 is greater
                                        // than -1. Occupied rows open a dialog with only option
                                        // code 1, drop.
                                        if(this.weaponSlots[(this.cellRow << 2) + this.cellCol][0] > -1)
                                        {
                                            this.confirming = true;
                                            this.actionState = 0;
                                            this.setChoiceList(new byte[]{1});
                                            break;
                                        }
                                        break;
                                    }
                                    switch (this.actionState)
                                    {
                                        case 0:
                                            switch (this.actionOptions[this.boxCursor])
                                            {
                                                case 0:
                                                    this.confirming = false;
                                                    // Option 0 jumps into the phase 2 unit tab
                                                    // (unitTab 1) already opened (unitTabOpen 1), and clears
                                                    // the detail text so an old panel is not shown.
                                                    this.setState(PHASE_UNIT_TABS);
                                                    this.unitTabOpen = 1;
                                                    this.unitTab = 1;
                                                    this.detailPanel.lines = null;
                                                    break;
                                                case 1:
                                                    this.actionState = 4;
                                                    // Drop here has no count step. It goes straight to
                                                    // the drop confirmation.
                                                    this.message = "OK vứt bỏ nó?";
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            break;
                                        case 2:
                                            this.confirming = false;
                                            this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                            break;
                                        case 3:
                                            break;
                                        case 4:
                                            this.actionState = 2;
                                            // Removes the whole entry at the flat cell index and
                                            // shows the dropped message in state 2.
                                            this.removeWeapon((byte)((this.cellRow << 2) + this.cellCol));
                                            this.message = "Đã được bỏ đi.";
                                            break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(4100) || KeyState.isRepeating(4100, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                this.cycleQuantity(-1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    // Same cursor movement as the item grid, but info is redrawn
                                    // from the weaponSlots row.
                                    if(this.cellCol / 4 > 0)
                                    {
                                        this.cellCol -= 4;
                                    }
                                    else if(this.cellRow > 0)
                                    {
                                        this.cellRow--;
                                    }
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(8448) || KeyState.isRepeating(8448, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                this.cycleQuantity(1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol / 4 < 2)
                                    {
                                        this.cellCol += 4;
                                    }
                                    else if(this.cellRow < this.itemCapacity / 4 - 3)
                                    {
                                        this.cellRow++;
                                    }
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                // Only the option cursor moves in this dialog. Every
                                                // other state ignores the mask.
                                                this.boxCursor = --this.boxCursor < 0 ? 0 : this.boxCursor;
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol % 4 == 0)
                                    {
                                        this.cellCol += 3;
                                    }
                                    else
                                    {
                                        this.cellCol--;
                                    }
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                this.boxCursor = (byte)(++this.boxCursor > this.actionOptions.length - 1 ? this.actionOptions.length - 1 : this.boxCursor);
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol % 4 == 3)
                                    {
                                        this.cellCol -= 3;
                                    }
                                    else
                                    {
                                        this.cellCol++;
                                    }
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                // Backing out here skips any count step. The drop confirmation (4)
                                // returns directly to the option list.
                                if(this.confirming)
                                {
                                    switch (this.actionState)
                                    {
                                        case 0:
                                            this.confirming = false;
                                            break;
                                        case 1:
                                            this.actionState = 0;
                                            break;
                                        case 2:
                                            this.confirming = false;
                                            break;
                                        case 3:
                                            break;
                                        case 4:
                                            this.actionState = 0;
                                            break;
                                        case 5:
                                            break;
                                    }
                                    break;
                                }
                                // Exits through the same bagReturn table as the item grid, so both
                                // bags return to the same place.
                                switch (this.bagReturn)
                                {
                                    case 0:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 1:
                                        this.setState(PHASE_REWARD);
                                        break;
                                    case 2:
                                        this.setState(PHASE_BAG_CHECK);
                                        break;
                                    case 3:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 4:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 5:
                                        this.updateDescription();
                                        this.game.setState(18);
                                        break;
                                }
                                break;
                            // Third bag. It mirrors weaponSlots handling but reads armorSlots and
                            // removes through removeArmor.
                            case 2:
                                if(KeyState.isPressed(327712))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                switch (this.actionOptions[this.boxCursor])
                                                {
                                                    case 0:
                                                        this.confirming = false;
                                                        this.setState(PHASE_UNIT_TABS);
                                                        this.unitTabOpen = 1;
                                                        this.unitTab = 1;
                                                        // Like the bonus bag, option 0 opens the unit tab
                                                        // directly with a cleared detail panel.
                                                        this.detailPanel.lines = null;
                                                        break;
                                                    case 1:
                                                        this.actionState = 4;
                                                        this.message = "OK vứt bỏ nó?";
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                this.confirming = false;
                                                this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                this.actionState = 2;
                                                // The flat cell index is the only argument, so the
                                                // whole armor entry at this cell is removed.
                                                this.removeArmor((byte)((this.cellRow << 2) + this.cellCol));
                                                this.message = "Đã được bỏ đi.";
                                                break;
                                        }
                                        break;
                                    }
                                    // Empty armor cells (element 0 negative) do not open the
                                    // dialog.
                                    if(this.armorSlots[(this.cellRow << 2) + this.cellCol][0] > -1)
                                    {
                                        this.confirming = true;
                                        this.actionState = 0;
                                        this.setChoiceList(new byte[]{1});
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(4100) || KeyState.isRepeating(4100, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                this.cycleQuantity(-1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol / 4 > 0)
                                    {
                                        this.cellCol -= 4;
                                    }
                                    else if(this.cellRow > 0)
                                    {
                                        this.cellRow--;
                                    }
                                    // Every cursor move redraws armor info for the new cell.
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(8448) || KeyState.isRepeating(8448, 10))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 2:
                                                break;
                                            case 3:
                                                this.cycleQuantity(1, this.itemSlots[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol / 4 < 2)
                                    {
                                        this.cellCol += 4;
                                    }
                                    else if(this.cellRow < this.itemCapacity / 4 - 3)
                                    {
                                        this.cellRow++;
                                    }
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                this.boxCursor = --this.boxCursor < 0 ? 0 : this.boxCursor;
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol % 4 == 0)
                                    {
                                        this.cellCol += 3;
                                    }
                                    else
                                    {
                                        this.cellCol--;
                                    }
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    if(this.confirming)
                                    {
                                        switch (this.actionState)
                                        {
                                            case 0:
                                                this.boxCursor = (byte)(++this.boxCursor > this.actionOptions.length - 1 ? this.actionOptions.length - 1 : this.boxCursor);
                                                break;
                                            case 1:
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    if(this.cellCol % 4 == 3)
                                    {
                                        this.cellCol -= 3;
                                    }
                                    else
                                    {
                                        this.cellCol++;
                                    }
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                if(this.confirming)
                                {
                                    switch (this.actionState)
                                    {
                                        case 0:
                                            this.confirming = false;
                                            break;
                                        case 1:
                                            this.actionState = 0;
                                            break;
                                        case 2:
                                            this.confirming = false;
                                            break;
                                        case 3:
                                            break;
                                        case 4:
                                            this.actionState = 0;
                                            break;
                                        case 5:
                                            break;
                                    }
                                    break;
                                }
                                // Uses the same bagReturn exit table as the other two bags.
                                switch (this.bagReturn)
                                {
                                    case 0:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 1:
                                        this.setState(PHASE_REWARD);
                                        break;
                                    case 2:
                                        this.setState(PHASE_BAG_CHECK);
                                        break;
                                    case 3:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 4:
                                        this.bagGridOpen = 0;
                                        break;
                                    case 5:
                                        this.updateDescription();
                                        this.game.setState(18);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Unit screen. unitTabOpen 0 picks one of iconIds.length tabs, and unitTabOpen 1 hands keys to the
            // handler of the chosen tab.
            case PHASE_UNIT_TABS:
                switch (this.unitTabOpen)
                {
                    default:
                        break;
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            this.unitTabOpen = 1;
                            switch (this.unitTab)
                            {
                                case 0:
                                    break;
                                case 1:
                                    // Opening tab 1 from the tab row sets detailMode 0, so 131072
                                    // later returns to the tab row instead of leaving the game
                                    // state.
                                    this.detailMode = 0;
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    // Tab 3 loads attributes for the last skillsUnit when it is
                                    // opened, so its list is ready before the first key.
                                    this.loadAttributes(this.skillsUnit);
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            // Wraps over four tabs. From 0 the pre-decrement gives -1, which
                            // becomes 3.
                            this.unitTab = (byte)(--this.unitTab < 0 ? this.iconIds.length - 1 : this.unitTab);
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.unitTab = ++this.unitTab > this.iconIds.length - 1 ? 0 : this.unitTab;
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // Leaving the tab row goes back to local state 0.
                        this.setState(PHASE_MAIN_MENU);
                        break;
                    case 1:
                        switch (this.unitTab)
                        {
                            case 0:
                                if(KeyState.isPressed(327712))
                                {
                                    this.unitTabOpen = 0;
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    // Cycles statsUnit over the pending units with wrap-around at both
                                    // ends.
                                    this.statsUnit = --this.statsUnit < 0 ? (byte)(this.partyUnitIds.length - 1) : this.statsUnit;
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    this.statsUnit = ++this.statsUnit > this.partyUnitIds.length - 1 ? 0 : this.statsUnit;
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.unitTabOpen = 0;
                                break;
                            case 1:
                                if(KeyState.isPressed(327712))
                                {
                                    // While the detail panel is open, confirm only closes it.
                                    // Otherwise it moves to local state 14.
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    this.setState(PHASE_EQUIP_SWAP);
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // Changing unit resets equipSlot to the item row, so the row shown
                                    // always exists for the new unit.
                                    this.equipUnit = --this.equipUnit < 0 ? (byte)(this.partyUnitIds.length - 1) : this.equipUnit;
                                    this.equipSlot = 0;
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    this.equipUnit = ++this.equipUnit > this.partyUnitIds.length - 1 ? 0 : this.equipUnit;
                                    this.equipSlot = 0;
                                    break;
                                }
                                if(KeyState.isPressed(4100))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // equipSlot covers five rows (0..4) and wraps at both ends, for
                                    // example 0 minus 1 gives 4.
                                    this.equipSlot--;
                                    if(this.equipSlot < 0)
                                    {
                                        this.equipSlot = 4;
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(8448))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    this.equipSlot++;
                                    if(this.equipSlot > 4)
                                    {
                                        this.equipSlot = 0;
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(131072))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // With no panel open, 131072 returns to the tab row or leaves
                                    // through game.setState(2), depending on detailMode.
                                    switch (this.detailMode)
                                    {
                                        case 0:
                                            this.unitTabOpen = 0;
                                            break;
                                        case 1:
                                            this.game.setState(2);
                                            break;
                                    }
                                    break;
                                }
                                // Mask 1 builds detail text for the row at equipSlot and opens the
                                // panel. Rows whose first value is negative show nothing.
                                if(KeyState.isPressed(1))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // The old text is cleared first, so a row without data leaves
                                    // the panel empty.
                                    this.detailPanel.lines = null;
                                    short[] entry = null;
                                    byte itemIndex = 0;
                                    byte tier = 0;
                                    byte skill = 0;
                                    byte level = 0;
                                    String text = "";
                                    if(this.equipSlot == 0)
                                    {
                                        // Row 0 reads the unit's item stats: a packed title in
                                        // element 0, then values at 1..4.
                                        entry = this.game.battle.equipment[this.partyUnitIds[this.equipUnit]];
                                        if(entry[0] > -1)
                                        {
                                            // The packed short is split into high and low bytes,
                                            // for example 0x0203 gives itemIndex 2 and tier 3, and
                                            // formatItemTitle formats them.
                                            itemIndex = (byte)(entry[0] >> 8);
                                            tier = (byte)entry[0];
                                            text = String.valueOf(text) + this.formatItemTitle(itemIndex, tier) + "：";
                                            // Walks the unit's buffTable row. Value i+1 is
                                            // labelled by statNames[buffTable[row][i]].
                                            for(int i = 0; i < this.buffTable[this.partyUnitIds[this.equipUnit]].length; i++)
                                            {
                                                // Zero or negative values are skipped, so only stats
                                                // that add something appear. Each one is written as
                                                // label, number and a space.
                                                if(entry[i + 1] > 0)
                                                    text = String.valueOf(text) + this.statNames[this.buffTable[this.partyUnitIds[this.equipUnit]][i]] + entry[i + 1] + " ";
                                            }
                                            // The fixed numbers are layout arguments for
                                            // ScrollText.init, and the text goes in first.
                                            this.detailPanel.init(text, 42, 141, 42, 221, 156, 80, -4, 1, 20);
                                            this.active = true;
                                        }
                                    }
                                    else
                                    {
                                        // Rows 1..4 read armor[unit][equipSlot - 1], so equipSlot 1
                                        // maps to level row 0.
                                        entry = this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1];
                                        if(entry[0] > -1)
                                        {
                                            itemIndex = (byte)(entry[0] >> 8);
                                            tier = (byte)entry[0];
                                            // A level row starts with two packed shorts, split
                                            // into four bytes for formatArmorTitle. Stat values therefore
                                            // begin at element 2.
                                            skill = (byte)(entry[1] >> 8);
                                            level = (byte)entry[1];
                                            text = String.valueOf(text) + this.formatArmorTitle(itemIndex, tier, skill, level) + "：";
                                            // Seven columns follow the header. orderIndex gives
                                            // each one its label, so column 0 is shown with
                                            // statNames[5].
                                            for(int i = 0; i < this.orderIndex.length; i++)
                                            {
                                                if(entry[i + 2] > 0)
                                                    text = String.valueOf(text) + this.statNames[this.orderIndex[i]] + entry[i + 2] + " ";
                                            }
                                            this.detailPanel.init(text, 42, 141, 42, 221, 156, 80, -4, 1, 20);
                                            this.active = true;
                                            break;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                break;
                            // Tab 2 assigns one pending unit to battle.partyIds[1]. Only indexes 1
                            // and up can be chosen, and nothing happens with a single unit.
                            case 2:
                                if(KeyState.isPressed(327712))
                                {
                                    if(this.partyUnitIds.length > 1)
                                    {
                                        // Confirming the already assigned index clears the slot
                                        // back to -1. Any other index replaces it.
                                        if(this.bonusA == this.defaultQty)
                                        {
                                            this.game.battle.partyIds[1] = -1;
                                            this.bonusA = -1;
                                            break;
                                        }
                                        this.game.battle.partyIds[1] = this.partyUnitIds[this.defaultQty];
                                        this.bonusA = this.defaultQty;
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(4100))
                                {
                                    if(this.partyUnitIds.length > 1)
                                    {
                                        // Wraps within 1..length-1. With three units, 1 minus 1
                                        // goes to 2 and 2 plus 1 goes back to 1.
                                        this.defaultQty = --this.defaultQty < 1 ? (byte)(this.partyUnitIds.length - 1) : this.defaultQty;
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(8448))
                                {
                                    if(this.partyUnitIds.length > 1)
                                    {
                                        this.defaultQty = ++this.defaultQty > this.partyUnitIds.length - 1 ? 1 : this.defaultQty;
                                        break;
                                    }
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.unitTabOpen = 0;
                                break;
                            // Tab 3 scrolls the attribute list with up and down and changes unit
                            // with the 16400 and 32832 masks. Confirm and 131072 both return to
                            // the tab row.
                            case 3:
                                if(KeyState.isPressed(327712))
                                {
                                    this.unitTabOpen = 0;
                                    break;
                                }
                                if(KeyState.isPressed(4100))
                                {
                                    // No list is loaded when attributeIndexes is null, so the
                                    // scroll keys do nothing.
                                    if(this.attributeIndexes != null)
                                    {
                                        this.attributeCursor--;
                                        if(this.attributeCursor < 0)
                                        {
                                            this.attributeCursor = 0;
                                            this.attributeScroll--;
                                            if(this.attributeScroll < 0)
                                            {
                                                // Scrolling above the top wraps to the last window,
                                                // for example 10 entries with 4 visible give scroll
                                                // 6 and cursor 3.
                                                this.attributeScroll = (byte)(this.attributeIndexes.length - this.attributeCount);
                                                this.attributeCursor = (byte)(this.attributeCount - 1);
                                            }
                                        }
                                        this.drawAttributeInfo();
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(8448))
                                {
                                    if(this.attributeIndexes != null)
                                    {
                                        this.attributeCursor++;
                                        if(this.attributeCursor > this.attributeCount - 1)
                                        {
                                            this.attributeCursor = (byte)(this.attributeCount - 1);
                                            this.attributeScroll++;
                                            // The byte cast keeps the comparison in the same range
                                            // as attributeScroll when finding the last window.
                                            if(this.attributeScroll > (byte)(this.attributeIndexes.length - this.attributeCount))
                                            {
                                                this.attributeScroll = 0;
                                                this.attributeCursor = 0;
                                            }
                                        }
                                        this.drawAttributeInfo();
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    this.skillsUnit = --this.skillsUnit < 0 ? (byte)(this.partyUnitIds.length - 1) : this.skillsUnit;
                                    // Each unit change reloads the attribute list, which resets
                                    // what drawAttributeInfo shows.
                                    this.loadAttributes(this.skillsUnit);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    this.skillsUnit = ++this.skillsUnit > this.partyUnitIds.length - 1 ? 0 : this.skillsUnit;
                                    this.loadAttributes(this.skillsUnit);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.unitTabOpen = 0;
                                break;
                        }
                        break;
                }
                break;
            // List screen. Both confirm and 131072 exit by missionsExit: 0 to local state 0, 1 or 2 to
            // game state 2.
            case PHASE_MISSIONS:
                if(KeyState.isPressed(327712))
                {
                    switch (this.missionsExit)
                    {
                        case 1:
                            this.game.setState(2);
                            break;
                        case 2:
                            this.game.setState(2);
                            break;
                        case 0:
                            this.setState(PHASE_MAIN_MENU);
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(16400))
                {
                    // Changing category clamps instead of wrapping. The visible list is rebuilt
                    // before drawing the selection info, because the info depends on the new list.
                    this.missionTab = --this.missionTab < 0 ? 0 : this.missionTab;
                    this.buildVisibleList();
                    this.drawSelectedInfo();
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    this.missionTab = (byte)(++this.missionTab > this.menuIds.length - 1 ? this.menuIds.length - 1 : this.missionTab);
                    this.buildVisibleList();
                    this.drawSelectedInfo();
                    break;
                }
                if(KeyState.isPressed(4100))
                {
                    if(this.listedMissions != null)
                    {
                        // Moves the highlight up, scrolls when it passes the top of the window,
                        // and wraps to the last window after scroll 0.
                        this.missionRow--;
                        if(this.missionRow < 0)
                        {
                            this.missionRow = 0;
                            this.missionScroll--;
                            if(this.missionScroll < 0)
                            {
                                // With 9 values and missionRowsShown 4, the wrap gives missionScroll 5 and
                                // missionRow 3, which is the last entry (index 8).
                                this.missionScroll = (byte)(this.listedMissions.length - this.missionRowsShown);
                                this.missionRow = (byte)(this.missionRowsShown - 1);
                            }
                        }
                        this.drawSelectedInfo();
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(8448))
                {
                    if(this.listedMissions != null)
                    {
                        this.missionRow++;
                        if(this.missionRow > this.missionRowsShown - 1)
                        {
                            this.missionRow = (byte)(this.missionRowsShown - 1);
                            this.missionScroll++;
                            // The last scroll offset is length - missionRowsShown. One step past it wraps
                            // to the first entry.
                            if(this.missionScroll > (byte)(this.listedMissions.length - this.missionRowsShown))
                            {
                                this.missionScroll = 0;
                                this.missionRow = 0;
                            }
                        }
                        this.drawSelectedInfo();
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(131072))
                {
                    switch (this.missionsExit)
                    {
                        case 1:
                            this.game.setState(2);
                            break;
                        case 2:
                            this.game.setState(2);
                            break;
                        case 0:
                            this.setState(PHASE_MAIN_MENU);
                            break;
                    }
                    break;
                }
                break;
            // Main menu of seven entries. The chosen entry is mainMenuRow + mainMenuScroll, and each
            // entry either opens a local screen or calls another game object.
            case PHASE_MAIN_MENU:
                if(KeyState.isPressed(327712))
                {
                    switch (this.mainMenuRow + this.mainMenuScroll)
                    {
                        case 0:
                            if(this.hasPendingAction())
                            {
                                this.game.smsMall.show();
                                this.game.smsMall.state = 0;
                                this.game.smsMall.refreshDescription();
                                break;
                            }
                            this.setDescription("SMS Mall không mở cửa.");
                            break;
                        case 1:
                            // Entry 1 selects category 5 and then moves to local state 8 with
                            // shopReturn 2.
                            this.selectCategory((byte)5);
                            this.setState(PHASE_SHOP);
                            this.shopReturn = 2;
                            break;
                        case 2:
                            this.setState(PHASE_SAVE_PROMPT);
                            // saveExit 0 makes the phase 5 prompt return here instead of
                            // leaving the game state.
                            this.saveExit = 0;
                            break;
                        case 3:
                            this.setState(PHASE_UNIT_TABS);
                            break;
                        case 4:
                            // Opens the bag chooser without changing bagReturn, so the return path is
                            // still whatever bagReturn was set to earlier.
                            this.setState(PHASE_INVENTORY);
                            break;
                        case 5:
                            this.setState(PHASE_MISSIONS);
                            break;
                        case 6:
                            this.game.mapScene.openZoneSelect();
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(4100))
                {
                    // Moves up inside the seven-row window and scrolls at the top. Past scroll 0
                    // it wraps to the bottom.
                    this.mainMenuRow--;
                    if(this.mainMenuRow < 0)
                    {
                        this.mainMenuRow = 0;
                        this.mainMenuScroll--;
                        if(this.mainMenuScroll < 0)
                        {
                            // mainMenuSprites.length - 6 - 1 = 0, so the wrap lands on mainMenuScroll 0
                            // with mainMenuRow 6, the last entry.
                            this.mainMenuScroll = (byte)(this.mainMenuSprites.length - 6 - 1);
                            this.mainMenuRow = 6;
                            break;
                        }
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(8448))
                {
                    this.mainMenuRow++;
                    if(this.mainMenuRow > 6)
                    {
                        this.mainMenuRow = 6;
                        this.mainMenuScroll++;
                        // The same limit of 0 makes one step past row 6 wrap to entry 0.
                        if(this.mainMenuScroll > this.mainMenuSprites.length - 6 - 1)
                        {
                            this.mainMenuScroll = 0;
                            this.mainMenuRow = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
                if(!KeyState.isPressed(131072))
                    break;
                // 131072 leaves the main menu through game.setState(2).
                this.game.setState(2);
                break;
        }
    }

	/*
	 * Drives a set of menu screens built around battle units. renderScreen switches on phase to draw a
	 * sprite list, paged text lists, a four-tab unit screen, confirmation prompts, a reward list and
	 * an equipment picker, and always ends with render(). buildVisibleList turns the source chosen by
	 * missionTab into listedMissions and missionLabels plus a paging window, and drawSelectedInfo fills
	 * detailPanel for the row at missionRow + missionScroll. loadAttributes and drawAttributeInfo do the
	 * same for a unit's unlocked attributes. Item entries are shorts with an item index in the high
	 * byte and a tier in the low byte, which the text builders decode.
	 */
    private static final byte PHASE_MAIN_MENU = 0;
    private static final byte PHASE_MISSIONS = 1;
    private static final byte PHASE_UNIT_TABS = 2;
    private static final byte PHASE_INVENTORY = 3;
    private static final byte PHASE_PAUSE = 4;
    private static final byte PHASE_SAVE_PROMPT = 5;
    private static final byte PHASE_PAID_SERVICE = 6;
    private static final byte PHASE_REWARD = 7;
    private static final byte PHASE_SHOP = 8;
    private static final byte PHASE_BAG_CHECK = 9;
    private static final byte PHASE_TRADE_MENU = 10;
    private static final byte PHASE_SELL = 11;
    private static final byte PHASE_BATTLE_MENU = 12;
    private static final byte PHASE_CHALLENGE = 13;
    private static final byte PHASE_EQUIP_SWAP = 14;
    byte bonusState = 0;
    /**
     * Stays 0 while the opening animation plays and becomes 1 once its last frame has shown.
     * advancePhase sets it and resetPhase clears it.
     */
    private byte panelSet;
    /**
     * Current animation step, an index into game.frameSets[panelSet].
     */
    private byte panelFrame;
    private String[] missionLabels;
    private String[] attributeLabels;
    /**
     * Points still to be given to each party slot; there are only two entries, so the party loops in
     * handleRewardInput need partyIds to have at most two slots.
     */
    int[] counters = {0, 0};
    String[][] skillInfo;
    /**
     * One row per unit id, listing the attribute ids in that unit's slots; loadAttributes keeps
     * only the slot positions reported as unlocked.
     *
     * Maps a hero id and a hero-local skill index to a row of skillInfo; for example, hero 1
     * with skill 2 maps to row 6.
     *
     * Four groups of consecutive ids covering 0 to 16, with the second group holding five.
     */
    final byte[][] attributeSlots = {{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
    private Image[] icons;
    /**
     * Animation table indexed [set][frame]: element 0 is the sprite set passed to drawSpriteSet
     * and element 1 the number of ticks the frame lasts, as read by advanceHit.
     */
    byte[][][] attributeNames;
    /**
     * Every case reads fields that other methods must already have set, such as partyUnitIds,
     * missionLabels and swapCandidates, and the method ends with render() whichever phase is drawn.
     */
    public final void renderScreen() {
        // Lấy trạng thái hiện tại và vẽ dữ liệu tương ứng
        switch (this.phase) {
            case PHASE_MAIN_MENU:
            {
                // The arrow and header are drawn first; when panelSet is 0 the phase is advanced at
                // once and the body for this phase is not drawn.
                this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
                drawHeader();
                if (this.panelSet == 0) {
                    advancePhase();
                    break;
                }
                this.game.drawFrame(4, 21, 64);
                // Seven rows spaced 25 pixels apart from y = 80. mainMenuSprites also has seven entries,
                // so i + mainMenuScroll stays in range only while mainMenuScroll is 0.
                for (int i = 0; i < 7; i++) {
                    if (i == this.mainMenuRow) {
                        // The highlight frame sits 3 pixels above the row picked by mainMenuRow.
                        this.game.drawFrame(5, 120, 80 + i * 25 - 3);
                    }
                    this.game.drawUiSprite(this.mainMenuSprites[i + this.mainMenuScroll], 120, 80 + i * 25, 17, 0);
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            }
            case PHASE_MISSIONS:
            {
                this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
                drawHeader();
                if (this.panelSet == 0) {
                    advancePhase();
                    break;
                }
                for (int i = 0; i < this.menuIds.length; i++) {
                    // Tabs sit 41 pixels apart from x = 38; sprite 73 marks the selected tab and
                    // 74 the others, with the tab icon drawn 20 pixels further right.
                    this.game.drawUiSprite(this.missionTab == i ? 73 : 74, 38 + i * 41, 50, 20, 0);
                    this.game.drawUiSprite(this.menuIds[i], 38 + i * 41 + 20, 61, 3, 0);
                }
                this.game.drawFrame(4, 21, 147);
                // missionLabels is null until buildVisibleList finds entries, so a list with no
                // entries draws only the frame and arrows.
                if (this.missionLabels != null) {
                    for (int i = 0; i < this.missionRowsShown; i++) {
                        // Only missionRowsShown rows are drawn, starting at the scroll offset missionScroll;
                        // the row equal to missionRow is drawn in red (0xFF0000) and the rest in
                        // black.
                        this.game.drawColoredString(this.missionLabels[i + this.missionScroll], 120, 78 + i * 22, 17, i == this.missionRow ? 16711680 : 0);
                    }
                    this.detailPanel.draw();
                }
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            }
            case PHASE_UNIT_TABS:
            {
                this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
                drawHeader();
                if (this.panelSet == 0) {
                    advancePhase();
                    break;
                }
                for (int i = 0; i < this.iconIds.length; i++) {
                    this.game.drawUiSprite(this.unitTab == i ? 73 : 74, 38 + i * 41, 50, 20, 0);
                    this.game.drawUiSprite(this.iconIds[i], 38 + i * 41 + 20, 61, 3, 0);
                }
                // Breaking the labelled outer switch skips detailPanel.draw(), while a plain break
                // inside the unitTab switch falls through to it. Tab 1 therefore draws the panel
                // only while active is set, tab 3 only when attributeLabels is non-null, and tabs
                // 0 and 2 never draw it.
                detail:
                switch (this.unitTabOpen) {
                    // A unitTabOpen of 0 shows the key prompt instead of tab contents; values other than
                    // 0 and 1 draw no tab body.
                    case 0:
                        this.game.drawColoredString("Button để chọn nhãn 4,6", 120, 100, 17, 16711680);
                        this.game.drawColoredString("Phím 5 để nhập", 120, 122, 17, 16711680);
                        break;
                    case 1:
                        switch (this.unitTab) {
                            case 0:
                                this.game.drawFrame(10, 21, 13);
                                // Tab 0 shows the stat sheet of the unit whose id is
                                // partyUnitIds[statsUnit]: a portrait, two bars and seven numbers, all
                                // read from game.battle.
                                drawItemCost(0, this.partyUnitIds[this.statsUnit], 57, 73);
                                drawSmallIcon(this.partyUnitIds[this.statsUnit], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawBar(16748932, 141, 93, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].hp[0], this.game.battle.movers[this.partyUnitIds[this.statsUnit]].maxHp[0]);
                                this.game.battle.drawBar(7320815, 141, 104, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].mp[0], this.game.battle.movers[this.partyUnitIds[this.statsUnit]].maxMp[0]);
                                drawNumberSmall(2, this.game.battle.levels[this.partyUnitIds[this.statsUnit]], 93, 138, 36);
                                drawNumber(2, this.game.battle.experience[this.partyUnitIds[this.statsUnit]], this.game.battle.expToNext[this.partyUnitIds[this.statsUnit]], 93, 165, 36);
                                drawNumberSmall(2, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].attack[0], 93, 192, 36);
                                drawNumberSmall(2, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].defense[0], 93, 219, 36);
                                drawNumberSmall(2, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].evadeChance[0], 93, 246, 36);
                                drawNumberSmall(2, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].speed[0], 161, 219, 36);
                                drawNumberSmall(2, this.game.battle.movers[this.partyUnitIds[this.statsUnit]].rage[0], 161, 246, 36);
                                break detail;
                            case 1:
                                this.game.drawFrame(11, 21, 13);
                                drawItemCost(0, this.partyUnitIds[this.equipUnit], 57, 73);
                                drawSmallIcon(this.partyUnitIds[this.equipUnit], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawBar(16748932, 141, 93, this.game.battle.movers[this.partyUnitIds[this.equipUnit]].hp[0], this.game.battle.movers[this.partyUnitIds[this.equipUnit]].maxHp[0]);
                                this.game.battle.drawBar(7320815, 141, 104, this.game.battle.movers[this.partyUnitIds[this.equipUnit]].mp[0], this.game.battle.movers[this.partyUnitIds[this.equipUnit]].maxMp[0]);
                                // Five equipment rows 28 pixels apart from y = 120. Row 0 reads
                                // equipment and rows 1 to 4 read armor; the row equal to
                                // equipSlot gets sprite 13 and the others sprite 14.
                                for (int i = 0; i < 5; i++) {
                                    if (i == this.equipSlot) {
                                        this.game.drawUiSprite(13, 61, 120 + i * 28, 20, 0);
                                    } else {
                                        this.game.drawUiSprite(14, 61, 120 + i * 28, 20, 0);
                                    }
                                    byte unit = this.partyUnitIds[this.equipUnit];
                                    int rowY = 120 + i * 28;
                                    int slot = i;
                                    // Byte cao là chỉ số vật phẩm, byte thấp là cấp màu
                                    if (slot == 0) {
                                        // A first short of -1 or lower marks an empty slot, which
                                        // shows the slot's category name instead of an item.
                                        if (this.game.battle.equipment[unit][0] > -1) {
                                            final byte item = (byte)(this.game.battle.equipment[unit][0] >> 8);
                                            final byte tier = (byte)this.game.battle.equipment[unit][0];
                                            this.drawIconAt(item, 61, rowY);
                                            // The low byte is a tier, and its color is game.colors
                                            // at tier + 3.
                                            this.game.drawColoredString(this.itemNames[item][0], 96, rowY, 20, this.game.colors[tier + 3]);
                                        } else {
                                            this.game.drawColoredString(this.categoryNames[slot], 73, rowY + 1, 17, 0);
                                        }
                                    } else if (this.game.battle.armor[unit][--slot][0] > -1) {
                                        final byte item = (byte)(this.game.battle.armor[unit][slot][0] >> 8);
                                        final byte tier = (byte)this.game.battle.armor[unit][slot][0];
                                        // The second short packs a row and a 1-based column into
                                        // skillNames; the prefix is added only when the tier byte
                                        // is above 0.
                                        final byte skill = (byte)(this.game.battle.armor[unit][slot][1] >> 8);
                                        final byte level = (byte)this.game.battle.armor[unit][slot][1];
                                        String prefix = "";
                                        if (tier > 0) {
                                            prefix = new StringBuffer().append(prefix).append(this.skillNames[skill][level - 1]).toString();
                                        }
                                        final String label = new StringBuffer().append(prefix).append(this.itemNames[item][0]).toString();
                                        this.drawIconOverlay(item, 61, rowY);
                                        this.game.drawColoredString(label, 96, rowY, 20, this.game.colors[tier + 3]);
                                    } else {
                                        this.game.drawColoredString(this.categoryNames[slot + 1], 73, rowY + 1, 17, 0);
                                    }
                                }
                                this.game.drawColoredString("0 chi tiết", 120, 282, 33, 16711680);
                                if (this.active) {
                                    this.game.drawFrame(6, 40, 138);
                                    break;
                                }
                                break detail;
                            case 2:
                                // Portraits start at index 1 of partyUnitIds and are spaced 52
                                // pixels apart. The one at defaultQty is drawn in style 1, and a
                                // marker sprite is drawn beside row bonusA when bonusA is
                                // positive.
                                for (int i = 1; i < this.partyUnitIds.length; i++) {
                                    drawItemCost(i == this.defaultQty ? 1 : 0, this.partyUnitIds[i], 56, 41 + i * 52);
                                }
                                if (this.bonusA > 0) {
                                    this.game.drawUiSprite(87, 151, 41 + this.bonusA * 52 + 12, 20, 0);
                                }
                                break detail;
                            case 3:
                                this.game.drawFrame(11, 21, 13);
                                drawItemCost(0, this.partyUnitIds[this.skillsUnit], 57, 73);
                                drawSmallIcon(this.partyUnitIds[this.skillsUnit], 141, 75, 20);
                                this.game.drawDirectionArrow(2, 56, 95, 10);
                                this.game.drawDirectionArrow(3, 120, 95, 6);
                                this.game.battle.drawBar(16748932, 141, 93, this.game.battle.movers[this.partyUnitIds[this.skillsUnit]].hp[0], this.game.battle.movers[this.partyUnitIds[this.skillsUnit]].maxHp[0]);
                                this.game.battle.drawBar(7320815, 141, 104, this.game.battle.movers[this.partyUnitIds[this.skillsUnit]].mp[0], this.game.battle.movers[this.partyUnitIds[this.skillsUnit]].maxMp[0]);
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
            case PHASE_INVENTORY:
                drawMainScreen();
                break;
            case PHASE_PAUSE:
                drawPauseMenu();
                break;
            case PHASE_SAVE_PROMPT:
                // saveStep steps through the three states of this prompt: the OK question with menu
                // options, the in-progress text, then the finished text over the animated frame.
                switch (this.saveStep) {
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
            case PHASE_PAID_SERVICE:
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
            case PHASE_REWARD:
                this.drawUpgradeMenu();
                break;
            case PHASE_SHOP:
                this.drawShop();
                break;
            case PHASE_BAG_CHECK:
                this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
                drawHeader();
                if (this.panelSet == 0) {
                    advancePhase();
                    break;
                }
                this.game.drawFrame(4, 21, 64);
                this.game.drawColoredString("Công tác khen thưởng", 120, 75, 17, 0);
                this.game.drawLines(this.rewardLines, 120, 97, 17, 0, this.rewardLines.length);
                // While confirming is set, the question built from message is drawn over the
                // reward list.
                if (this.confirming) {
                    this.game.drawMenuOptions();
                    this.game.drawColoredString(this.message, 120, 110, 17, 0);
                    this.game.drawColoredString("Bây giờ làm sạch nó?", 120, 132, 17, 0);
                }
                this.game.drawLeftArrow();
                break;
            case PHASE_TRADE_MENU:
                this.drawTabs();
                break;
            case PHASE_SELL:
                this.drawSellScreen();
                break;
            case PHASE_BATTLE_MENU:
                this.drawConfirmDialog();
                break;
            case PHASE_CHALLENGE:
                this.drawChallengeScreen();
                break;
            case PHASE_EQUIP_SWAP:
                this.game.drawPageBackground();
                this.game.drawLeftButton(2, 316);
                this.game.drawRightButton(238, 316);
                this.game.drawUiSprite(18, 120, 4, 17, 0);
                this.game.fillRect(7047511, 0, 60, 240, 1);
                this.game.fillRect(12905611, 0, 61, 240, 2);
                this.drawSwapSlots();
                this.game.drawUiSprite(13, 32 + this.swapRow * 30, 32, 20, 0);
                this.drawPageItems();
                short[] candidate = null;
                short[] current = null;
                // The highlighted candidate row is swapRow + swapScroll in swapCandidates; it
                // stays null when the list is missing or the index is past its end.
                if (this.swapCandidates != null && this.swapRow + this.swapScroll < this.swapCandidates.length) {
                    candidate = this.swapCandidates[this.swapRow + this.swapScroll];
                }
                // The unit's current entry for slot equipSlot is read the same way as in tab 1: slot 0
                // from equipment, slots 1 to 4 from armor[equipSlot - 1], and null when its
                // first short is -1 or lower.
                if (this.equipSlot == 0) {
                    if (this.game.battle.equipment[this.partyUnitIds[this.equipUnit]][0] > -1) {
                        current = this.game.battle.equipment[this.partyUnitIds[this.equipUnit]];
                    }
                } else if (this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1][0] > -1) {
                    current = this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1];
                }
                // Both the candidate and the current entry are passed on, and either may be null;
                // slot 0 uses the stats layout and the other slots use the skill layout.
                if (this.equipSlot == 0) {
                    this.drawStatsPanel(candidate, current, 0, 50, 80, 120, 17);
                    break;
                }
                this.drawSkillPanel(candidate, current, 0, 50, 80, 120, 17);
                break;
        }
        this.render();
    }
    /**
     * Must run before the list page is drawn or drawSelectedInfo is called, since both read the
     * arrays built here. When missionTab is neither 0 nor 1, or nothing qualifies, both arrays stay
     * null and the paging fields keep their old values.
     */
    public final void buildVisibleList() {
        this.missionLabels = null;
        this.listedMissions = null;
        switch (this.missionTab) {
            case 0:
                // A negative bonusState means there is nothing to list; otherwise the list has
                // exactly that one entry.
                if (this.bonusState > -1) {
                    this.listedMissions = new byte[1];
                    this.listedMissions[0] = this.bonusState;
                    this.missionLabels = new String[this.listedMissions.length];
                    for (int i = 0; i < this.listedMissions.length; i++) {
                        this.missionLabels[i] = this.mainMissionTexts[this.listedMissions[i]][0];
                    }
                    break;
                }
                break;
            case 1:
                // Two passes over missionSlots: the first counts non-negative entries so the
                // array can be sized exactly, and the second copies them in order. For example
                // {-1, 4, -1, 7} gives listedMissions {4, 7}.
                int count = 0;
                for (int i = 0; i < this.missionSlots.length; i++) {
                    if (this.missionSlots[i] > -1) {
                        count++;
                    }
                }
                if (count > 0) {
                    this.listedMissions = new byte[count];
                    int next = 0;
                    for (int j = 0; j < this.missionSlots.length; j++) {
                        if (this.missionSlots[j] > -1) {
                            this.listedMissions[next++] = this.missionSlots[j];
                        }
                    }
                    this.missionLabels = new String[this.listedMissions.length];
                    for (int k = 0; k < this.listedMissions.length; k++) {
                        this.missionLabels[k] = this.sideMissionTexts[this.listedMissions[k]][0];
                    }
                    break;
                }
                break;
        }
        if (this.missionLabels != null) {
            // The visible window holds at most three rows, so a two-entry list gets missionRowsShown 2.
            // Selection and scroll restart at the top.
            this.missionRowsShown = 3;
            this.missionRowsShown = (byte) ((this.missionRowsShown > this.missionLabels.length) ? this.missionLabels.length : this.missionRowsShown);
            this.missionRow = 0;
            this.missionScroll = 0;
        }
    }
    /**
     * Fills detailPanel for the entry at missionRow + missionScroll, that is the visible row plus
     * the scroll offset.
     */
    public final void drawSelectedInfo() {
        // Lines are cleared first so that, when listedMissions is null, no earlier text remains in
        // the panel.
        this.detailPanel.lines = null;
        if (this.listedMissions != null) {
            final int index = this.missionRow + this.missionScroll;
            String text = "";
            switch (this.missionTab) {
                case 0:
                    text = this.mainMissionTexts[this.listedMissions[index]][0 + 1];
                    break;
                case 1:
                    text = this.sideMissionTexts[this.listedMissions[index]][1];
                    // Column 4 of the entry's sideMissionRows row chooses the suffix: 1 appends a name
                    // from game.battle.unitNames and 2 an item name, each followed by missionProgress over
                    // column 6. With missionProgress 3 and column 6 equal to 10, the text ends in "3/10".
                    // Other values leave the hint text alone.
                    switch (this.sideMissionRows[this.listedMissions[index]][4]) {
                        case 1:
                            text = new StringBuffer().append(text).append("|").append(this.game.battle.unitNames[this.sideMissionRows[this.listedMissions[index]][5]]).append("：").append(this.missionProgress[this.listedMissions[index]]).append("/").append(this.sideMissionRows[this.listedMissions[index]][6]).toString();
                            break;
                        case 2:
                            text = new StringBuffer().append(text).append("|").append(this.itemNames[this.sideMissionRows[this.listedMissions[index]][5]][0]).append("：").append(this.missionProgress[this.listedMissions[index]]).append("/").append(this.sideMissionRows[this.listedMissions[index]][6]).toString();
                            break;
                    }
                    break;
            }
            this.detailPanel.init(text, 42, 150, 42, 170, 156, 110, -2, 1, 20);
        }
    }
    private void drawHeader() {
        this.game.drawFrame(2, 240, 0);
        this.drawNumberSmall(2, this.gold, 180, 16, 36);
    }
    /**
     * The argument is an index into partyUnitIds, not a unit id. The two passes over the unit's slot
     * row count unlocked positions and then copy their attribute ids, so a unit whose row is {4,
     * 5, 6, 7, 8} with positions 0 and 2 unlocked gets {4, 6}. When no slot is unlocked both
     * arrays stay null and detailPanel is left untouched.
     */
    private void loadAttributes(final byte pendingIndex) {
        this.attributeIndexes = null;
        this.attributeLabels = null;
        byte count = 0;
        for (byte slot = 0; slot < this.attributeSlots[this.partyUnitIds[pendingIndex]].length; ++slot) {
            if (this.game.battle.hasSkill(this.partyUnitIds[pendingIndex], slot)) {
                ++count;
            }
        }
        if (count > 0) {
            this.attributeIndexes = new byte[count];
            byte next = 0;
            for (byte slot = 0; slot < this.attributeSlots[this.partyUnitIds[pendingIndex]].length; ++slot) {
                if (this.game.battle.hasSkill(this.partyUnitIds[pendingIndex], slot)) {
                    this.attributeIndexes[next++] = this.attributeSlots[this.partyUnitIds[pendingIndex]][slot];
                }
            }
            this.attributeLabels = new String[this.attributeIndexes.length];
            for (int i = 0; i < this.attributeLabels.length; ++i) {
                this.attributeLabels[i] = this.skillInfo[this.attributeIndexes[i]][0];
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
            final int index = this.attributeCursor + this.attributeScroll;
            // Column 1 of skillInfo holds the description for the attribute at cursor plus
            // scroll.
            this.detailPanel.init(this.skillInfo[this.attributeIndexes[index]][1], 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * An argument of -1 or lower leaves the panel empty; otherwise the panel shows the item name
     * and description joined by a colon.
     */
    private void showConsumableInfo(final byte item) {
        this.detailPanel.lines = null;
        if (item > -1) {
            this.detailPanel.init(new StringBuffer().append(this.itemNames[item][0]).append("：").append(this.itemNames[item][1]).toString(), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * An entry whose first short is -1 or lower is treated as empty and clears the panel.
     */
    private void showWeaponInfo(final short[] entry) {
        this.detailPanel.lines = null;
        if (entry[0] > -1) {
            this.detailPanel.init(this.buildItemText(entry), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * The item index is read from the high byte and the tier from the low byte. The group row is
     * (index - 11) / 5, so index 16 gives row 1, {3, 0, 1, 6}. Each stat name from that row is
     * then followed by entry[1] to entry[4] in order.
     */
    private String buildItemText(final short[] entry) {
        final byte item = (byte)(entry[0] >> 8);
        final byte tier = (byte)entry[0];
        final byte group = (byte)((item - 11) / 5);
        String text = new StringBuffer().append(this.formatItemTitle(item, tier)).append("：").append(this.itemNames[item][1]).toString();
        for (int i = 0; i < this.buffTable[group].length; ++i) {
            text = new StringBuffer().append(text).append(this.statNames[this.buffTable[group][i]]).append(entry[i + 1]).append(" ").toString();
        }
        return text;
    }
    /**
     * Wraps the name between a '#' tag carrying tier + 3 and a closing '#0'. The +3 is the same
     * offset renderScreen applies when indexing game.colors by tier.
     */
    public final String formatItemTitle(final byte item, final byte tier) {
        String text;
        text = new StringBuffer().append("#").append(tier + 3).append(this.itemNames[item][0]).append("#0").toString();
        return text;
    }
    private void showArmorInfo(final short[] entry) {
        this.detailPanel.lines = null;
        if (entry[0] > -1) {
            this.detailPanel.init(this.buildItemSummaryText(entry), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }
    /**
     * entry[0] packs the item index and tier, and entry[1] packs the two bytes handed to
     * formatArmorTitle. entry[2] to entry[8] are seven stat values printed in orderIndex order,
     * with zero and negative values left out.
     */
    private String buildItemSummaryText(final short[] entry) {
        final byte item = (byte)(entry[0] >> 8);
        final byte tier = (byte)entry[0];
        final byte skill = (byte)(entry[1] >> 8);
        final byte level = (byte)entry[1];
        String text = new StringBuffer().append(this.formatArmorTitle(item, tier, skill, level)).append("：").append(this.itemNames[item][1]).toString();
        for (int i = 0; i < this.orderIndex.length; ++i) {
            if (entry[i + 2] > 0) {
                text = new StringBuffer().append(text).append(this.statNames[this.orderIndex[i]]).append(entry[i + 2]).append(" ").toString();
            }
        }
        return text;
    }

	/*
	 * Draws the three-tab inventory view (item, equipment and armor grids of four columns by three
	 * visible rows) and the pause menu, and packs game state into numbered records of the GameContext
	 * save store. Both screens first play an opening animation through advancePhase until panelSet
	 * reaches 1. After that, bagGridOpen, bagTab, confirming and actionState (or pauseMode for the pause
	 * menu) choose what is drawn. Every save entry point runs its writers between saveStore.open
	 * and close, calling smsMall.savePoints just before close. Each writer uses DataOutputStream to
	 * pack one structure into its own record number. Its loader reads that record back in exactly the
	 * same field order, so the two must always change together.
	 */
	// This part of the class draws the item, equipment and pause screens and saves and loads the
	// game records.
    /**
     * Item choice-box labels, picked by the values stored in actionOptions rather than by drawing
     * position.
     */
    private String[] useLabels = new String[]{"S\u1eed d\u1ee5ng", "Hu\u1ef7"};
    private String[] equipLabels = new String[]{"Thi\u1ebft b\u1ecb", "Hu\u1ef7"};
    /**
     * Ticks already spent on the current step. When it equals frameIndex[panelSet][panelFrame][1], the
     * animation moves on to the next step.
     */
    private byte panelTick;
    private byte extraR;
    private short optionSpacing;
    private String[] helpLines;

    // Builds "#<tier + 3>", the skill name when the tier is above zero, the item name and "#0".
    public final String formatArmorTitle(final byte itemGroup, final byte tier, final byte skill, final byte level) {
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
                choiceX = 120;
                optionSpacing = 0;
                break;
            }
            case 2: {
                optionSpacing = 64;
                choiceX = (short)(120 - (optionSpacing >> 1));
                break;
            }
        }
    }

    /**
     * Called each frame. While panelSet is 0, only the animation frame and header are drawn and the
     * animation advances, so the tabs and grids appear only after the last step.
     */
    private void drawMainScreen() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        drawHeader();
        if (this.panelSet == 0) {
            advancePhase();
            return;
        }
        // Tab backgrounds sit at x 38, 79 and 120, each 41 apart. Each icon is placed 20 to the
        // right and 11 below its background.
        for (int i = 0; i < this.actionIds.length; i++) {
            int sprite;
            if (this.bagTab == i) {
                sprite = 73;
            } else {
                sprite = 74;
            }
            this.game.drawUiSprite(sprite, 38 + i * 41, 50, 20, 0);
            this.game.drawUiSprite(this.actionIds[i], 38 + i * 41 + 20, 61, 3, 0);
        }
        // bagGridOpen 0 shows the two instruction lines. bagGridOpen 1 shows the grid of the tab chosen
        // by bagTab.
        switch (this.bagGridOpen) {
            case 0:
                this.game.drawColoredString("Button \u0111\u1ec3 ch\u1ecdn nh\u00e3n 4,6", 120, 100, 17, 16711680);
                this.game.drawColoredString("Ph\u00edm 5 \u0111\u1ec3 nh\u1eadp", 120, 122, 17, 16711680);
                break;
            case 1:
                switch (this.bagTab) {
                    case 0:
                        drawGrid();
                        // Cursor position from cellCol. For example, cellCol 5 gives column 1 and
                        // row 1, so the cursor is drawn at (93, 128).
                        this.game.drawUiSprite(13, 63 + this.cellCol % 4 * 30, 98 + this.cellCol / 4 * 30, 20, 0);
                        drawNumber(2, this.counters2[0], this.itemCapacity, 145, 205, 36);
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 4; col++) {
                                // With cellRow 2, page row 1 and column 3, the index is ((1 + 2)
                                // << 2) + 3 = 15. itemSlots therefore needs at least (cellRow +
                                // 3) * 4 rows.
                                drawItemSlot(this.itemSlots[((row + this.cellRow) << 2) + col][0], this.itemSlots[((row + this.cellRow) << 2) + col][1], 63 + col * 30, 98 + row * 30);
                            }
                        }
                        // The break inside this block leaves the tab switch early, so the
                        // direction arrows are drawn only when no box is open.
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    // The highlight frame moves by optionSpacing for each step of
                                    // boxCursor, lining up with the labels drawn below.
                                    this.game.drawFrame(12, this.choiceX + this.boxCursor * this.optionSpacing, 121);
                                    for (int i = 0; i < this.actionOptions.length; i++) {
                                        this.game.drawColoredString(this.useLabels[this.actionOptions[i]], this.choiceX + i * this.optionSpacing, 124, 17, 0);
                                    }
                                    break;
                                case 1:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 2:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 3:
                                    drawItemIcon(this.itemSlots[(this.cellRow << 2) + this.cellCol][0], 60, 130);
                                    break;
                                case 4:
                                    this.game.drawColoredString(this.message, 120, 124, 17, 0);
                                    break;
                                case 5:
                                    // When bagReturn is 3, the pending entry is mapped through
                                    // partyIds and the bars come from partyUnits. Otherwise,
                                    // partyUnitIds indexes movers directly. Both paths draw a
                                    // current/max HP bar and a current/max MP bar.
                                    if (this.bagReturn == 3) {
                                        drawItemCost(0, this.game.battle.partyIds[this.partyUnitIds[this.cellW]], 57, 113);
                                        drawSmallIcon(this.game.battle.partyIds[this.partyUnitIds[this.cellW]], 145, 114, 20);
                                        this.game.drawDirectionArrow(2, 56, 134, 10);
                                        this.game.drawDirectionArrow(3, 120, 134, 6);
                                        this.game.battle.drawBar(16748932, 145, 134, this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].hp[0], this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0]);
                                        this.game.battle.drawBar(7320815, 145, 145, this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].mp[0], this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0]);
                                        break;
                                    }
                                    drawItemCost(0, this.partyUnitIds[this.cellW], 57, 113);
                                    drawSmallIcon(this.partyUnitIds[this.cellW], 145, 114, 20);
                                    this.game.drawDirectionArrow(2, 56, 134, 10);
                                    this.game.drawDirectionArrow(3, 120, 134, 6);
                                    this.game.battle.drawBar(16748932, 145, 134, this.game.battle.movers[this.partyUnitIds[this.cellW]].hp[0], this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0]);
                                    this.game.battle.drawBar(7320815, 145, 145, this.game.battle.movers[this.partyUnitIds[this.cellW]].mp[0], this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0]);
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
                        drawNumber(2, this.counters2[1], this.bonusSlotCount, 145, 205, 36);
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 4; col++) {
                                // The icon id is the high byte of the row's first short. For
                                // example, 0x0305 >> 8 gives 3, while an empty row's -1 shifts to
                                // -1.
                                drawIconAt((byte) (this.weaponSlots[((row + this.cellRow) << 2) + col][0] >> 8), 63 + col * 30, 98 + row * 30);
                            }
                        }
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    this.game.drawFrame(12, this.choiceX + this.boxCursor * this.optionSpacing, 121);
                                    for (int i = 0; i < this.actionOptions.length; i++) {
                                        this.game.drawColoredString(this.equipLabels[this.actionOptions[i]], this.choiceX + i * this.optionSpacing, 124, 17, 0);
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
                        drawNumber(2, this.counters2[2], this.armorCapacity, 145, 205, 36);
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 4; col++) {
                                // Same high-byte icon lookup as the equipment grid, drawn with
                                // drawIconOverlay.
                                drawIconOverlay((byte) (this.armorSlots[((row + this.cellRow) << 2) + col][0] >> 8), 63 + col * 30, 98 + row * 30);
                            }
                        }
                        if (this.confirming) {
                            this.game.drawFrame(6, 40, 96);
                            switch (this.actionState) {
                                case 0:
                                    this.game.drawFrame(12, this.choiceX + this.boxCursor * this.optionSpacing, 121);
                                    for (int i = 0; i < this.actionOptions.length; i++) {
                                        this.game.drawColoredString(this.equipLabels[this.actionOptions[i]], this.choiceX + i * this.optionSpacing, 124, 17, 0);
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
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                this.game.drawUiSprite(14, 63 + col * 30, 98 + row * 30, 20, 0);
            }
        }
        this.game.drawFrame(4, 21, 213);
    }

    /**
     * Six cells 30 apart starting at x 32, with arrows just outside both ends.
     */
    private void drawSwapSlots() {
        for (int i = 0; i < 6; i++) {
            this.game.drawUiSprite(14, 32 + i * 30, 32, 20, 0);
        }
        this.game.drawDirectionArrow(2, 25, 44, 10);
        this.game.drawDirectionArrow(3, 215, 44, 6);
    }

    /**
     * Uses the same opening animation as drawMainScreen. pauseMode then picks the list (0), settings
     * (1) or help (2).
     */
    private void drawPauseMenu() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        drawHeader();
        if (this.panelSet == 0) {
            advancePhase();
            return;
        }
        switch (this.pauseMode) {
            case 0:
                this.game.drawFrame(4, 21, 64);
                for (int i = 0; i < 5; i++) {
                    // Rows are 25 apart from y 85. The highlight frame for row pauseRow is drawn 3
                    // pixels above that row's sprite.
                    if (i == this.pauseRow) {
                        this.game.drawFrame(5, 120, 85 + i * 25 - 3);
                    }
                    this.game.drawUiSprite(this.pauseMenuSprites[i + this.pauseScroll], 120, 85 + i * 25, 17, 0);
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
     * Restarts the opening animation. Without this call, a screen shown again keeps panelSet at 1
     * and skips its animation.
     */
    public final void resetPhase() {
        this.panelSet = 0;
        this.panelFrame = 0;
        this.panelTick = 0;
    }

    /**
     * Each step lasts frameIndex[0][panelFrame][1] ticks. For example, with a length of 3,
     * panelTick counts 1, 2, 3, then resets to 0 and panelFrame moves on. After the last step,
     * panelSet becomes 1, and the draw methods stop calling this.
     */
    private void advancePhase() {
        this.panelTick = (byte)(this.panelTick + 1);
        if (this.panelTick == this.game.frameSets[this.panelSet][this.panelFrame][1]) {
            this.panelTick = 0;
            this.panelFrame = (byte)(this.panelFrame + 1);
            if (this.panelFrame == this.game.frameSets[this.panelSet].length) {
                this.panelFrame = 0;
                this.panelSet = 1;
            }
        }
    }

    /**
     * Makes two passes over the low four bits of partyMask: one counts the set bits to size the
     * array, the next fills it in ascending order. For example, partyMask 0b1011 gives {0, 1, 3},
     * and if partyIds[1] is 3, bonusA becomes 2.
     */
    private void rebuildUnits() {
        this.partyUnitIds = null;
        this.bonusA = 0;
        byte count = 0;
        for (byte unit = 0; unit < 4; unit += 1) {
            if ((this.game.battle.partyMask & (1 << unit)) != 0) {
                count = (byte)(count + 1);
            }
        }
        this.partyUnitIds = new byte[count];
        byte next = 0;
        for (byte unit = 0; unit < 4; unit += 1) {
            if ((this.game.battle.partyMask & (1 << unit)) != 0) {
                this.partyUnitIds[next] = unit;
                if (this.game.battle.partyIds[1] == unit) {
                    this.bonusA = next;
                }
                next = (byte)(next + 1);
            }
        }
    }

    /**
     * Writes record 1 (itemSlots bytes, row by row), then calls every other writer in turn, all
     * inside one open/close pair.
     */
    public final void saveAllData() {
        this.game.saveStore.open();
        // The store is expected to hold ten records; otherwise ten empty ones are added.
        if (this.game.saveStore.getRecordCount() != 10) {
            // Each placeholder record is a single zero byte, and the same array is passed all ten
            // times.
            byte[] placeholder = {0};
            for (int i = 0; i < 10; i++) {
                this.game.saveStore.addRecord(placeholder);
            }
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            for (int i = 0; i < this.itemSlots.length; i++) {
                for (int j = 0; j < this.itemSlots[i].length; j++) {
                    stream.writeByte(this.itemSlots[i][j]);
                }
            }
            // toByteArray is called before the streams are closed. Any exception is only printed,
            // so the writers that follow still run.
            this.game.storeRecord(outputStream.toByteArray(), 1);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeWeaponBag();
        writeArmorBag();
        writeFlags();
        writeTeamData();
        writeUnitData();
        writeUnitList();
        writeHeroData();
        writeGold();
        // The smsMall points are saved before close, the same as in the other save entry points.
        this.game.smsMall.savePoints();
        this.game.saveStore.close();
    }

    /**
     * Rewrites only what writeGold covers.
     */
    public final void saveSettings() {
        this.game.saveStore.open();
        writeGold();
        this.game.smsMall.savePoints();
        this.game.saveStore.close();
    }

    /**
     * Saves the smsMall points inside a save bracket without writing any record from this class.
     */
    public final void flushStorage() {
        this.game.saveStore.open();
        this.game.smsMall.savePoints();
        this.game.saveStore.close();
    }

    /**
     * Writes only record 2, the weaponSlots grid.
     */
    public final void saveGrids() {
        this.game.saveStore.open();
        writeWeaponBag();
        this.game.smsMall.savePoints();
        this.game.saveStore.close();
    }

    /**
     * Reads record 1 in the same row-major order that saveAllData writes it. If the record is
     * short, readByte throws, the exception is printed, and the remaining rows keep their old
     * values.
     */
    public final void loadRecords() {
        int i = 0;
        byte[] bytes = this.game.loadRecord(1);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (i < this.itemSlots.length) {
                int j = 0;
                while (j < this.itemSlots[i].length) {
                    this.itemSlots[i][j] = stream.readByte();
                    j++;
                }
                // A row whose id is -1 or lower is empty. Each filled row adds its count to
                // itemTotals[id], so rows with the same id are summed. Neither itemTotals nor
                // counters2[0] is cleared here, so both must start at zero.
                if (this.itemSlots[i][0] > -1) {
                    this.itemTotals[this.itemSlots[i][0]] += this.itemSlots[i][1];
                    this.counters2[0]++;
                }
                i++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 2 holds every weaponSlots value as a two-byte big-endian short, so its size is rows
     * times columns times 2.
     */
    private void writeWeaponBag() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);

            for (int i = 0; i < this.weaponSlots.length; i++) {
                for (int j = 0; j < this.weaponSlots[i].length; j++) {
                    stream.writeShort(this.weaponSlots[i][j]);
                }
            }

            this.game.storeRecord(outputStream.toByteArray(), 2);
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
    public final void loadWeaponBag() {
        int i = 0;
        byte[] bytes = this.game.loadRecord(2);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (i < this.weaponSlots.length) {
                for (int j = 0; j < this.weaponSlots[i].length; j++) {
                    this.weaponSlots[i][j] = stream.readShort();
                }
                if (this.weaponSlots[i][0] > -1) {
                    this.counters2[1]++;
                }
                i++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 3 packs armorSlots the same way record 2 packs weaponSlots.
     */
    private void writeArmorBag() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            for (int i = 0; i < this.armorSlots.length; i++) {
                for (int j = 0; j < this.armorSlots[i].length; j++) {
                    stream.writeShort(this.armorSlots[i][j]);
                }
            }
            this.game.storeRecord(outputStream.toByteArray(), 3);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores record 3 and adds each filled row to counters2[2].
     */
    public final void loadArmorBag() {
        int i = 0;
        byte[] bytes = this.game.loadRecord(3);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            while (i < this.armorSlots.length) {
                for (int j = 0; j < this.armorSlots[i].length; j++) {
                    this.armorSlots[i][j] = stream.readShort();
                }
                if (this.armorSlots[i][0] > -1) {
                    this.counters2[2]++;
                }
                i++;
            }
            stream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 4 layout is missionStates (13 bytes), missionProgress, missionSlots and then bonusState. Array
     * lengths are not stored, so the arrays must have the same sizes at load time as at save time.
     */
    private void writeFlags() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            int i = 0;
            for (int j = 0; j < this.missionStates.length; j++) {
                stream.writeByte(this.missionStates[j]);
            }
            while (i < this.missionProgress.length) {
                stream.writeByte(this.missionProgress[i]);
                i++;
            }
            int k = 0;
            while (k < this.missionSlots.length) {
                stream.writeByte(this.missionSlots[k]);
                k++;
            }
            stream.writeByte(this.bonusState);
            this.game.storeRecord(outputStream.toByteArray(), 4);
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
        byte[] bytes = this.game.loadRecord(4);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            int i = 0;
            for (int j = 0; j < this.missionStates.length; j++) {
                this.missionStates[j] = stream.readByte();
            }
            while (i < this.missionProgress.length) {
                this.missionProgress[i] = stream.readByte();
                i++;
            }
            int k = 0;
            while (k < this.missionSlots.length) {
                this.missionSlots[k] = stream.readByte();
                k++;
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
            for (int j = 0; j < this.game.mapScene.visitedBits.length; j++) {
                stream.writeShort(this.game.mapScene.visitedBits[j]);
            }
            for (int j = 0; j < this.game.mapScene.lockMasks.length; j++) {
                stream.writeInt(this.game.mapScene.lockMasks[j]);
            }
            while (i < this.game.mapScene.clearedFlags.length) {
                stream.writeByte(this.game.mapScene.clearedFlags[i]);
                i++;
            }
            this.game.storeRecord(outputStream.toByteArray(), 5);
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
        byte[] bytes = this.game.loadRecord(5);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            int i = 0;
            this.game.mapScene.stateIndex = stream.readByte();
            this.game.mapScene.unlockedMask = stream.readShort();
            for (int j = 0; j < this.game.mapScene.visitedBits.length; j++) {
                this.game.mapScene.visitedBits[j] = stream.readShort();
            }
            for (int k = 0; k < this.game.mapScene.lockMasks.length; k++) {
                this.game.mapScene.lockMasks[k] = stream.readInt();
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
     * Record 6 layout is partyMask, partyIds[1], the equipment shorts, and then every armor
     * short in nested-loop order.
     */
    private void writeUnitData() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            stream.writeByte(this.game.battle.partyMask);
            stream.writeByte(this.game.battle.partyIds[1]);
            for (int i = 0; i < this.game.battle.equipment.length; i++) {
                for (int j = 0; j < this.game.battle.equipment[i].length; j++) {
                    stream.writeShort(this.game.battle.equipment[i][j]);
                }
            }
            for (int i = 0; i < this.game.battle.armor.length; i++) {
                for (int j = 0; j < this.game.battle.armor[i].length; j++) {
                    for (int k = 0; k < this.game.battle.armor[i][j].length; k++) {
                        stream.writeShort(this.game.battle.armor[i][j][k]);
                    }
                }
            }
            this.game.storeRecord(outputStream.toByteArray(), 6);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores record 6. The restored partyMask and partyIds[1] are the inputs rebuildUnits
     * uses to build partyUnitIds and bonusA.
     */
    public final void loadUnitData() {
        byte[] bytes = this.game.loadRecord(6);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            this.game.battle.partyMask = stream.readByte();
            this.game.battle.partyIds[1] = stream.readByte();
            for (int i = 0; i < this.game.battle.equipment.length; i++) {
                for (int j = 0; j < this.game.battle.equipment[i].length; j++) {
                    this.game.battle.equipment[i][j] = stream.readShort();
                }
            }
            for (int i = 0; i < this.game.battle.armor.length; i++) {
                for (int j = 0; j < this.game.battle.armor[i].length; j++) {
                    for (int k = 0; k < this.game.battle.armor[i][j].length; k++) {
                        this.game.battle.armor[i][j][k] = stream.readShort();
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
     * Record 7 starts with startIndex, tutorialsDone and the four flagMarkers. Each mover then adds
     * mode (1 byte), posX, lift and posY (2 bytes each) and direction (1 byte), which is 8 fixed
     * bytes. Those are followed by its positionHistory shorts and directionHistory bytes.
     */
    private void writeUnitList() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            stream.writeByte(this.startIndex);
            stream.writeByte(this.game.battle.tutorialsDone);
            for (int i = 0; i < this.flagMarkers.length; i++) {
                stream.writeByte(this.flagMarkers[i]);
            }
            for (int i = 0; i < this.game.battle.movers.length; i++) {
                stream.writeByte(this.game.battle.movers[i].mode);
                stream.writeShort(this.game.battle.movers[i].posX);
                stream.writeShort(this.game.battle.movers[i].lift);
                stream.writeShort(this.game.battle.movers[i].posY);
                stream.writeByte(this.game.battle.movers[i].direction);
                for (int j = 0; j < this.game.battle.movers[i].positionHistory.length; j++) {
                    for (int k = 0; k < this.game.battle.movers[i].positionHistory[j].length; k++) {
                        stream.writeShort(this.game.battle.movers[i].positionHistory[j][k]);
                    }
                }
                for (int j = 0; j < this.game.battle.movers[i].directionHistory.length; j++) {
                    for (int k = 0; k < this.game.battle.movers[i].directionHistory[j].length; k++) {
                        stream.writeByte(this.game.battle.movers[i].directionHistory[j][k]);
                    }
                }
            }
            this.game.storeRecord(outputStream.toByteArray(), 7);
            stream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Saves and restores hero progress and gold as numbered records through the game context, draws
	 * numbers as digit sprites, and runs the reward screens shown after a battle. Pending rewards in
	 * stageTable, iconPositions and iconSizes are granted, turned into wrapped text, and then reported
	 * through a small state machine in handleRewardInput. That state machine grants rewards, counts
	 * earned points into the party over several frames, and then queues heroes whose level rose for
	 * skill learning. Level-ups are found by comparing against the copy taken by snapshotHeroes, so
	 * that copy must be made before any points are added.
	 */
	/**
	 * Everything here works on the shared game context and its battle object, so none of these methods
	 * can run before game is assigned.
	 */
  private byte menuMode;
  /**
   * Wrapped lines of the reward text, produced by updateEquipNames.
   */
  private String[] equipNames;
  /**
   * Points moved into each slot per counting step, and reused for the final lump sum.
   */
  int[] times = {0, 0};
  /**
   * Number of slots still counting; a value of 0 means counting has finished.
   */
  byte state;
  /**
   * Counting steps left before any remainder is paid in one go.
   */
  byte lastState;
  /**
   * levels and the seven stat arrays below hold a copy taken by snapshotHeroes for four heroes,
   * with two values per stat.
   *
   * Four party slots; each member array below has one row of two shorts per slot.
   *
   * Indexed by hero id taken from bodyOrder and compared against battle.levels in
   * tryLearnSkill; its length of 4 matches the first dimension of the stat arrays below.
   *
   * Per-hero levels, compared against game.battle.levels before appendBodyOrder is allowed.
   */
  byte[] levels = new byte[4];
   /**
    * This array and the six after it are indexed [hero id][0]; column 0 is the value
    * drawUpgradeDetails shows beside the battle-side stat.
    */
  private short[][] lifeValues = new short[4][2];
  private short[][] manaValues = new short[4][2];
  private short[][] rageSnapshot = new short[4][2];
  private short[][] defenseValues = new short[4][2];
  private short[][] attackValues = new short[4][2];
  private short[][] speedSnapshot = new short[4][2];
  private short[][] evadeSnapshot = new short[4][2];
  byte heroCursor;
  /**
   * Picks the follow-up once tryLearnSkill has stepped past the last hero in bodyOrder.
   */
  byte menuReady;
  byte challengeScroll;
  byte cellCol2;

  /**
   * Reads record 7 in a fixed order: startIndex, tutorialsDone, the four flagMarkers, then for each
   * mover its mode, posX, lift, posY, direction, every positionHistory short row by row and
   * every directionHistory byte. The counts come from the current array lengths, so changing any length
   * shifts every field read after it.
   */
  public final void loadHeroData() {
        // The record bytes are parsed in memory; no stream is opened on storage itself.
        byte[] bytes = this.game.loadRecord(7);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(input);
        try {
            // The value is read straight into this field, before any hero data.
            this.startIndex = data.readByte();
            this.game.battle.tutorialsDone = data.readByte();
            int k;
            for (int i = 0; i < this.flagMarkers.length; i++) {
                this.flagMarkers[i] = data.readByte();
            }
            for (int i = 0; i < this.game.battle.movers.length; i++) {
                this.game.battle.movers[i].setMode(data.readByte());
                this.game.battle.movers[i].posX = data.readShort();
                this.game.battle.movers[i].lift = data.readShort();
                this.game.battle.movers[i].posY = data.readShort();
                this.game.battle.movers[i].direction = data.readByte();
                for (int j = 0; j < this.game.battle.movers[i].positionHistory.length; j++) {
                    for (k = 0; k < this.game.battle.movers[i].positionHistory[j].length; k++) {
                        this.game.battle.movers[i].positionHistory[j][k] = data.readShort();
                    }
                }
                for (int j = 0; j < this.game.battle.movers[i].directionHistory.length; j++) {
                    for (k = 0; k < this.game.battle.movers[i].directionHistory[j].length; k++) {
                        this.game.battle.movers[i].directionHistory[j][k] = data.readByte();
                    }
                }
                // setState is called with zeros only after all of the hero's saved fields have
                // been read.
                this.game.battle.movers[i].setState((byte) 0, (byte) 0, (byte) 0);
            }
            data.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes record 8 in exactly the order loadHeroStats reads it: levels as bytes, experience
     * as ints, expToNext as shorts, skillFlags as bytes, then for each mover seven stat arrays
     * followed by the seven matching bonus arrays, all as shorts.
     */
    private void writeHeroData() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);

            int i;
            for (i = 0; i < this.game.battle.levels.length; i++) {
                data.writeByte(this.game.battle.levels[i]);
            }
            for (i = 0; i < this.game.battle.experience.length; i++) {
                data.writeInt(this.game.battle.experience[i]);
            }
            for (i = 0; i < this.game.battle.expToNext.length; i++) {
                data.writeShort(this.game.battle.expToNext[i]);
            }
            for (i = 0; i < this.game.battle.skillFlags.length; i++) {
                data.writeByte(this.game.battle.skillFlags[i]);
            }
            // The stat arrays and bonus arrays alternate in a fixed sequence, and the reader
            // depends on that sequence field for field.
            for (i = 0; i < this.game.battle.movers.length; i++) {
                int j;
                for (j = 0; j < this.game.battle.movers[i].maxHp.length; j++) {
                    data.writeShort(this.game.battle.movers[i].maxHp[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].maxMp.length; j++) {
                    data.writeShort(this.game.battle.movers[i].maxMp[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].maxRage.length; j++) {
                    data.writeShort(this.game.battle.movers[i].maxRage[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].baseDefense.length; j++) {
                    data.writeShort(this.game.battle.movers[i].baseDefense[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].baseAttack.length; j++) {
                    data.writeShort(this.game.battle.movers[i].baseAttack[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].baseSpeed.length; j++) {
                    data.writeShort(this.game.battle.movers[i].baseSpeed[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].baseEvade.length; j++) {
                    data.writeShort(this.game.battle.movers[i].baseEvade[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].hp.length; j++) {
                    data.writeShort(this.game.battle.movers[i].hp[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].mp.length; j++) {
                    data.writeShort(this.game.battle.movers[i].mp[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].rage.length; j++) {
                    data.writeShort(this.game.battle.movers[i].rage[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].defense.length; j++) {
                    data.writeShort(this.game.battle.movers[i].defense[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].attack.length; j++) {
                    data.writeShort(this.game.battle.movers[i].attack[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].speed.length; j++) {
                    data.writeShort(this.game.battle.movers[i].speed[j]);
                }

                for (j = 0; j < this.game.battle.movers[i].evadeChance.length; j++) {
                    data.writeShort(this.game.battle.movers[i].evadeChance[j]);
                }
            }

            // DataOutputStream writes straight into the byte buffer, so toByteArray already holds
            // every byte before the streams are closed.
            this.game.storeRecord(output.toByteArray(), 8);
            data.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 8 back into the battle arrays; it must keep the order and the field widths used
     * by writeHeroData.
     */
    public final void loadHeroStats() {
        byte[] bytes = this.game.loadRecord(8);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(input);
        try {

            int i;
            for (i = 0; i < this.game.battle.levels.length; i++) {
                this.game.battle.levels[i] = data.readByte();
            }
            for (i = 0; i < this.game.battle.experience.length; i++) {
                this.game.battle.experience[i] = data.readInt();
            }
            for (i = 0; i < this.game.battle.expToNext.length; i++) {
                this.game.battle.expToNext[i] = data.readShort();
            }
            for (i = 0; i < this.game.battle.skillFlags.length; i++) {
                this.game.battle.skillFlags[i] = data.readByte();
            }
            // The array lengths are not stored in the record, so they must be the same as when it
            // was written.
            for (i = 0; i < this.game.battle.movers.length; i++) {
                int j;
                for (j = 0; j < this.game.battle.movers[i].maxHp.length; j++) {
                    this.game.battle.movers[i].maxHp[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].maxMp.length; j++) {
                    this.game.battle.movers[i].maxMp[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].maxRage.length; j++) {
                    this.game.battle.movers[i].maxRage[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].baseDefense.length; j++) {
                    this.game.battle.movers[i].baseDefense[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].baseAttack.length; j++) {
                    this.game.battle.movers[i].baseAttack[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].baseSpeed.length; j++) {
                    this.game.battle.movers[i].baseSpeed[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].baseEvade.length; j++) {
                    this.game.battle.movers[i].baseEvade[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].hp.length; j++) {
                    this.game.battle.movers[i].hp[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].mp.length; j++) {
                    this.game.battle.movers[i].mp[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].rage.length; j++) {
                    this.game.battle.movers[i].rage[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].defense.length; j++) {
                    this.game.battle.movers[i].defense[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].attack.length; j++) {
                    this.game.battle.movers[i].attack[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].speed.length; j++) {
                    this.game.battle.movers[i].speed[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.movers[i].evadeChance.length; j++) {
                    this.game.battle.movers[i].evadeChance[j] = data.readShort();
                }
            }
            data.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores gold as one big-endian four-byte int in record 9.
     */
    private void writeGold() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(this.gold);
            this.game.storeRecord(output.toByteArray(), 9);
            data.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a missing or short record, the stack trace is printed and gold keeps its current value.
     */
    public final void loadGold() {
        byte[] bytes = this.game.loadRecord(9);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(input);
        try {
            this.gold = data.readInt();
            data.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  /**
   * Draws each decimal digit d as sprite base + d, stepping x by the glyph width for the chosen
   * type. value must not be negative, because Integer.parseInt would throw on the minus sign.
   */
  private void drawNumberSmall(int type, int value, int x, int y, int align) {
        String str = Integer.toString(value);
        int base = 0;
        int width = 0;
        // An unknown type leaves base 0 and width 0, so every digit is drawn at the same x.
        switch (type) {
            case 0:
                base = 21;
                width = 4;
                break;
            case 1:
                base = 32;
                width = 6;
                break;
            case 2:
                base = 42;
                width = 6;
                break;
            case 3:
                base = 54;
                width = 6;
                break;
        }

        // 17 centres and 40 right-aligns the digits, then draws them left to right
        switch (align) {
            case 17:
                // The multiplication binds before the shift; for example, type 1 with value 305
                // gives (6 * 3) >> 1 = 9, so x moves 9 to the left.
                x -= width * str.length() >> 1;
                align = 20;
                break;
            case 40:
                // For example, type 1 with value 305 at x = 100 starts at 82 and draws the digits
                // at 82, 88 and 94, ending at x = 100.
                x -= width * str.length();
                align = 36;
                break;
            default:
                break;
        }

        for (int i = 0; i < str.length(); ++i) {
            // Each character is turned back into a single digit so it can pick the glyph offset.
            int digit = Integer.parseInt((new StringBuffer()).append(str.charAt(i)).append("").toString());
            this.game.drawUiSprite(base + digit, x, y, align, 0);
            x += width;
        }

    }
  /**
   * Draws value, a separator glyph and then value2 from left to right, with no alignment shift.
   * Type 0 steps 5 pixels here, against 4 in drawNumberSmall. For example, type 2 with values 12
   * and 30 at x = 0 puts the digits at 0 and 6, the separator at 12, and the next digits at 18 and
   * 24.
   */
  public final void drawNumber(int type, int value, int value2, int x, int y, int align) {
        String str = Integer.toString(value);
        int base = 0;
        int width = 0;
        switch (type) {
            case 0:
                base = 21;
                width = 5;
                break;
            case 1:
                base = 32;
                width = 6;
                break;
            case 2:
                base = 42;
                width = 6;
                break;
            case 3:
                base = 54;
                width = 6;
        }

        int digit;
        int pos;
        for (pos = 0; pos < str.length(); ++pos) {
            digit = Integer.parseInt((new StringBuffer()).append(str.charAt(pos)).append("").toString());
            this.game.drawUiSprite(base + digit, x, y, align, 0);
            x += width;
        }

        // separator glyph between the two numbers
        this.game.drawUiSprite(base + 10, x, y, align, 0);
        x += width;
        // x already points past the separator here, so the second number follows it directly.
        str = Integer.toString(value2);

        for (pos = 0; pos < str.length(); ++pos) {
            digit = Integer.parseInt((new StringBuffer()).append(str.charAt(pos)).append("").toString());
            this.game.drawUiSprite(base + digit, x, y, align, 0);
            x += width;
        }

    }
  /**
   * Draws the cost sprite at style + 99 and the frame at unit + 13 at the same point. unit
   * also selects the hero whose level is shown right-aligned at (x + 61, y + 41).
   */
  public final void drawItemCost(int style, int unit, int x, int y) {
        this.game.drawUiSprite(style + 99, x, y, 20, 0);
        this.game.drawFrame(unit + 13, x, y);
        this.drawNumberSmall(1, this.game.battle.levels[unit], x + 61, y + 41, 40);
    }
  /**
   * Icons start at UI sprite 88, so index 0 maps to sprite 88.
   */
  public final void drawSmallIcon(int index, int x, int y, int align) {
        this.game.drawUiSprite(index + 88, x, y, align, 0);
    }

    /**
     * amount may be negative; for example, 500 plus -800 gives -300, which is clamped to 0, and
     * any result above 99999999 is cut down to 99999999.
     */
    public final void addGold(int amount) {
        this.gold += amount;
        this.gold = this.gold < 0 ? 0 : this.gold;
        this.gold = this.gold > 99999999 ? 99999999 : this.gold;
    }
  /**
   * Copies the array into a new one that is one longer and puts item last, keeping the order.
   * Duplicates are not checked.
   */
  public final void appendBodyOrder(byte item) {
        if (this.bodyOrder == null) {
            this.bodyOrder = new byte[1];
            this.bodyOrder[0] = item;
        } else {
            byte[] old = this.bodyOrder;
            this.bodyOrder = new byte[old.length + 1];

            int i;
            for (i = 0; i < old.length; ++i) {
                this.bodyOrder[i] = old[i];
            }

            // After the copy loop, i equals old.length, which is the new last slot.
            this.bodyOrder[i] = item;
        }

    }
  /**
   * The row array is stored by reference, so when processPending later writes -1 into it, the
   * caller's array changes too.
   */
  public final void appendIconPosition(short[] row) {
        if (this.iconPositions == null) {
            this.iconPositions = new short[1][];
            this.iconPositions[0] = row;
        } else {
            short[][] old = this.iconPositions;
            this.iconPositions = new short[old.length + 1][];

            int i;
            for (i = 0; i < old.length; ++i) {
                this.iconPositions[i] = old[i];
            }

            this.iconPositions[i] = row;
        }

    }
  /**
   * Grows iconSizes in the same way; the row is stored by reference, not copied.
   */
  public final void appendIconSize(short[] row) {
        if (this.iconSizes == null) {
            this.iconSizes = new short[1][];
            this.iconSizes[0] = row;
        } else {
            short[][] old = this.iconSizes;
            this.iconSizes = new short[old.length + 1][];

            int i;
            for (i = 0; i < old.length; ++i) {
                this.iconSizes[i] = old[i];
            }

            this.iconSizes[i] = row;
        }

    }
  /**
   * Grants every reward whose first value is not negative, using addItem for stageTable, addWeapon
   * for iconPositions and addArmor for iconSizes. A granted row is marked -1 only when slotStatus
   * is 0; with any other slotStatus the row stays live and is granted again on the next call.
   */
  private void processPending() {
        // The three flags are cleared first, so whatever this pass leaves in them is what
        // handleRewardInput checks next.
        this.itemsFull = false;
        this.bonusFull = false;
        this.equipFull = false;

        int i;
        if (this.stageTable != null) {
            for (i = 0; i < this.stageTable.length; ++i) {
                if (this.stageTable[i][0] > -1) {
                    this.addItem(this.stageTable[i][0], this.stageTable[i][1]);
                    if (this.slotStatus == 0) {
                        this.stageTable[i][0] = -1;
                    }
                }
            }
        }

        if (this.iconPositions != null) {
            for (i = 0; i < this.iconPositions.length; ++i) {
                if (this.iconPositions[i][0] > -1) {
                    this.addWeapon(this.iconPositions[i]);
                    if (this.slotStatus == 0) {
                        this.iconPositions[i][0] = -1;
                    }
                }
            }
        }

        if (this.iconSizes != null) {
            for (i = 0; i < this.iconSizes.length; ++i) {
                if (this.iconSizes[i][0] > -1) {
                    this.addArmor(this.iconSizes[i]);
                    if (this.slotStatus == 0) {
                        this.iconSizes[i][0] = -1;
                    }
                }
            }
        }

    }
  /**
   * Rebuilds the reward text and wraps it to a width of 156 for display; processPending should run
   * first, because rows it has marked -1 are left out.
   */
  public final void updateEquipNames() {
        String info = this.buildRecordString();
        this.equipNames = this.game.wrapText(info, 156);
    }
  /**
   * Builds one entry per live row in the form name, "X", count and "|". Bonus and equipment
   * entries start with "#" followed by the tier plus 3.
   */
  private String buildRecordString() {
        String result = "";
        int item = 0;
        int skillRow = 0;
        int i = 0;
        if (this.stageTable != null) {
            for (i = 0; i < this.stageTable.length; ++i) {
                if (this.stageTable[i][0] > -1) {
                    // stageTable rows supply both the name index and the count shown.
                    result = (new StringBuffer()).append(result).append(this.itemNames[this.stageTable[i][0]][0]).append("X").append(this.stageTable[i][1]).append("|").toString();
                }
            }

        }

        byte tier;
        byte amount;
        if (this.iconPositions != null) {
            for (i = 0; i < this.iconPositions.length; ++i) {
                if (this.iconPositions[i][0] > -1) {
                    // The high byte selects the name row and the low byte the tier; for example,
                    // 0x0502 gives row 5 and tier 2, so the entry starts with "#5".
                    item = (byte)(this.iconPositions[i][0] >> 8);
                    tier = (byte)this.iconPositions[i][0];
                    amount = 1;
                    // Bonus entries always show a count of 1.
                    result = (new StringBuffer()).append(result).append("#").append(tier + 3).append(this.itemNames[item][0]).append("X").append(amount).append("|").toString();
                }
            }

        }

        if (this.iconSizes != null) {
            for (i = 0; i < this.iconSizes.length; ++i) {
                if (this.iconSizes[i][0] > -1) {
                    item = (byte)(this.iconSizes[i][0] >> 8);
                    tier = (byte)this.iconSizes[i][0];
                    // Unpacks the skillNames row and a one-based skill number; amount - 1 turns
                    // that number into an array index.
                    skillRow = (byte)(this.iconSizes[i][1] >> 8);
                    amount = (byte)this.iconSizes[i][1];
                    String entry = (new StringBuffer()).append(result).append("#").append(tier + 3).toString();
                    // A skill name is added only when tier is positive, so a tier of 0 leaves
                    // skillNames untouched.
                    if (tier > 0) {
                        entry = (new StringBuffer()).append(entry).append(this.skillNames[skillRow][amount - 1]).toString();
                    }

                    result = (new StringBuffer()).append(entry).append(this.itemNames[item][0]).append("X").append(1).append("|").toString();
                }
            }

        }

        return result;
    }
  /**
   * Copies each hero's level and the two values of seven stats, so that the level-up check in
   * handleRewardInput compares against values from before any points were added.
   */
  public final void snapshotHeroes() {
        // Four heroes are copied, because lifeValues has four rows; battle.movers and levels
        // must have at least four entries.
        for (int i = 0; i < this.lifeValues.length; ++i) {
            this.levels[i] = this.game.battle.levels[i];

            for (int j = 0; j < this.lifeValues[i].length; ++j) {
                this.lifeValues[i][j] = this.game.battle.movers[i].maxHp[j];
                this.manaValues[i][j] = this.game.battle.movers[i].maxMp[j];
                this.rageSnapshot[i][j] = this.game.battle.movers[i].maxRage[j];
                this.defenseValues[i][j] = this.game.battle.movers[i].baseDefense[j];
                this.attackValues[i][j] = this.game.battle.movers[i].baseAttack[j];
                this.speedSnapshot[i][j] = this.game.battle.movers[i].baseSpeed[j];
                this.evadeSnapshot[i][j] = this.game.battle.movers[i].baseEvade[j];
            }
        }

    }
  /**
   * Runs one frame of the reward flow, using rewardStep, confirming and game.choice.
   */
  private void handleRewardInput() {
        byte slot;
        switch (this.rewardStep) {
            case 0:
                // Confirm key; the same mask is used in all three steps.
                if (KeyState.isPressed(327712)) {
                    // The first press grants rewards. If a bag could not take something, it opens
                    // a prompt instead of moving on.
                    if (!this.confirming) {
                        this.processPending();
                        this.updateEquipNames();
                        // Only the first flag set, checked in the order itemsFull, bonusFull,
                        // equipFull, is reported on each press.
                        if (this.itemsFull) {
                            this.itemsFull = false;
                            this.confirming = true;
                            this.boxCursor = 0;
                            this.game.choice = 0;
                            this.message = "Props ba l\u00f4 kh\u00f4ng gian,";
                            return;
                        }

                        if (this.bonusFull) {
                            this.bonusFull = false;
                            this.confirming = true;
                            this.boxCursor = 1;
                            this.game.choice = 0;
                            this.message = "Ba l\u00f4 v\u0169 kh\u00ed kh\u00f4ng gian,";
                            return;
                        }

                        if (this.equipFull) {
                            this.equipFull = false;
                            this.confirming = true;
                            this.boxCursor = 2;
                            this.game.choice = 0;
                            this.message = "Armor ba l\u00f4 kh\u00f4ng gian,";
                            return;
                        }

                        // With no overflow, an arena battle ends at once; otherwise the
                        // flow moves to point counting.
                        if (this.game.battle.arenaBattle) {
                            this.game.battle.endBattle();
                        } else {
                            this.rewardStep = 1;
                        }

                        return;
                    }

                    // Choice 0 opens the bag that overflowed; choice 1 dismisses the prompt and
                    // carries on as if nothing had overflowed.
                    switch (this.game.choice) {
                        case 0:
                            this.setState(PHASE_INVENTORY);
                            this.bagGridOpen = 1;
                            this.bagTab = this.boxCursor;
                            this.bagReturn = 1;
                            // boxCursor is saved in slot because it is reset to 0 just below, before
                            // the switch uses it.
                            slot = this.boxCursor;
                            this.confirming = false;
                            this.boxCursor = 0;

                            switch (slot) {
                                case 0:
                                    this.showConsumableInfo(this.itemSlots[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showWeaponInfo(this.weaponSlots[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                case 2:
                                    this.showArmorInfo(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                            }

                            return;
                        case 1:
                            this.confirming = false;
                            if (this.game.battle.arenaBattle) {
                                this.game.battle.endBattle();
                            } else {
                                this.rewardStep = 1;
                            }
                    }
                } else {
                    // Both of these key masks only flip the two-way choice between 0 and 1.
                    if (KeyState.isPressed(16400)) {
                        this.game.choice = (byte) (this.game.choice == 0 ? 1 : 0);
                        return;
                    }

                    if (KeyState.isPressed(32832)) {
                        this.game.choice = (byte) (this.game.choice == 0 ? 1 : 0);
                        return;
                    }

                    // Backing out of the prompt acts the same as choosing 1.
                    if (KeyState.isPressed(131072) && this.confirming) {
                        this.confirming = false;
                        if (this.game.battle.arenaBattle) {
                            this.game.battle.endBattle();
                        } else {
                            this.rewardStep = 1;
                        }
                    }
                }
                break;
            // Counting: each frame pays times[i] into every slot that still has points, until
            // lastState steps have passed or the key is pressed.
            case 1:
                int i;
                if (this.state > 0) {
                    // For example, counters {30, 0}, times {10, 0}, lastState 3 and state 1 pay 10
                    // on each of three frames; on the third frame counters[0] reaches 0 and state
                    // drops to 0.
                    if (this.lastState > 0) {
                        --this.lastState;

                        for (i = 0; i < this.game.battle.partyIds.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.counters[i] -= this.times[i];
                                this.game.battle.addExperience(this.game.battle.partyIds[i], this.times[i]);
                                // A slot stops the count only when it lands exactly on 0.
                                if (this.counters[i] == 0) {
                                    --this.state;
                                }
                            }
                        }
                    } else {
                        // When the steps run out, any remainder is paid in one go, so no points
                        // are lost.
                        for (i = 0; i < this.game.battle.partyIds.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.times[i] = this.counters[i];
                                this.counters[i] -= this.times[i];
                                this.game.battle.addExperience(this.game.battle.partyIds[i], this.times[i]);
                            }
                        }

                        this.state = 0;
                    }
                }

                if (KeyState.isPressed(327712)) {
                    // When counting has finished, a press checks for level-ups; while counting, a
                    // press jumps to the end by paying all remainders at once.
                    if (this.state == 0) {
                        // collect the party members whose level rose since the snapshot
                        for (slot = 0; slot < this.game.battle.partyIds.length; ++slot) {
                            if (this.game.battle.partyIds[slot] > -1 && this.levels[this.game.battle.partyIds[slot]] < this.game.battle.levels[this.game.battle.partyIds[slot]]) {
                                this.appendBodyOrder(this.game.battle.partyIds[slot]);
                            }
                        }

                        // Heroes who levelled move on to skill learning, starting at the first
                        // queued hero; if there are none, the battle ends here.
                        if (this.bodyOrder != null) {
                            this.rewardStep = 2;
                            this.heroCursor = 0;
                            this.menuReady = 0;
                        } else {
                            this.game.battle.endBattle();
                        }
                    } else {
                        for (i = 0; i < this.game.battle.partyIds.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.times[i] = this.counters[i];
                                this.counters[i] -= this.times[i];
                                this.game.battle.addExperience(this.game.battle.partyIds[i], this.times[i]);
                            }
                        }

                        this.state = 0;
                    }
                }
                break;
            case 2:
                // In step 2, each confirm press is handled entirely by tryLearnSkill.
                if (KeyState.isPressed(327712)) {
                    this.tryLearnSkill();
                }
        }

    }

	/*
	 * Runs the party-side menus for item use, post-battle rewards, skill learning and hero upgrades,
	 * using the battle, map, smsMall and save objects reached through game. tryLearnSkill walks the
	 * heroes listed in bodyOrder one call at a time using heroCursor. When it passes the last hero,
	 * menuReady decides whether the battle ends, the game state changes or a save runs.
	 * drawUpgradeMenu draws one of three panels, chosen by rewardStep. loadIcons must run before
	 * any icon-drawing method, because they all read the image and frame arrays it fills.
	 * applyItemEffect applies the item kind stored in itemSlots to the chosen target, records why it
	 * was refused in actionBlocked, and consumes the item only when it was applied.
	 */
   short[][][] actionProps;
   private ScrollText descScroll;
   String description;
   private byte counter;
   private byte cursor;
   private byte[] classOrder;
   private byte actionProcessed;
   private byte spriteNumB;
   /**
    * Skill indices unlocked in the current step; null means none were unlocked, which lets
    * tryLearnSkill move on to the next hero.
    */
   byte[] learnableSkills;
   private short[][] itemIconData;
   private short[][][] itemIconFrames;
   private Image backgroundImage;
   private short[][] frameRects;
   private short[][][] frameSets;
   Image backdrop;

   /**
    * Handles the hero at heroCursor on each call: unlocks skills if its stored level is below the
    * battle's level limit, shows them if any exist, and otherwise advances to the next hero or
    * finishes.
    */
   public final void tryLearnSkill() {
      if (this.levels[this.bodyOrder[this.heroCursor]] < this.game.battle.levels[this.bodyOrder[this.heroCursor]]) {
         this.learnableSkills = null;
         Battlefield battle = this.game.battle;
         byte hero = this.bodyOrder[this.heroCursor];

         // A skill unlocks when its bit in skillFlags is clear and its requirement [0] is at most
         // the level limit; setting the bit stops it unlocking twice. Example: bits 0b0101, skill
         // 1 needs 12, limit 15, so the bits become 0b0111.
         for(byte skill = 0; skill < battle.skillCosts[hero].length; ++skill) {
            if ((battle.skillFlags[hero] & 1 << skill) == 0 && battle.skillCosts[hero][skill][0] <= battle.levels[hero]) {
               battle.skillFlags[hero] |= 1 << skill;
               // append the newly learned skill to the party's list
               ActionTable party = battle.game.party;
               // The list grown here belongs to battle.game.party, while the null check further
               // down reads this instance's learnableSkills.
               if (party.learnableSkills == null) {
                  party.learnableSkills = new byte[1];
                  party.learnableSkills[0] = skill;
               } else {
                  // Grows by exactly one with a full copy, which keeps the skills in the order
                  // they were unlocked.
                  byte[] grown = new byte[party.learnableSkills.length + 1];

                  byte k;
                  for(k = 0; k < party.learnableSkills.length; ++k) {
                     grown[k] = party.learnableSkills[k];
                  }

                  // After the copy loop k equals the old length, so the new skill takes the last
                  // slot.
                  grown[k] = skill;
                  party.learnableSkills = grown;
               }
            }
         }
      }

      if (this.learnableSkills != null) {
         // The message is the hero's class name, a label, then each skill name; names after the
         // first are preceded by a full-width comma.
         String message = new StringBuffer().append(this.game.battle.unitNames[this.bodyOrder[this.heroCursor]]).append("H\u1ecdc k\u1ef9 n\u0103ng:").toString();

         for(byte k = 0; k < this.learnableSkills.length; ++k) {
            if (k > 0) {
               message = new StringBuffer().append(message).append("\uff0c").toString();
            }

            // attributeSlots turns the hero and the local skill index into a row of
            // skillInfo; column 0 of that row is the displayed name.
            message = new StringBuffer()
               .append(message)
               .append(this.skillInfo[this.attributeSlots[this.bodyOrder[this.heroCursor]][this.learnableSkills[k]]][0])
               .toString();
         }

         // heroCursor is not advanced in this branch, so moving on happens on a later call.
         this.setDescription(message);
      } else if (++this.heroCursor == this.bodyOrder.length) {
         --this.heroCursor;
         switch(this.menuReady) {
            case 0:
               this.game.battle.endBattle();
               break;
            case 1:
               this.game.setState(2);
               break;
            case 2:
               // The smsMall state is set before the store opens, and saveAllData and
               // savePoints run between saveStore.open and saveStore.close.
               this.game.smsMall.state = 1;
               this.game.saveStore.open();
               this.saveAllData();
               this.game.smsMall.savePoints();
               this.game.saveStore.close();
         }
      }
   }

   /**
    * Draws the reward or upgrade screen over a background part and header. An panelSet of 0
    * skips the panel and calls advancePhase instead. Otherwise rewardStep picks the panel: 0
    * is the item list, 1 is experience gains, 2 is upgrade details.
    */
   private void drawUpgradeMenu() {
      this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
      this.drawHeader();
      // The y position builds up from 0; the list panels put their title at 75 and then add 22
      // pixels per text row.
      int lineY = 0;
      if (this.panelSet != 0) {
         this.game.drawFrame(4, 21, 64);
         switch(this.rewardStep) {
            case 0:
               lineY += 75;
               this.game.drawColoredString("Truy c\u1eadp v\u00e0o h\u00e0ng h\u00f3a", 120, lineY, 17, 0);
               lineY += 22;
               if (this.equipNames != null) {
                  // Names are drawn one per 22-pixel line starting at x 51, and lineY advances by
                  // the same amount so the icon lands below them. Example: 3 names move lineY from
                  // 97 to 163.
                  this.game.drawLines(this.equipNames, 51, lineY, 20, 0, this.equipNames.length);
                  lineY += 22 * this.equipNames.length;
               }

               // The gold sprite and total are drawn only when the battle is not an arena battle.
               if (!this.game.battle.arenaBattle) {
                  this.game.drawUiSprite(8, 93, lineY, 20, 0);
                  this.drawNumberSmall(2, this.game.battle.timer, 111, lineY, 20);
               }

               // The options and prompt use fixed y positions 110 and 132, so they ignore lineY
               // and overlay the list.
               if (this.confirming) {
                  this.game.drawMenuOptions();
                  this.game.drawColoredString(this.message, 120, 110, 17, 0);
                  this.game.drawColoredString("B\u00e2y gi\u1edd l\u00e0m s\u1ea1ch n\u00f3?", 120, 132, 17, 0);
               }
               break;
            case 1:
               lineY += 75;
               this.game.drawColoredString("C\u00f3 \u0111\u01b0\u1ee3c kinh nghi\u1ec7m", 120, lineY, 17, 0);
               lineY += 22;

               // Only units whose partyIds entry is above -1 get a row, each 50 pixels tall. partyIds
               // picks both the icon and the bar's entries in experience and expToNext.
               for(int i = 0; i < this.game.battle.partyUnits.length; ++i) {
                  if (this.game.battle.partyIds[i] > -1) {
                     this.drawItemCost(0, this.game.battle.partyIds[i], 51, lineY);
                     this.game.drawColoredString(new StringBuffer().append("+").append(this.game.battle.counters[i]).toString(), 131, lineY, 20, 0);
                     // The bar sits 42 pixels below its row's top, inside the 50-pixel row.
                     this.drawNumber(
                        2,
                        this.game.battle.experience[this.game.battle.partyIds[i]],
                        this.game.battle.expToNext[this.game.battle.partyIds[i]],
                        126,
                        lineY + 42,
                        36
                     );
                     lineY += 50;
                  }
               }

               // This banner is drawn at a fixed y of 258, below the rows, only when slotBonus is
               // 2.
               if (this.game.smsMall.slotBonus == 2) {
                  this.game.smsMall.game.drawColoredString("\u0110\u00f4i kinh nghi\u1ec7m c\u00f3 hi\u1ec7u l\u1ef1c", 120, 258, 33, 16711680);
               }
               break;
            case 2:
               this.drawUpgradeDetails(44);
         }

         // The left arrow is drawn under every panel, after the switch.
         this.game.drawLeftArrow();
      } else {
         this.advancePhase();
      }
   }

   /**
    * Draws nothing while bodyOrder is null. Each row pairs a battle-side hero value with the
    * matching value stored here for hero bodyOrder[heroCursor], on rows 22 pixels apart from 74 to
    * 228. The title and rows use fixed positions rather than y.
    */
   public final void drawUpgradeDetails(int y) {
      if (this.bodyOrder != null) {
         this.game.drawColoredString(new StringBuffer().append(this.game.battle.unitNames[this.bodyOrder[this.heroCursor]]).append("N\u00e2ng c\u1ea5p").toString(), 120, 44, 17, 0);
         this.drawStatRow(74, "L\u1edbp", this.game.battle.levels[this.bodyOrder[this.heroCursor]], this.levels[this.bodyOrder[this.heroCursor]]);
         // Each snapshot pairs with one mover field: lifeValues goes with maxHp, manaValues
         // with maxMp, attackValues with baseAttack, speedSnapshot with baseSpeed, evadeSnapshot
         // with baseEvade, defenseValues with baseDefense and rageSnapshot with maxRage.
         this.drawStatRow(96, "Cu\u1ed9c s\u1ed1ng", this.game.battle.movers[this.bodyOrder[this.heroCursor]].maxHp[0], this.lifeValues[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(118, "Mana", this.game.battle.movers[this.bodyOrder[this.heroCursor]].maxMp[0], this.manaValues[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(
            140,
            "Trong cu\u1ed9c t\u1ea5n c\u00f4ng",
            this.game.battle.movers[this.bodyOrder[this.heroCursor]].baseAttack[0],
            this.attackValues[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(
            162,
            "Ph\u01b0\u01a1ng ph\u00e1p t\u1ea5n c\u00f4ng",
            this.game.battle.movers[this.bodyOrder[this.heroCursor]].baseSpeed[0],
            this.speedSnapshot[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(184, "Crit", this.game.battle.movers[this.bodyOrder[this.heroCursor]].baseEvade[0], this.evadeSnapshot[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(
            206,
            "Qu\u1ed1c ph\u00f2ng",
            this.game.battle.movers[this.bodyOrder[this.heroCursor]].baseDefense[0],
            this.defenseValues[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(228, "Tra\u0301nh", this.game.battle.movers[this.bodyOrder[this.heroCursor]].maxRage[0], this.rageSnapshot[this.bodyOrder[this.heroCursor]][0]);
      }
   }

   /**
    * ResourceLoader returns its results through its static spriteRects and animationFrames fields,
    * so each pair is copied into these fields straight after its own loadSpriteRects call, and
    * clearSpriteData runs only after both copies are made.
    */
   public final void loadIcons() {
      ResourceLoader.loadSpriteRects("/data/itemicon.data");
      this.itemIconData = ResourceLoader.spriteRects;
      this.itemIconFrames = ResourceLoader.animationFrames;
      ResourceLoader.loadSpriteRects("/data/missionicon.data");
      this.frameRects = ResourceLoader.spriteRects;
      this.frameSets = ResourceLoader.animationFrames;
      ResourceLoader.clearSpriteData();
      this.icons = new Image[3];

      // Loads the three images itemicon0 to itemicon2; the frame data captured above indexes into
      // this array.
      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = ResourceLoader.loadImageBytes(new StringBuffer().append("/ui/itemicon").append(i).append(".png").toString());
      }

      // Mission icons use a single image together with frameRects and frameSets.
      this.backgroundImage = ResourceLoader.loadImageBytes("/ui/missionicon.png");
   }

   /**
    * A negative icon means an empty slot and draws nothing; otherwise the count is drawn 24 pixels
    * right of and below the icon's origin.
    */
   private void drawItemSlot(int icon, int count, int x, int y) {
      if (icon > -1) {
         this.game.drawSpriteFrame(this.icons, this.itemIconData, this.itemIconFrames, icon, x, y);
         this.drawNumberSmall(1, count, x + 24, y + 24, 40);
      }
   }

   /**
    * As with the other icon helpers, any negative icon draws nothing.
    */
   public final void drawItemIcon(int icon, int x, int y) {
      if (icon > -1) {
         this.game.drawSpriteFrame(this.icons, this.itemIconData, this.itemIconFrames, icon, x, y);
      }
   }

   private void drawIconAt(int icon, int x, int y) {
      if (icon > -1) {
         this.game.drawSpriteFrame(this.icons, this.itemIconData, this.itemIconFrames, icon, x, y);
      }
   }

   private void drawIconOverlay(int icon, int x, int y) {
      if (icon > -1) {
         this.game.drawSpriteFrame(this.icons, this.itemIconData, this.itemIconFrames, icon, x, y);
      }
   }

   /**
    * Places the frame pickRange to the right of the sprite and tileSize above it. Subtracting
    * mainMenuScroll % 2 lifts it one pixel on odd frames.
    */
   public final void drawMissionIcon(Sprite sprite, int frame) {
      this.game
         .drawSpriteFrameSingle(
            this.backgroundImage,
            this.frameRects,
            this.frameSets,
            frame,
            sprite.posX + this.game.mapScene.triggerRange,
            sprite.posY - this.game.mapScene.tileSize - this.game.frameCounter % 2
         );
   }

   /**
    * Applies the item in slot to the target at partyUnitIds[cellW]. When bagReturn is 3 the target
    * is read from battle.partyUnits, otherwise from battle.movers. A refusal sets actionBlocked and a
    * message, and helpLines is rebuilt at the end in every case.
    */
   private void applyItemEffect(byte slot) {
      this.actionBlocked = 0;
      this.helpLines = null;
      String message = "";
      int amount;
      switch(this.itemSlots[slot][0]) {
         case 0:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitHpFull(this.partyUnitIds[this.cellW])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  // Restores 30% of max HP plus 50, using integer division; for example, maxHp 250
                  // gives 75 + 50 = 125.
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0] * 30 / 100 + 50;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
               }
            } else if (this.game.battle.isHpFull(this.partyUnitIds[this.cellW])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = 1;
            } else {
               // For movers, maxHp[0] is the maximum that the HP restore is based on.
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0] * 30 / 100 + 50;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addHp(amount);
            }
            break;
         case 1:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitHpFull(this.partyUnitIds[this.cellW])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  // Same checks as kind 0, but 60% plus 50; maxHp 250 gives 150 + 50 = 200.
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0] * 60 / 100 + 50;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
               }
            } else if (this.game.battle.isHpFull(this.partyUnitIds[this.cellW])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = 1;
            } else {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0] * 60 / 100 + 50;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addHp(amount);
            }
            break;
         case 2:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitHpFull(this.partyUnitIds[this.cellW])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  // Adds the full maximum; any capping is left to addHp.
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0];
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
               }
            } else if (this.game.battle.isHpFull(this.partyUnitIds[this.cellW])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = 1;
            } else {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0];
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addHp(amount);
            }
            break;
         case 3:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitMpFull(this.partyUnitIds[this.cellW])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  // Mana counterpart of kind 0: 30% of max MP plus 50.
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0] * 30 / 100 + 50;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
               }
            } else if (this.game.battle.isMpFull(this.partyUnitIds[this.cellW])) {
               message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = 1;
            } else {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0] * 30 / 100 + 50;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addMp(amount);
            }
            break;
         case 4:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitMpFull(this.partyUnitIds[this.cellW])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0] * 60 / 100 + 50;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
               }
            } else {
               // Unlike the other hero branches, this one also refuses when the hero's hp is below
               // 1.
               boolean dead = this.game.battle.movers[this.partyUnitIds[this.cellW]].hp[0] < 1;
               if (dead) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isMpFull(this.partyUnitIds[this.cellW])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0] * 60 / 100 + 50;
                  this.game.battle.movers[this.partyUnitIds[this.cellW]].addMp(amount);
               }
            }
            break;
         case 5:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (this.game.battle.isUnitMpFull(this.partyUnitIds[this.cellW])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = 1;
               } else {
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0];
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
               }
            } else if (this.game.battle.isMpFull(this.partyUnitIds[this.cellW])) {
               message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = 1;
            } else {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0];
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addMp(amount);
            }
            break;
         case 6:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (!this.game.battle.isUnitHpFull(this.partyUnitIds[this.cellW]) || !this.game.battle.isUnitMpFull(this.partyUnitIds[this.cellW])) {
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0] * 20 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0] * 20 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
               } else {
                  message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
                  this.actionBlocked = 1;
               }
            } else if (!this.game.battle.isHpFull(this.partyUnitIds[this.cellW])
               || !this.game.battle.isMpFull(this.partyUnitIds[this.cellW])) {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0] * 20 / 100;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addHp(amount);
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0] * 20 / 100;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addMp(amount);
            } else {
               message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
               this.actionBlocked = 1;
            }
            break;
         case 7:
            if (this.bagReturn == 3) {
               if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = 1;
               } else if (!this.game.battle.isUnitHpFull(this.partyUnitIds[this.cellW]) || !this.game.battle.isUnitMpFull(this.partyUnitIds[this.cellW])) {
                  // Same rule as kind 6 with 50% of each.
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0] * 50 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0] * 50 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
               } else {
                  message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
                  this.actionBlocked = 1;
               }
            } else if (!this.game.battle.isHpFull(this.partyUnitIds[this.cellW])
               || !this.game.battle.isMpFull(this.partyUnitIds[this.cellW])) {
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxHp[0] * 50 / 100;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addHp(amount);
               amount = this.game.battle.movers[this.partyUnitIds[this.cellW]].maxMp[0] * 50 / 100;
               this.game.battle.movers[this.partyUnitIds[this.cellW]].addMp(amount);
            } else {
               message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
               this.actionBlocked = 1;
            }
            break;
         case 8:
            if (this.bagReturn == 3) {
               // Revival only works when bagReturn is 3. It is refused when allDead reports true, and
               // it applies only to a target whose visibleState is 0.
               if (this.game.battle.allDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a t\u1ea5t c\u1ea3 c\u00e1c ca t\u1eed vong,";
                  this.actionBlocked = 1;
               } else if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].visibleState == 0) {
                  // Order of steps: make it visible again, restore 20% HP and MP, reset the state,
                  // set invulnerableTimer to 10, then show the revive message for its side.
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].setVisibleState(1);
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxHp[0] * 20 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addHp(amount);
                  amount = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].maxMp[0] * 20 / 100;
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].addMp(amount);
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].setState((byte)0, (byte)0, (byte)0, 0);
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].invulnerableTimer = 10;
                  this.game.battle.showRevive(this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].side);
                  // The unit becomes mainUnit only when its slot is 0.
                  if (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].slot == 0) {
                     this.game.battle.mainUnit = this.game.battle.partyUnits[this.partyUnitIds[this.cellW]];
                  }
               } else {
                  message = "Vai tr\u00f2 kh\u00f4ng ch\u1ebft,";
                  this.actionBlocked = 1;
               }
            } else {
               message = "Ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               // Outside bagReturn 3 the refusal is code 2, so the message is shown without the common
               // suffix.
               this.actionBlocked = 2;
            }
            break;
         case 9:
            if (this.bagReturn == 3) {
               // Checks status bits 0 to 2. The mask 0x7ff8 clears those bits and keeps bits 3 to
               // 14; any higher bits are cleared as well.
               boolean hasStatus = (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].statusFlags & 1) != 0
                  || (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].statusFlags & 2) != 0
                  || (this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].statusFlags & 4) != 0;
               if (hasStatus) {
                  // clear the three lowest status bits
                  this.game.battle.partyUnits[this.partyUnitIds[this.cellW]].statusFlags &= 0x7ff8;
               } else {
                  message = "Vai tr\u00f2 c\u1ee7a nh\u00e0 n\u01b0\u1edbc v\u1ec1 b\u00ecnh th\u01b0\u1eddng,";
                  // With none of those bits set there is nothing to cure, so the item is kept with
                  // code 2.
                  this.actionBlocked = 2;
               }
            } else {
               message = "Ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               this.actionBlocked = 2;
            }
            break;
         case 10:
            if (this.bagReturn == 3) {
               message = "c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               this.actionBlocked = 2;
            } else if (this.game.mapScene.zoneLinks[this.game.mapScene.stateIndex] > -1) {
               this.confirming = false;
               this.game.mapScene.enterArea((byte)46, (byte)0);
            } else {
               message = "C\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng \u1edf \u0111\u00e2y.";
               this.actionBlocked = 2;
            }
      }

      // Exactly one item of the slot's kind is consumed, and only when nothing refused it; code 1
      // appends the suffix, while code 2 keeps the message as it is.
      if (this.actionBlocked == 0) {
         this.removeItem(slot, this.itemSlots[slot][0], (byte)1);
      } else if (this.actionBlocked == 1) {
         message = new StringBuffer().append(message).append("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng.").toString();
      }

      // Wrapped to a width of 156; when the item applied, the message is still the empty string
      // set at the start.
      this.helpLines = this.game.wrapText(message, 156);
   }

	/*
	 * Runs a party's shop and consumable items. It applies healing and mana items to battle units,
	 * shows a price list for buying props, weapons and armor, and lists owned items for selling.
	 * classifyItem splits item ids into ranges, and that class decides which inventory array, icon
	 * drawer and record layout each screen uses. The buy screen (handleShopInput and drawShop) and the
	 * sell screen (handleSellInput and drawSellScreen) share one dialog state machine built from
	 * confirming, actionState and the quantity in chosenQuantity. Every list position is a visible row
	 * from 0 to 3 plus a page offset.
	 */
    /**
     * Tab labels drawn by drawTabs, 50 pixels apart starting at x = 70.
     */
    private String[] actionLabels = {"Mua", "B\u00e1n", "\u0110\u1ec3 l\u1ea1i"};
    /**
     * Prices parallel to shopItemIds, at the same index.
     */
    private short[] shopPrices;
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
     * Index into sellLabels of the category being sold, wrapping at both ends.
     */
    private byte spawnCount;
    private String[] sellLabels = {"Props \u0111\u1ec3 b\u00e1n", "Mua b\u00e1n v\u0169 kh\u00ed", "B\u00e1n Armor"};

    /**
     * Applies consumable itemSlots[index][0] to battle unit targetIdx, and consumes one from the
     * slot only when actionBlocked is still 0. A dead target sets actionBlocked to 1 and nothing
     * happens. A kind outside 0 to 7 has no effect but still removes one item. Healing uses
     * integer percentages of the unit's maxHp[0] or maxMp[0]; for example, kind 0 on a unit with
     * max HP 200 restores 200 * 30 / 100 + 50 = 110 HP.
     */
    public final void useItem(byte index, byte targetIdx) {
        actionBlocked = 0;
        int amount = 0;
        switch (itemSlots[index][0]) {
            case 0:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Small heal: 30% of max HP plus 50, truncated; max HP 99 gives 29 + 50 = 79.
                    amount = game.battle.partyUnits[targetIdx].maxHp[0] * 30 / 100 + 50;
                    game.battle.partyUnits[targetIdx].addHp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 1:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Larger heal: 60% of max HP plus 50; max HP 200 gives 170.
                    amount = game.battle.partyUnits[targetIdx].maxHp[0] * 60 / 100 + 50;
                    game.battle.partyUnits[targetIdx].addHp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 2:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Full heal adds the whole max HP, so the final amount depends on how addHp
                    // caps it.
                    amount = game.battle.partyUnits[targetIdx].maxHp[0];
                    game.battle.partyUnits[targetIdx].addHp((short) amount);
                    game.battle.partyUnits[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                }
                break;
            case 3:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Mana versions mirror the HP kinds: 30%+50, 60%+50, then full.
                    amount = game.battle.partyUnits[targetIdx].maxMp[0] * 30 / 100 + 50;
                    game.battle.partyUnits[targetIdx].addMp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 4:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.partyUnits[targetIdx].maxMp[0] * 60 / 100 + 50;
                    game.battle.partyUnits[targetIdx].addMp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 5:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.partyUnits[targetIdx].maxMp[0];
                    game.battle.partyUnits[targetIdx].addMp((short) amount);
                    game.battle.partyUnits[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 6:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    // Kinds 6 and 7 restore both pools by the same share, 20% or 50%, and show two
                    // popups, one for each pool.
                    amount = game.battle.partyUnits[targetIdx].maxHp[0] * 20 / 100;
                    game.battle.partyUnits[targetIdx].addHp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                    amount = game.battle.partyUnits[targetIdx].maxMp[0] * 20 / 100;
                    game.battle.partyUnits[targetIdx].addMp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Mana +" + amount, 8);
                }
                break;
            case 7:
                if (game.battle.partyUnits[targetIdx].isDead()) actionBlocked = 1;
                else {
                    amount = game.battle.partyUnits[targetIdx].maxHp[0] * 50 / 100;
                    game.battle.partyUnits[targetIdx].addHp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Cuộc sống +" + amount, 8);
                    amount = game.battle.partyUnits[targetIdx].maxMp[0] * 50 / 100;
                    game.battle.partyUnits[targetIdx].addMp(amount);
                    game.battle.partyUnits[targetIdx].showPopup("Mana +" + amount, 8);
                }
        }

        // A blocked use (dead target) leaves the inventory untouched, so the item is not wasted.
        if (actionBlocked == 0) {
            this.removeItem(index, itemSlots[index][0], (byte) 1);
        }
    }

    /**
     * Draws the quantity dialog: an item slot background and icon at x = 60, the current
     * chosenQuantity at x = 160, and arrows above and below it. The unusedX argument is not used.
     */
    private void drawQuantityPicker(byte itemId, int unusedX, int baseY) {
        this.game.drawUiSprite(14, 60, baseY - 10, 20, 0);
        this.drawItemIcon(itemId, 60, baseY - 10);
        this.drawNumberSmall(2, this.chosenQuantity, 160, baseY, 17);
        this.game.drawDirectionArrow(0, 160, baseY - 2, 33);
        this.game.drawDirectionArrow(1, 160, baseY + 14, 17);
    }

    /**
     * Steps the quantity by delta and wraps between 1 and max. For example, with max 99, going up
     * from 99 gives 1 and going down from 1 gives 99. With max 1, the value stays at 1.
     */
    private void cycleQuantity(int delta, int max) {
        this.chosenQuantity += delta;
        if (this.chosenQuantity > max) {
            this.chosenQuantity = 1;
        } else if (this.chosenQuantity < 1) {
            this.chosenQuantity = (byte) max;
        }

    }

    /**
     * Appends one row to swapCandidates by allocating an array one longer and copying the existing
     * row references, so each append costs time linear in the current row count. The first append
     * creates a one-row array.
     */
    private void appendPageItem(short[] pageEntryIds) {
        short[][] nextRows;
        int i;
        if (this.swapCandidates == null) {
            this.swapCandidates = new short[1][];
            this.swapCandidates[0] = pageEntryIds;
        } else {
            nextRows = new short[this.swapCandidates.length + 1][];
            for(i = 0; i < this.swapCandidates.length; ++i) {
                nextRows[i] = this.swapCandidates[i];
            }

            // The loop leaves i equal to the old length, which is the new last index.
            nextRows[i] = pageEntryIds;
            this.swapCandidates = nextRows;
        }

    }

    /**
     * Draws up to six icons from swapCandidates starting at swapScroll, 30 pixels apart from x =
     * 32. The item id is the high byte of each row's first value, and equipSlot chooses between the
     * weapon-style and armor-style icon drawers.
     */
    private void drawPageItems() {
        int itemId = 0;
        if (this.swapCandidates != null) {
            int col;
            if (this.equipSlot == 0) {
                col = 0;

                while(col < 6) {
                    if (col + this.swapScroll < this.swapCandidates.length) {
                        this.drawIconAt((byte) (this.swapCandidates[col + this.swapScroll][0] >> 8), 32 + col * 30, 32);
                    }

                    ++col;
                }
            } else {
                for(col = 0; col < 6; ++col) {
                    if (col + this.swapScroll < this.swapCandidates.length) {
                        itemId = (byte) (this.swapCandidates[col + this.swapScroll][0] >> 8);
                        this.drawIconOverlay((byte)itemId, 32 + col * 30, 32);
                    }
                }
            }
        }
    }

    /**
     * Handles one frame of input on the buy screen. The confirm key opens the dialog and then
     * advances it through quantity, confirmation and result; the two stepping keys either change
     * the quantity (in the quantity picker) or move the selection (outside it); the cancel key steps
     * back out of the dialog or leaves the screen. Only one key branch runs per frame, checked in
     * that order.
     */
    private void handleShopInput() {
        if (KeyState.isPressed(327712)) {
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
                        if (this.gold < this.shopPrices[this.shopRow + this.shopScroll] * this.chosenQuantity) {
                            this.message = "V\u00e0ng thi\u1ebfu.";
                            this.confirmed = true;
                            return;
                        }

                        // Props are added as a stack of chosenQuantity items. Gold is charged only if
                        // slotStatus is 0 after addItem; otherwise a different message is shown and
                        // no gold is taken.
                        if (classifyItem(this.shopItemIds[this.shopRow + this.shopScroll]) == 0) {
                            this.addItem(this.shopItemIds[this.shopRow + this.shopScroll], this.chosenQuantity);
                            if (this.slotStatus == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.addGold(-(this.shopPrices[this.shopRow + this.shopScroll] * this.chosenQuantity));
                            } else {
                                this.message = "Props ba l\u00f4 kh\u00f4ng gian.";
                            }
                        } else if (classifyItem(this.shopItemIds[this.shopRow + this.shopScroll]) == 1) {
                            byte weaponType;
                            byte weaponOffset;
                            // Weapon ids start at 11 and come in groups of five. For example, id
                            // 23 gives offset 12, type 12 / 5 = 2 and level 12 % 5 = 2, which are
                            // passed to rollSlots.
                            weaponType = (byte)((weaponOffset = (byte)(this.shopItemIds[this.shopRow + this.shopScroll] - 11)) / 5);
                            weaponOffset = (byte)(weaponOffset % 5);
                            short[] slotData = this.rollSlots(weaponType, weaponOffset, (byte)0);
                            short[] weaponData;
                            (weaponData = new short[5])[0] = (short)(this.shopItemIds[this.shopRow + this.shopScroll] << 8);

                            for(int i = 0; i < slotData.length; ++i) {
                                weaponData[i + 1] = slotData[i];
                            }

                            this.addWeapon(weaponData);
                            if (this.slotStatus == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.addGold(-(this.shopPrices[this.shopRow + this.shopScroll] * this.chosenQuantity));
                            } else {
                                this.message = "Ba l\u00f4 v\u0169 kh\u00ed kh\u00f4ng gian.";
                            }
                        } else {
                            short[] equipData;
                            (equipData = new short[9])[0] = (short)(this.shopItemIds[this.shopRow + this.shopScroll] << 8);
                            byte armorOffset = (byte)(this.shopItemIds[this.shopRow + this.shopScroll] - 31);
                            byte armorType = (byte)(armorOffset / 5);
                            byte armorLevel = (byte)(armorOffset % 5);
                            short[] levelData = this.rollLevels(armorType, armorLevel, (byte)0);
                            // Record slot 1 packs the armor level in the high byte and the low
                            // byte of the first rolled value. The remaining rolled values fill
                            // slots 2 onward, so rollLevels can return at most eight values for
                            // this nine-slot record.
                            equipData[1] = (short)(armorLevel << 8 | levelData[0] & 0xFF);

                            for(int i = 1; i < levelData.length; ++i) {
                                equipData[i + 1] = levelData[i];
                            }

                            this.addArmor(equipData);
                            if (this.slotStatus == 0) {
                                this.message = "Mua th\u00e0nh c\u00f4ng.";
                                this.addGold(-(this.shopPrices[this.shopRow + this.shopScroll] * this.chosenQuantity));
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
                this.chosenQuantity = 1;
                if (classifyItem(this.shopItemIds[this.shopRow + this.shopScroll]) == 0) {
                    this.actionState = 0;
                } else {
                    this.actionState = 1;
                    this.message = "Ch\u1eafc ch\u1eafn \u0111\u1ec3 mua n\u00f3?";
                }
            }
        } else if (KeyState.isPressed(4100) || KeyState.isRepeating(4100, 10)) {
            if (this.confirming) {
                if (this.actionState == 0) {
                    this.cycleQuantity(-1, 99);
                }
            } else {
                // Moving up past row 0 scrolls the list, and moving up from the very top wraps to
                // the last page with the bottom row selected. For example, with ten items,
                // shopScroll becomes 6 and shopRow becomes 3, which selects index 9.
                --this.shopRow;
                if (this.shopRow < 0) {
                    this.shopRow = 0;
                    --this.shopScroll;
                    if (this.shopScroll < 0) {
                        this.shopScroll = (byte)(this.shopItemIds.length - 4);
                        this.shopRow = 3;
                    }
                }

                this.showEntryInfo(this.shopItemIds[this.shopRow + this.shopScroll]);
            }
        } else if (KeyState.isPressed(8448) || KeyState.isRepeating(8448, 10)) {
            if (this.confirming) {
                if (this.actionState == 0) {
                    this.cycleQuantity(1, 99);
                }
            } else {
                // Moving down past row 3 scrolls by one; past the last page, it wraps to the first
                // item.
                ++this.shopRow;
                if (this.shopRow > 3) {
                    this.shopRow = 3;
                    ++this.shopScroll;
                    if (this.shopScroll > (byte)(this.shopItemIds.length - 4)) {
                        this.shopScroll = 0;
                        this.shopRow = 0;
                    }
                }

                this.showEntryInfo(this.shopItemIds[this.shopRow + this.shopScroll]);
            }
        } else if (KeyState.isPressed(131072)) {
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
                        if (classifyItem(this.shopItemIds[this.shopRow + this.shopScroll]) == 0) {
                            this.actionState = 0;
                        } else {
                            this.confirming = false;
                        }
                }
            } else {
                switch (this.shopReturn) {
                    case 0:
                        this.phase = PHASE_TRADE_MENU;
                        break;
                    case 1:
                        this.phase = PHASE_BATTLE_MENU;
                        break;
                    case 2:
                        this.phase = PHASE_MAIN_MENU;
                }
            }
        }

    }

    /**
     * Draws the buy screen. While panelSet is 0, the panel is only drawn and advancePhase runs
     * instead of the list. Otherwise it draws four rows, 28 pixels apart from y = 83, each with a
     * highlight, an icon chosen by item class, the name and the price, followed by either the open
     * dialog or the scroll arrows.
     */
    private void drawShop() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        this.drawHeader();
        if (this.panelSet == 0) {
            this.advancePhase();
        } else {
            this.game.drawFrame(4, 21, 64);
            this.game.drawFrame(4, 21, 213);

            for(int row = 0; row < 4; ++row) {
                if (row == this.shopRow) {
                    this.game.drawUiSprite(13, 42, 83 + row * 28, 20, 0);
                } else {
                    this.game.drawUiSprite(14, 42, 83 + row * 28, 20, 0);
                }

                if (classifyItem(this.shopItemIds[row + this.shopScroll]) == 0) {
                    this.drawItemIcon(this.shopItemIds[row + this.shopScroll], 42, 83 + row * 28);
                } else if (classifyItem(this.shopItemIds[row + this.shopScroll]) == 1) {
                    this.drawIconAt(this.shopItemIds[row + this.shopScroll], 42, 83 + row * 28);
                } else {
                    this.drawIconOverlay(this.shopItemIds[row + this.shopScroll], 42, 83 + row * 28);
                }

                this.game.drawColoredString(this.itemNames[this.shopItemIds[row + this.shopScroll]][0], 71, 83 + row * 28, 20, 0);
                this.game.drawUiSprite(8, 151, 88 + row * 28, 20, 0);
                this.drawNumberSmall(2, this.shopPrices[row + this.shopScroll], 169, 88 + row * 28, 20);
            }

            if (this.confirming) {
                this.game.drawFrame(6, 40, 95);
                switch (this.actionState) {
                    case 0:
                        this.drawQuantityPicker(this.shopItemIds[this.shopRow + this.shopScroll], 60, 135);
                        break;
                    case 1:
                    case 2:
                        this.game.drawColoredString(this.message, 120, 115, 17, 0);
                }
            } else {
                // The up arrow appears only when the list is scrolled down, and the down arrow
                // only while more than four items remain below shopScroll.
                if (this.shopScroll > 0) {
                    this.game.drawDirectionArrow(0, 120, 83, 33);
                }

                if (this.shopItemIds != null && this.shopScroll < this.shopItemIds.length - 4) {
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
        this.shopItemIds = this.rewardIndexGroups[category];
        this.shopPrices = this.groupPrices[category];
        this.shopScroll = 0;
        this.shopRow = 0;
    }

    /**
     * Gives every hero in partyUnitIds the experience for rewardMission, and calls appendBodyOrder once for
     * each hero whose level is below its cap. Afterwards it opens screen 7 with a reset hero
     * cursor when bodyOrder is set, or moves the game to state 2 otherwise.
     */
    private void applyPendingItems() {
        for(int i = 0; i < this.partyUnitIds.length; ++i) {
            this.game.battle.addExperience(this.partyUnitIds[i], this.expRewards[this.rewardMission]);
            if (this.levels[this.partyUnitIds[i]] < this.game.battle.levels[this.partyUnitIds[i]]) {
                this.appendBodyOrder(this.partyUnitIds[i]);
            }
        }

        if (this.bodyOrder != null) {
            this.setState(PHASE_REWARD);
            this.rewardStep = 2;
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
     * by tradeChoice.
     */
    private void drawTabs() {
        this.game.drawFrame(6, 40, 92);
        this.game.drawFrame(12, 70 + this.tradeChoice * 50, 117);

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

                    for(byte slot = 0; slot < this.itemSlots.length; ++slot) {
                        if (this.itemSlots[slot][0] > -1) {
                            this.entries[count][0] = this.itemSlots[slot][0];
                            this.entries[count][1] = slot;
                            this.entries[count][2] = 0;
                            this.entryLabels[count] = this.itemNames[this.itemSlots[slot][0]][0];
                            ++count;
                        }
                    }
                }
                break;
            case 1:
                if (this.counters2[1] > 0) {
                    this.entries = new byte[this.counters2[1]][3];
                    this.entryLabels = new String[this.entries.length];

                    for(byte slot = 0; slot < this.weaponSlots.length; ++slot) {
                        if (this.weaponSlots[slot][0] > -1) {
                            // Unpacks the weapon record; for example, 0x1702 gives item id 23 and
                            // grade 2.
                            byte itemId = (byte)(this.weaponSlots[slot][0] >> 8);
                            byte grade = (byte)this.weaponSlots[slot][0];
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
    private void handleSellInput() {
        switch (this.sellStep) {
            case 0:
                if (KeyState.isPressed(327712)) {
                    this.buildEntries(this.spawnCount);
                    this.showSelectedMessage(this.entryCursor + this.entryPage);
                    this.sellStep = 1;
                } else if (!KeyState.isPressed(4100) && !KeyState.isRepeating(4100, 10)) {
                    if (!KeyState.isPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                        if (KeyState.isPressed(131072)) {
                            this.phase = PHASE_TRADE_MENU;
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
                if (KeyState.isPressed(327712)) {
                    if (this.confirming) {
                        switch (this.actionState) {
                            case 0:
                                this.actionState = 1;
                                this.message = "X\u00e1c \u0111\u1ecbnh b\u00e1n?";
                                break;
                            case 1:
                                // The refund is the item's listed value times the quantity,
                                // credited before the item is removed.
                                this.addGold(this.rewardValues[this.entries[this.entryCursor + this.entryPage][0]] * this.chosenQuantity);
                                if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 0) {
                                    this.removeItem(this.entries[this.entryCursor + this.entryPage][1], this.entries[this.entryCursor + this.entryPage][0], this.chosenQuantity);
                                } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 1) {
                                    this.removeWeapon(this.entries[this.entryCursor + this.entryPage][1]);
                                } else if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 2) {
                                    this.removeArmor(this.entries[this.entryCursor + this.entryPage][1]);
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
                            this.chosenQuantity = 1;
                            if (classifyItem(this.entries[this.entryCursor + this.entryPage][0]) == 0) {
                                this.actionState = 0;
                                // The most props that can be sold is the slot's stack count;
                                // weapons and armor are always sold one at a time.
                                this.entryMax = this.itemSlots[this.entries[this.entryCursor + this.entryPage][1]][1];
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
                } else if (!KeyState.isPressed(4100) && !KeyState.isRepeating(4100, 10)) {
                    if (!KeyState.isPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                        if (KeyState.isPressed(131072)) {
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
                                this.sellStep = 0;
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
                                byte rowCount = this.entries.length > 4 ? (byte)this.entries.length : 4;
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
    private void drawSellScreen() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        this.drawHeader();
        if (this.panelSet == 0) {
            this.advancePhase();
        } else {
            switch (this.sellStep) {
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
                                this.drawItemSlot(this.entries[row + this.entryPage][0], this.itemSlots[this.entries[row + this.entryPage][1]][1], 42, 83 + row * 28);
                            } else if (classifyItem(this.entries[row + this.entryPage][0]) == 1) {
                                this.drawIconAt(this.entries[row + this.entryPage][0], 42, 83 + row * 28);
                            } else {
                                this.drawIconOverlay(this.entries[row + this.entryPage][0], 42, 83 + row * 28);
                            }

                            // The name color comes from game.colors, offset by 3 from the item's
                            // grade.
                            this.game.drawColoredString(this.entryLabels[row + this.entryPage], 71, 83 + row * 28, 20, this.game.colors[this.entries[row + this.entryPage][2] + 3]);
                            this.game.drawUiSprite(8, 151, 88 + row * 28, 20, 0);
                            this.drawNumberSmall(2, this.rewardValues[this.entries[row + this.entryPage][0]], 169, 88 + row * 28, 20);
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

	/*
	 * Runs a battle-side menu and a challenge-selection screen, each as a handle-input method paired
	 * with a draw method that read the same cursor and dialog fields. In the menu, battleMenuRow plus
	 * menuPage picks an option, and confirming with game.choice drives a yes/no prompt that can end
	 * the battle. In the challenge grid, challengeTier picks a level row of categoryIds and challengeScroll plus
	 * cellCol2 pick a cell. That cell id then indexes cellNames, cellCosts and iconPairs, while one bit
	 * mask per level in flagMarkers gates which cells may be entered. Both draw methods call
	 * advancePhase and stop early while panelSet is zero, and showEntryInfo and showSelectedMessage
	 * refill the shared detailPanel.
	 */
    byte armyIndex;
    private byte battleMenuRow;
    private byte menuPage;
    boolean cursorMoved;
    private byte animIndex;
    private byte animFrame;
    private short prizeY;
    short[][] spriteRects;

    /**
     * Handles one frame of menu input, checking key masks in a fixed order so only the first
     * pressed mask acts. With a prompt open, the confirm mask applies game.choice; otherwise it
     * runs the option at battleMenuRow + menuPage.
     */
    private void handleBattleMenuInput() {
        if (KeyState.isPressed(327712)) {
            if (this.confirming) {
                // Choice 0 carries out the flee; choice 1 just closes the prompt.
                switch (this.game.choice) {
                    case 0: {
                        Battlefield battle;
                        if ((battle = this.game.battle).allDead()) {
                            battle.showMessage("Không thể chạy thoát.");
                        } else if (battle.arenaBattle) {
                            battle.endBattle();
                        } else {
                            KeyState.clearSnapshot();
                            battle.charging = false;
                            battle.game.backdropVisible = false;
                            battle.focusMode = false;
                            for (int i = 0; i < battle.partyUnits.length; ++i) {
                                if (battle.partyIds[i] > -1) {
                                    battle.partyUnits[i].statusFlags = 0;
                                    battle.partyUnits[i].mp[1] = 0;
                                    battle.partyUnits[i].attack[1] = 0;
                                    battle.partyUnits[i].speed[1] = 0;
                                    battle.partyUnits[i].rage[1] = 0;
                                    battle.partyUnits[i].defense[1] = 0;
                                    battle.partyUnits[i].evadeChance[1] = 0;
                                    // A unit with visibleState 0 gets hp 1 before setVisibleState(1)
                                    // fires, so the event sees a unit that can live again.
                                    if (battle.partyUnits[i].visibleState == 0) {
                                        battle.partyUnits[i].hp[0] = 1;
                                        battle.partyUnits[i].setVisibleState(1);
                                    }
                                    // Runs after the stat reset so the mover shares the cleared
                                    // values and takes the new visible state.
                                    battle.movers[battle.partyIds[i]].shareStats(battle.partyUnits[i]);
                                    battle.movers[battle.partyIds[i]].setMode(battle.partyUnits[i].visibleState);
                                }
                            }
                            // Only when encounterFlag is true does the map monster get a timer of
                            // 30 and the battle end; otherwise a refusal message is shown and the
                            // battle goes on.
                            if (battle.encounterFlag) {
                                battle.npcs[battle.encounterIndex].inputParam = 30;
                                battle.endBattle();
                            } else {
                                battle.showMessage("Cuộc chiến tranh này không thể thoát khỏi.");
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
                switch (this.battleMenuRow + this.menuPage) {
                    case 0: {
                        // Opens the item description when hasPendingAction() is true; otherwise
                        // only a notice is shown.
                        if (hasPendingAction()) {
                            this.game.smsMall.show();
                            SmsMallMenu effects;
                            (effects = this.game.smsMall).state = 0;
                            this.game.smsMall.refreshDescription();
                        } else {
                            setDescription("SMS Mall không mở cửa.");
                        }
                        return;
                    }
                    case 1: {
                        selectCategory((byte) 5);
                        this.setState(PHASE_SHOP);
                        this.shopReturn = 1;
                        return;
                    }
                    // Builds partyUnitIds in two passes so the array has exactly one entry per
                    // occupied slot. For example, partyIds {0, -1, 2} gives a count of 2 and
                    // partyUnitIds {0, 2}.
                    case 2: {
                        this.setState(PHASE_INVENTORY);
                        this.partyUnitIds = null;
                        byte count = 0;
                        for (byte slot = 0; slot < this.game.battle.partyUnits.length; ++slot) {
                            if (this.game.battle.partyIds[slot] > -1) {
                                ++count;
                            }
                        }
                        this.partyUnitIds = new byte[count];
                        byte next = 0;
                        for (byte unit = 0; unit < this.game.battle.partyUnits.length; ++unit) {
                            if (this.game.battle.partyIds[unit] > -1) {
                                this.partyUnitIds[next] = unit;
                                ++next;
                            }
                        }
                        this.bagReturn = 3;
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
            if (!this.confirming && --this.battleMenuRow < 0) {
                this.battleMenuRow = 0;
                if (--this.menuPage < 0) {
                    this.battleMenuRow = 3;
                    this.menuPage = (byte) (this.battleMenuSprites.length - 4);
                }
            }
        } else if (KeyState.isPressed(8448)) {
            // Moves down the menu; past the last row of the last page it wraps to row 0 on page 0.
            if (!this.confirming && ++this.battleMenuRow > 3) {
                this.battleMenuRow = 3;
                if (++this.menuPage > this.battleMenuSprites.length - 4) {
                    this.menuPage = 0;
                    this.battleMenuRow = 0;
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
     * Draws the menu panel. While panelSet is zero it only advances the phase and returns, so rows
     * and prompt appear only once panelSet is non-zero.
     */
    private void drawConfirmDialog() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        drawHeader();
        if (this.panelSet == 0) {
            this.advancePhase();
            return;
        }
        this.game.drawFrame(4, 21, 64);
        for (int row = 0; row < 4; ++row) {
            if (row == this.battleMenuRow) {
                // The highlight frame is drawn 3 pixels above the selected row and before its
                // sprite, so the sprite sits on top. Row 2 sits at y 135 with its frame at 132.
                this.game.drawFrame(5, 120, 85 + row * 25 - 3);
            }
            this.game.drawUiSprite(this.battleMenuSprites[row + this.menuPage], 120, 85 + row * 25, 17, 0);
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
        if ((this.flagMarkers[this.challengeTier] & 1 << i) != 0x0) {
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
                    } else if (this.isCellUnlocked(this.cellCol2 + this.challengeScroll)) {
                        String text = "Thách thức kẻ thù: |";
                        for (int index = 0; index < this.iconPairs[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]].length; ++index) {
                            text = new StringBuffer().append(text).append("  ").append(this.game.battle.unitNames[this.iconPairs[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]][index]]).append(" ").toString();
                        }
                        final String withReward = new StringBuffer().append(new StringBuffer().append(text).append("|\u5956\u52b1\uff1a|").toString()).append("  ").append(this.cellNames[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]][1]).append("|").toString();
                        final String detailText = new StringBuffer().append(new StringBuffer().append(withReward).append("L\u1edbp gi\u1edbi thi\u1ec7u:").toString()).append(this.levelThresholds[this.challengeTier]).toString();
                        this.detailPanel.init(detailText, 42, 80, 42, 80, 156, 160, -2, 1, 20);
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
                        this.closeDialog(1);
                        switch (this.actionState) {
                            case 0: {
                                // Affordable only when gold is not below the cost. For example,
                                // 500 gold buys cell id 4 (500) and leaves 0, but not id 8 (700).
                                // A shortage switches to actionState 1 and keeps the dialog open,
                                // so the next confirm closes it.
                                if (this.gold < this.cellCosts[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]]) {
                                    this.actionState = 1;
                                    this.message = "Vàng thiếu.";
                                    this.confirmed = true;
                                    break;
                                }
                                // After paying, loading starts and the battle is marked as an arena battle;
                                // execution then falls through into case 1 to close the dialog.
                                this.addGold(-this.cellCosts[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]]);
                                this.game.startLoading(3, 5);
                                this.game.battle.arenaBattle = true;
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
                        this.message = new StringBuffer().append("H\u1ecd chi ti\u00eau").append(this.cellCosts[this.categoryIds[this.challengeTier][this.challengeScroll + this.cellCol2]]).append("，").toString();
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
                        if (--this.challengeScroll < 0) {
                            this.challengeScroll = (byte) (this.categoryIds[this.challengeTier].length - 6);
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
                        if (++this.challengeScroll > (byte) (this.categoryIds[this.challengeTier].length - 6)) {
                            this.challengeScroll = 0;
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
                    if (this.challengeTier > 0) {
                        --this.challengeTier;
                        this.challengeScroll = 0;
                        this.cellCol2 = 0;
                    }
                    break;
                }
            }
        } else if (KeyState.isPressed(32832)) {
            switch (this.screenMode) {
                case 0: {
                    if (this.challengeTier < this.startIndex - 1) {
                        ++this.challengeTier;
                        this.challengeScroll = 0;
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
     * Draws the challenge screen with the same panelSet gate as the menu. In the grid each of the
     * six visible columns shows the cell name, an icon and the cost row.
     */
    private void drawChallengeScreen() {
        this.game.drawFrameSet(this.panelSet, this.panelFrame, 21, 13);
        drawHeader();
        if (this.panelSet == 0) {
            this.advancePhase();
            return;
        }
        this.game.drawFrame(4, 21, 64);
        switch (this.screenMode) {
            case 0: {
                this.game.drawFrame(4, 21, 98);
                this.game.drawColoredString(this.challengeNames[this.challengeTier], 120, 73, 17, 0);
                for (int col = 0; col < 6; ++col) {
                    int color;
                    // The selected column takes the highlight colour whether locked or not; other
                    // columns use one colour when unlocked and another when locked.
                    if (col == this.cellCol2) {
                        color = 16711680;
                    } else if (this.isCellUnlocked(col + this.challengeScroll)) {
                        color = 0;
                    } else {
                        color = 9803157;
                    }
                    this.game.drawColoredString(this.cellNames[this.categoryIds[this.challengeTier][col + this.challengeScroll]][0], 51, 113 + col * 22, 20, color);
                    this.game.drawUiSprite(8, 151, 113 + col * 22, 20, 0);
                    drawNumberSmall(2, this.cellCosts[this.categoryIds[this.challengeTier][col + this.challengeScroll]], 169, 113 + col * 22, 20);
                }
                this.game.drawDirectionArrow(0, 120, 113, 33);
                this.game.drawDirectionArrow(1, 120, 245, 17);
                this.game.drawDirectionArrow(2, 72, 83, 10);
                this.game.drawDirectionArrow(3, 168, 83, 6);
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
        if (this.cellCol2 + this.challengeScroll < this.categoryIds[this.challengeTier].length - 1 && !this.isCellUnlocked(this.cellCol2 + this.challengeScroll + 1)) {
            this.flagMarkers[this.challengeTier] |= 1 << this.cellCol2 + this.challengeScroll + 1;
            this.cursorMoved = true;
            if (++this.cellCol2 > 5) {
                this.cellCol2 = 5;
                ++this.challengeScroll;
            }
        }
    }

    /**
     * Steps the battle's second frame list. animFrame counts calls until it equals the current
     * frame's duration in numberCollisions[1][animIndex][1]; then animIndex moves on and wraps at the end of
     * the list.
     */
    public final void drawAnimatedFrame(final int x, final int y) {
        this.game.drawSpriteFrameSingle(this.game.battle.numberImage, this.game.battle.numberFrames, this.game.battle.numberAnimations, this.game.battle.numberCollisions[1][this.animIndex][0], x, y);
        if (++this.animFrame == this.game.battle.numberCollisions[1][this.animIndex][1]) {
            this.animFrame = 0;
            if (++this.animIndex == this.game.battle.numberCollisions[1].length) {
                this.animIndex = 0;
            }
        }
    }

    /**
     * Clears the panel and, for a non-negative itemId, fills it with the item name followed by its
     * two description parts; a negative itemId leaves the panel empty.
     */
    private void showEntryInfo(final byte itemId) {
        this.detailPanel.lines = null;
        if (itemId > -1) {
            this.detailPanel.init(new StringBuffer().append(this.itemNames[itemId][0]).append("：").append(this.itemNames[itemId][1]).append(this.itemNames[itemId][2]).toString(), 42, 216, 42, 236, 156, 44, -2, 1, 20);
        }
    }

    /**
     * Clears the panel and, when entries holds the index, picks text by classifyItem of the
     * entry's first byte. 0 gives name and description, 1 builds text from weaponSlots, 2 builds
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
                    text = this.buildItemText(this.weaponSlots[entry[1]]);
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

	/*
	 * Drives a menu that swaps stat-bonus rows between a list and a unit's slots, and draws panels
	 * comparing those rows' stats. handleEquipSwapInput moves a six-line cursor over swapCandidates. On confirm
	 * it subtracts the slot's current bonuses from the unit, swaps the slot and the selected row
	 * element by element, then adds the new bonuses back. equipSlot chooses the target table: the flat
	 * equipment table when 0, otherwise one level of armor. drawStatsPanel and drawSkillPanel
	 * read the same two row layouts, and the unit comes from partyUnitIds[equipUnit].
	 */

    /**
     * Handles one key per call in priority order, so only the first pressed key in the chain takes
     * effect.
     */
    private void handleEquipSwapInput() {
        if (KeyState.isPressed(327712)) {
            // Confirm: swap the selected row into the unit's slot, taking off the old stat bonuses and applying the new ones
            if (this.swapCandidates != null) {
                // Flat bonuses layout: element 0 is the header and stat values start at element 1,
                // in buffTable order.
                if (this.equipSlot == 0) {
                    // The cursor can sit past the end when fewer than six rows exist; such lines
                    // are skipped.
                    if (this.swapRow + this.swapScroll < this.swapCandidates.length) {
                        // A negative header means the slot is empty, so there is nothing to take
                        // off before the swap.
                        if (this.game.battle.equipment[this.partyUnitIds[this.equipUnit]][0] > -1) {
                            Battlefield battle = this.game.battle;
                            byte unit = this.partyUnitIds[this.equipUnit];
                            byte[] buffs = this.buffTable[this.partyUnitIds[this.equipUnit]];
                            for (int i = 0; i < buffs.length; i++) {
                                // Example: unit 1 uses buffTable row {3, 0, 1, 6}, so elements 1
                                // to 4 are removed from baseSpeed, maxHp, maxMp and maxRage in turn.
                                switch (buffs[i]) {
                                    case 0:
                                        battle.movers[unit].maxHp[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].maxHp[1] -= battle.equipment[unit][i + 1];
                                        // Lowers hp[0] to at most the reduced maxHp[0]. Adding a
                                        // bonus never raises it back, so the clamp happens only on
                                        // removal.
                                        battle.movers[unit].hp[0] = battle.movers[unit].hp[0] > battle.movers[unit].maxHp[0] ? battle.movers[unit].maxHp[0] : battle.movers[unit].hp[0];
                                        break;
                                    case 1:
                                        battle.movers[unit].maxMp[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].maxMp[1] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].mp[0] = battle.movers[unit].mp[0] > battle.movers[unit].maxMp[0] ? battle.movers[unit].maxMp[0] : battle.movers[unit].mp[0];
                                        break;
                                    case 2:
                                        battle.movers[unit].baseAttack[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].baseAttack[1] -= battle.equipment[unit][i + 1];
                                        // The snapshot is recopied after every change so it
                                        // matches the new value.
                                        battle.movers[unit].attack[0] = battle.movers[unit].baseAttack[0];
                                        break;
                                    case 3:
                                        battle.movers[unit].baseSpeed[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].baseSpeed[1] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].speed[0] = battle.movers[unit].baseSpeed[0];
                                        break;
                                    case 4:
                                        battle.movers[unit].baseEvade[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].baseEvade[1] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].evadeChance[0] = battle.movers[unit].baseEvade[0];
                                        break;
                                    case 5:
                                        battle.movers[unit].baseDefense[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].baseDefense[1] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].defense[0] = battle.movers[unit].baseDefense[0];
                                        break;
                                    case 6:
                                        battle.movers[unit].maxRage[0] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].maxRage[1] -= battle.equipment[unit][i + 1];
                                        battle.movers[unit].rage[0] = battle.movers[unit].maxRage[0];
                                        break;
                                }
                            }
                        }
                        // Swaps every element, header included. If the slot was empty, its -1
                        // header moves into the list row, which the check below uses.
                        for (int i = 0; i < this.game.battle.equipment[this.partyUnitIds[this.equipUnit]].length; i++) {
                            short temp = this.game.battle.equipment[this.partyUnitIds[this.equipUnit]][i];
                            this.game.battle.equipment[this.partyUnitIds[this.equipUnit]][i] = this.swapCandidates[this.swapRow + this.swapScroll][i];
                            this.swapCandidates[this.swapRow + this.swapScroll][i] = temp;
                        }
                        Battlefield battle = this.game.battle;
                        byte unit = this.partyUnitIds[this.equipUnit];
                        byte[] buffs = this.buffTable[this.partyUnitIds[this.equipUnit]];
                        // The same switch in reverse adds the new slot contents. If the swapped-in
                        // row was empty, its -1 entries are added as stat values here.
                        for (int i = 0; i < buffs.length; i++) {
                            switch (buffs[i]) {
                                case 0:
                                    battle.movers[unit].maxHp[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].maxHp[1] += battle.equipment[unit][i + 1];
                                    break;
                                case 1:
                                    battle.movers[unit].maxMp[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].maxMp[1] += battle.equipment[unit][i + 1];
                                    break;
                                case 2:
                                    battle.movers[unit].baseAttack[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].baseAttack[1] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].attack[0] = battle.movers[unit].baseAttack[0];
                                    break;
                                case 3:
                                    battle.movers[unit].baseSpeed[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].baseSpeed[1] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].speed[0] = battle.movers[unit].baseSpeed[0];
                                    break;
                                case 4:
                                    battle.movers[unit].baseEvade[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].baseEvade[1] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].evadeChance[0] = battle.movers[unit].baseEvade[0];
                                    break;
                                case 5:
                                    battle.movers[unit].baseDefense[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].baseDefense[1] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].defense[0] = battle.movers[unit].baseDefense[0];
                                    break;
                                case 6:
                                    battle.movers[unit].maxRage[0] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].maxRage[1] += battle.equipment[unit][i + 1];
                                    battle.movers[unit].rage[0] = battle.movers[unit].maxRage[0];
                                    break;
                            }
                        }
                        // An emptied row means the list shrank by one
                        if (this.swapCandidates[this.swapRow + this.swapScroll][0] == -1) {
                            this.counters2[1]--;
                            compactWeapons();
                        }
                    }
                } else if (this.swapRow + this.swapScroll < this.swapCandidates.length) {
                    // Per-level layout: elements 0 and 1 form the header and stats start at
                    // element 2, in orderIndex order.
                    if (this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1][0] > -1) {
                        Battlefield battle = this.game.battle;
                        byte unit = this.partyUnitIds[this.equipUnit];
                        int bonusIndex = this.equipSlot - 1;
                        for (int i = 0; i < this.orderIndex.length; i++) {
                            switch (this.orderIndex[i]) {
                                case 0:
                                    // Example: with orderIndex, i = 1 reads element 3 and applies
                                    // it to maxHp.
                                    battle.movers[unit].maxHp[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].maxHp[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].hp[0] = battle.movers[unit].hp[0] > battle.movers[unit].maxHp[0] ? battle.movers[unit].maxHp[0] : battle.movers[unit].hp[0];
                                    break;
                                case 1:
                                    battle.movers[unit].maxMp[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].maxMp[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].mp[0] = battle.movers[unit].mp[0] > battle.movers[unit].maxMp[0] ? battle.movers[unit].maxMp[0] : battle.movers[unit].mp[0];
                                    break;
                                case 2:
                                    battle.movers[unit].baseAttack[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].baseAttack[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].attack[0] = battle.movers[unit].baseAttack[0];
                                    break;
                                case 3:
                                    battle.movers[unit].baseSpeed[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].baseSpeed[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].speed[0] = battle.movers[unit].baseSpeed[0];
                                    break;
                                case 4:
                                    battle.movers[unit].baseEvade[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].baseEvade[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].evadeChance[0] = battle.movers[unit].baseEvade[0];
                                    break;
                                case 5:
                                    battle.movers[unit].baseDefense[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].baseDefense[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].defense[0] = battle.movers[unit].baseDefense[0];
                                    break;
                                case 6:
                                    battle.movers[unit].maxRage[0] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].maxRage[1] -= battle.armor[unit][bonusIndex][i + 2];
                                    battle.movers[unit].rage[0] = battle.movers[unit].maxRage[0];
                                    break;
                            }
                        }
                    }
                    // The swap length comes from the slot row, so each list row must be at least
                    // as long.
                    for (int i = 0; i < this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1].length; i++) {
                        short temp = this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1][i];
                        this.game.battle.armor[this.partyUnitIds[this.equipUnit]][this.equipSlot - 1][i] = this.swapCandidates[this.swapRow + this.swapScroll][i];
                        this.swapCandidates[this.swapRow + this.swapScroll][i] = temp;
                    }
                    Battlefield battle = this.game.battle;
                    byte unit = this.partyUnitIds[this.equipUnit];
                    int bonusIndex = this.equipSlot - 1;
                    for (int i = 0; i < this.orderIndex.length; i++) {
                        switch (this.orderIndex[i]) {
                            case 0:
                                battle.movers[unit].maxHp[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].maxHp[1] += battle.armor[unit][bonusIndex][i + 2];
                                break;
                            case 1:
                                battle.movers[unit].maxMp[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].maxMp[1] += battle.armor[unit][bonusIndex][i + 2];
                                break;
                            case 2:
                                battle.movers[unit].baseAttack[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].baseAttack[1] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].attack[0] = battle.movers[unit].baseAttack[0];
                                break;
                            case 3:
                                battle.movers[unit].baseSpeed[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].baseSpeed[1] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].speed[0] = battle.movers[unit].baseSpeed[0];
                                break;
                            case 4:
                                battle.movers[unit].baseEvade[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].baseEvade[1] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].evadeChance[0] = battle.movers[unit].baseEvade[0];
                                break;
                            case 5:
                                battle.movers[unit].baseDefense[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].baseDefense[1] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].defense[0] = battle.movers[unit].baseDefense[0];
                                break;
                            case 6:
                                battle.movers[unit].maxRage[0] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].maxRage[1] += battle.armor[unit][bonusIndex][i + 2];
                                battle.movers[unit].rage[0] = battle.movers[unit].maxRage[0];
                                break;
                        }
                    }
                    // Mirrors the equipment branch, but tracks the per-level list count in
                    // counters2[2] and compacts that list instead.
                    if (this.swapCandidates[this.swapRow + this.swapScroll][0] == -1) {
                        this.counters2[2]--;
                        compactArmors();
                    }
                }
            }
            // Confirm always ends the phase, even when no swap happened.
            this.phase = PHASE_UNIT_TABS;
        } else if (KeyState.isPressed(16400)) {
            // Move up; scroll the page at the top and wrap to the last page
            this.swapRow--;
            if (this.swapRow < 0) {
                this.swapRow = 0;
                this.swapScroll--;
                // Pages run from 0 to max - 6, and max is never below 6. With fewer than six rows
                // the page stays 0.
                byte max = 6;
                if (this.swapCandidates != null) {
                    max = (byte) (this.swapCandidates.length < 6 ? 6 : this.swapCandidates.length);
                }
                if (this.swapScroll < 0) {
                    this.swapRow = 5;
                    this.swapScroll = (byte) (max - 6);
                }
            }
        } else if (KeyState.isPressed(32832)) {
            // Move down; scroll the page at the bottom and wrap to the first page
            this.swapRow++;
            if (this.swapRow > 5) {
                this.swapRow = 5;
                this.swapScroll++;
                byte max = 6;
                if (this.swapCandidates != null) {
                    max = (byte) (this.swapCandidates.length < 6 ? 6 : this.swapCandidates.length);
                }
                if (this.swapScroll > max - 6) {
                    this.swapRow = 0;
                    this.swapScroll = 0;
                }
            }
        } else if (KeyState.isPressed(4100)) {
        } else if (KeyState.isPressed(8448)) {
        } else if (KeyState.isPressed(131072)) {
            this.phase = PHASE_UNIT_TABS;
        }
    }

    /**
     * Draws the item name centred, then one line per stat starting at y 110 with 22 pixels between
     * lines. Each line shows the label, the value and a signed difference. The five int arguments
     * carry the label colour and x, the title y and x, and the anchor, but the body uses fixed
     * values and never reads them.
     */
    private void drawStatsPanel(short[] stats, short[] compare, int labelColor, int labelX, int titleY, int titleX, int titleAnchor) {
        byte itemId;
        byte grade;
        byte type = 0;
        int diff = 0;
        int color = 0;
        if (stats != null) {
            // The high byte of element 0 is the item id and the low byte selects the name colour
            // as colors[grade + 3].
            itemId = (byte) (stats[0] >> 8);
            grade = (byte) stats[0];
            // Item id ranges select which stat layout is shown
            if (itemId < 11 || itemId > 15) {
                if (itemId < 16 || itemId > 20) {
                    if (itemId < 21 || itemId > 25) {
                        // Example: stats[0] = 0x1302 gives itemId 19 and type 1, so the labels come
                        // from buffTable[1]. Ids outside 11 to 30 keep type 0.
                        if (itemId >= 26 && itemId <= 30) {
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
            this.game.drawColoredString(this.itemNames[itemId][0], 120, 80, 17, this.game.colors[grade + 3]);
            for (int row = 0; row < this.buffTable[type].length; row++) {
                String name = new StringBuffer().append(this.statNames[this.buffTable[type][row]]).append(":").toString();
                this.game.drawColoredString(name, 50, 110 + (row * 22), 20, 0);
                // Each value starts 10 pixels after its label, and the difference starts 10 pixels
                // after the value.
                int valueX = 50 + (GameContext.measureText(name) + 10);
                if (compare == null) {
                    // With no comparison the difference is the value itself, so a value of 12 is
                    // drawn as "12 (+12)" in colors[4].
                    diff = stats[row + 1];
                    color = diff != 0 ? this.game.colors[4] : this.game.colors[0];
                } else {
                    // Example: 15 against 20 gives -5, drawn as "15 (-5)" in colors[2]. Equal
                    // values use colors[0] and get no bracket.
                    diff = stats[row + 1] - compare[row + 1];
                    if (diff < 0) {
                        color = this.game.colors[2];
                    } else if (diff > 0) {
                        color = this.game.colors[4];
                    } else {
                        color = this.game.colors[0];
                    }
                }
                String valueText = new StringBuffer().append("").append(stats[row + 1]).toString();
                this.game.graphics.setColor(color);
                this.game.graphics.drawString(valueText, valueX, 110 + (row * 22), 20);
                int diffX = valueX + (GameContext.measureText(valueText) + 10);
                if (diff < 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(").append(diff).append(")").toString(), diffX, 110 + (row * 22), 20);
                } else if (diff > 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(+").append(diff).append(")").toString(), diffX, 110 + (row * 22), 20);
                }
            }
        }
    }

    /**
     * Same drawing as drawStatsPanel but for the per-level layout, with stats from element 2 in
     * orderIndex order.
     */
    private void drawSkillPanel(short[] stats, short[] compare, int labelColor, int labelX, int titleY, int titleX, int titleAnchor) {
        int diff = 0;
        byte itemId = 0;
        byte grade = 0;
        byte prefixGroup = 0;
        int color = 0;
        if (stats != null) {
            itemId = (byte) (stats[0] >> 8);
            grade = (byte) stats[0];
            // Element 1 holds a second id pair that chooses a prefix from skillNames.
            prefixGroup = (byte) (stats[1] >> 8);
            byte prefixIndex = (byte) stats[1];
            String name = this.itemNames[itemId][0];
            // The prefix is used only when the low byte of element 0 is positive. prefixIndex is 1-based,
            // so it must be at least 1 in that case.
            if (grade > 0) {
                name = new StringBuffer().append(this.skillNames[prefixGroup][prefixIndex - 1]).append(name).toString();
            }
            this.game.drawColoredString(name, 120, 80, 17, this.game.colors[grade + 3]);
            for (int row = 0; row < this.orderIndex.length; row++) {
                String label = new StringBuffer().append(this.statNames[this.orderIndex[row]]).append(":").toString();
                this.game.drawColoredString(label, 50, 110 + (row * 22), 20, 0);
                int valueX = 50 + (GameContext.measureText(label) + 10);
                if (compare == null) {
                    diff = stats[row + 2];
                    color = diff != 0 ? this.game.colors[4] : this.game.colors[0];
                } else {
                    diff = stats[row + 2] - compare[row + 2];
                    if (diff < 0) {
                        color = this.game.colors[2];
                    } else if (diff > 0) {
                        color = this.game.colors[4];
                    } else {
                        color = this.game.colors[0];
                    }
                }
                String valueText = new StringBuffer().append("").append(stats[row + 2]).toString();
                this.game.graphics.setColor(color);
                this.game.graphics.drawString(valueText, valueX, 110 + (row * 22), 20);
                int diffX = valueX + (GameContext.measureText(valueText) + 10);
                if (diff < 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(").append(diff).append(")").toString(), diffX, 110 + (row * 22), 20);
                } else if (diff > 0) {
                    this.game.graphics.drawString(new StringBuffer().append("(+").append(diff).append(")").toString(), diffX, 110 + (row * 22), 20);
                }
            }
        }
    }

    /**
     * Draws one label and value at x 61 and row y. The difference value - oldValue is appended only when
     * it is positive: 30 against 25 shows "(+5)", and a loss shows nothing.
     */
    private void drawStatRow(int y, String name, int value, int oldValue) {
        String label = new StringBuffer().append(name).append(":").toString();
        this.game.drawColoredString(label, 61, y, 20, 0);
        int valueX = 61 + (GameContext.measureText(label) + 10);
        String valueText = new StringBuffer().append("").append(value).toString();
        this.game.drawColoredString(valueText, valueX, y, 20, 0);
        int diffX = valueX + (GameContext.measureText(valueText) + 10);
        int diff = value - oldValue;
        if (diff > 0) {
            this.game.drawColoredString(new StringBuffer().append("(+").append(diff).append(")").toString(), diffX, y, 20, this.game.colors[4]);
        }
    }

    /**
     * Runs at most once per confirmation. The flag is cleared first, so repeated calls do nothing
     * until confirmed is set again. It then shows the smsMall and enters its menu 0 with i.
     */
    private void closeDialog(int i) {
        if (this.confirmed) {
            this.confirmed = false;
            this.game.smsMall.show();
            this.game.smsMall.enterMenu(0, i);
        }
    }

    /**
     * Any nonzero bonusState counts as pending.
     */
    private boolean hasPendingAction() {
        return this.bonusState != 0;
    }

	/*
	 * Runs a spin-the-board reward screen. The player picks one of eight modes and pays a tier price
	 * in gold. A cursor then runs round a ring of 16 cells, speeding up and then slowing, and stops on
	 * a random cell whose item, bonus, equipment or gold is granted. handleWheelInput reacts to keys,
	 * updateAnimation advances the timed phases each frame, and drawScene renders the phase held in
	 * arrowX; drawScene also moves the effect sprites. All three share arrowX, arrowY as the cell
	 * under the cursor, and textW as a countdown that paces the reward sequence through
	 * purchaseSelected and showShopDialog.
	 */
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
     * Frames left in the phase 3 slide, starting at 4.
     */
    private byte            cursorDelta;
    /**
     * Selected mode on the grid, 0 to 7; 0-3 are the first column and 4-7 the second, as in
     * dirCoords, and it also indexes anchorRows and tierOffsets.
     */
    private byte            cursorSpeed;
    /**
     * prizeX and prizeY hold the current pixel position of the sliding prize, panelW and panelH
     * its target, and panelMargin and panelRadius the per-frame step.
     */
    private short             prizeX;
    private short             panelW;
    private short            panelH;
    private short            panelMargin;
    private short            panelRadius;

    // ── Navigation grids ──────────────────────────────────────────────────
    // 16 cells around the board
    // Cells around the edge of a 5x5 board, in walking order.
    private byte[][]          pathCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4},
            {3, 4}, {2, 4}, {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    // 8 entries of the mode-select grid
    /**
     * Eight cells of a grid of two rows by four, listed row by row.
     */
    private byte[][]          dirCoords = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};

    // content kind of each cell (3 = gold)
    /**
     * Sixteen entries, one per pathCoords cell, as in weaponFlags and in each tier of
     * boardRewards.
     */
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
    /**
     * Five fees, the same count as the tiers of boardRewards.
     */
    private short[]          spinPrices = {300, 400, 500, 750, 1000};
    // cells refilled from the selected mode
    private byte[]            stepCounts = {2, 5, 7, 10, 13, 15};
    /**
     * Per-tier adjustment for the six refilled cells, one row per spinTier and one column per
     * stepCounts entry.
     *
     * Row k holds k in columns 0, 1, 4 and 5 and k minus 1 in columns 2 and 3, except that row 0
     * is all zero.
     */
    private byte[][]          levelMatrix = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2},
            {3, 3, 2, 2, 3, 3}, {4, 4, 3, 3, 4, 4}};
    /**
     * Base id for each of the eight modes; drawScene offsets it by spinTier to pick the icon,
     * while the refill in handleWheelInput classifies the unshifted value.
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
    short[][][]       spriteFrames;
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

    public final void handleWheelInput() {
        // Only phases 0, 1 and 4 take input; key presses during the spin and the slide are
        // ignored.
        switch (arrowX) {

            case 0:
                if (KeyState.isPressed(327712)) {
                    arrowY = 2;
                    // weaponRects becomes the same array object as boardRewards[spinTier], so the
                    // cell writes below replace entries of that row in place.
                    weaponRects = boardRewards[spinTier];
                    // Refill the six stepCounts cells for the chosen mode, shifting each
                    // tierOffsets value by the tier: with spinTier 1 and column 0 levelMatrix
                    // gives 1, so an offset of 5 becomes 6 while -2 becomes -2 - 3 = -5.
                    for (int i = 0; i < stepCounts.length; i++) {
                        byte code;
                        byte offset = tierOffsets[cursorSpeed][i];
                        if (offset < 0) {
                            code = (byte)(offset - levelMatrix[spinTier][i] * 3);
                        } else {
                            code = (byte)(offset + levelMatrix[spinTier][i]);
                        }
                        // The mode's anchor id decides whether the new cells become kind 1, built
                        // by encodeStage, or kind 2, built by encodeStageWide; for any other class
                        // the cell is left as it was.
                        if (classifyItem(anchorRows[cursorSpeed]) == 1) {
                            pathSteps[stepCounts[i]] = 1;
                            weaponRects[stepCounts[i]] = encodeStage(code);
                        } else if (classifyItem(anchorRows[cursorSpeed]) == 2) {
                            pathSteps[stepCounts[i]] = 2;
                            weaponRects[stepCounts[i]] = encodeStageWide(code);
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
                        message = "Họ chi tiêu" + spinPrices[spinTier];
                    } else {
                        closeDialog(5);
                        switch (actionState) {
                            case 0:
                                if (game.choice == 0) {

                                    // Too little gold swaps in a notice (actionState 1); otherwise
                                    // the price is paid and the spin starts from the current
                                    // arrowY with 5 frames per step.
                                    if (gold < spinPrices[spinTier]) {
                                        confirmed = true;
                                        message = "Vàng thiếu.";
                                        actionState = 1;
                                    } else {
                                        addGold(-spinPrices[spinTier]);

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
                // Option 0 hands over to game state 12 with bagTab naming the failed bag and
                // shows the info for slot (cellRow << 2) + cellCol, for example row 2, column 1
                // gives slot 9; option 1 only closes the dialog, after which updateAnimation
                // retries the grant.
                if (KeyState.isPressed(327712)) {
                    if (confirming) {
                        switch (game.choice) {
                            case 0:
                                setState(PHASE_INVENTORY);
                                bagGridOpen = 1;
                                bagTab = boxCursor;
                                bagReturn = 5;
                                confirming   = false;
                                boxCursor   = 0;
                                switch (bagTab) {
                                    case 0: showConsumableInfo(itemSlots[(cellRow << 2) + cellCol][0]); break;
                                    case 1: showWeaponInfo(weaponSlots[(cellRow << 2) + cellCol]); break;
                                    case 2: showArmorInfo(armorSlots[(cellRow << 2) + cellCol]); break;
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
                        arrowX = 3;
                        cursorDelta  = 4;
                        prizeX    = (short)(38 + pathCoords[arrowY][0] * 35);
                        prizeY    = (short)(38 + pathCoords[arrowY][1] * 35);
                        panelW   = 108;
                        panelH   = 108;
                        panelMargin  = (short)((panelW - prizeX) / cursorDelta);
                        panelRadius  = (short)((panelH - prizeY) / cursorDelta);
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
                        prizeY += 35;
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
                    prizeX    += panelMargin;
                    prizeY += panelRadius;
                } else if (cursorDelta == 0) {
                    prizeX    = panelW;
                    prizeY = panelH;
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
                        setState(PHASE_SAVE_PROMPT);
                        game.setState(12);
                        saveStep = 1;
                        saveExit = 2;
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

                    if (classifyItem((byte)(anchorRows[i] + spinTier)) == 1) {
                        drawIconAt(anchorRows[i]+spinTier,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35);
                    } else if (classifyItem((byte)(anchorRows[i]+spinTier)) == 2) {
                        drawIconOverlay(anchorRows[i]+spinTier,38+dirCoords[i][0]*100, 38+dirCoords[i][1]*35);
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
                game.drawUiSprite(14, prizeX, prizeY, 20, 0);
                drawEntryAt(arrowY, prizeX, prizeY);
                break;

            case 4: {
                // Alternates between spriteRects 0 and 1 on even and odd frames for the four
                // corner pieces.
                int cornerFrame = game.frameCounter % 2;

                // Four frame corners, each drawn with its own transform
                game.drawRegionFrame(backdrop, 0, 0, 20, 0, spriteRects[cornerFrame]);
                game.drawRegionFrame(backdrop, 0, 320, 36, 1, spriteRects[cornerFrame]);
                game.drawRegionFrame(backdrop, 240, 0, 24, 2, spriteRects[cornerFrame]);
                game.drawRegionFrame(backdrop, 240, 320, 40, 3, spriteRects[cornerFrame]);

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

                game.drawUiSprite(14, prizeX, prizeY, 20, 0);
                drawEntryAt(arrowY, prizeX, prizeY);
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

        drawNumberSmall(2, gold, 120, 20, 36);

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
                desc = buildItemText(weaponRects[arrowY]);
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
        itemsFull   = false;
        bonusFull = false;
        equipFull = false;
        switch (pathSteps[arrowY]) {
            case 0:
                addItem((byte)weaponRects[arrowY][0], (byte)weaponRects[arrowY][1]);
                break;
            case 1:
                addWeapon(weaponRects[arrowY]);
                break;
            case 2:
                addArmor(weaponRects[arrowY]);
                break;
            case 3:
                addGold(weaponRects[arrowY][1]);
                break;
        }

        if (mode == 0) {
            if (itemsFull) {
                itemsFull   = false;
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
            if (itemsFull) itemsFull = false;
            else if (bonusFull) bonusFull = false;
            else if (equipFull) equipFull = false;
            else initialized = true;
        }
    }

    /**
     * Builds the text for game state 11. Mode 0 reports the grant: item name and count, a title
     * from a kind 1 or kind 2 cell, or the gold amount; on failure a no-space text that also
     * lowers textW. Mode 1 appends fortuneMessages for the cell's animation kind.
     */
    private void showShopDialog(int mode) {
        String text = "Guanyin：";
        if (mode == 0) {
            if (initialized) {
                text += "Chúc mừng bạn đã:";
                switch (pathSteps[arrowY]) {
                    case 0:
                        text += itemNames[weaponRects[arrowY][0]][0] + "x" + weaponRects[arrowY][1];
                        break;
                    case 1:
                        // Element 0 splits into its high and low byte, for example 0x0A05 into 10
                        // and 5.
                        byte weaponId = (byte)(weaponRects[arrowY][0] >> 8);
                        byte weaponTier = (byte)(weaponRects[arrowY][0]);
                        text += formatItemTitle(weaponId, weaponTier);
                        break;
                    case 2:
                        // A kind 2 cell packs four bytes in two shorts, high byte first in each.
                        byte itemGroup = (byte)(weaponRects[arrowY][0] >> 8);
                        byte tier = (byte)(weaponRects[arrowY][0]);
                        byte skill = (byte)(weaponRects[arrowY][1] >> 8);
                        byte level = (byte)(weaponRects[arrowY][1]);
                        text += formatArmorTitle(itemGroup, tier, skill, level);
                        break;
                    case 3:
                        text += "Gold x" + weaponRects[arrowY][1];
                        break;
                }
                text += "。";
            } else {
                text += "Ba lô không gian, thiếu tiếp cận với hàng hóa.";
                textW--;
            }
        } else if (mode == 1) {
            text += fortuneMessages[weaponFlags[arrowY]];
        }
        loadTitle(text);
        game.setState(11);
    }


    /**
     * Draws every part of set setIdx relative to (ox, oy); part element 0 picks the region in
     * spriteRects, and elements 1 to 3 go to game.drawSprite.
     */
    private void drawSpriteSet(byte setIdx, int ox, int oy) {
        for (int i = 0; i < spriteFrames[setIdx].length; i++) {
            short rectIndex = spriteFrames[setIdx][i][0];
            game.drawSprite(backdrop,
                    spriteFrames[setIdx][i][2], spriteFrames[setIdx][i][3],
                    20, spriteFrames[setIdx][i][1],
                    ox, oy, 1, spriteRects[rectIndex]);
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
