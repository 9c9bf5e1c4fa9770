/*
 * Routes each key press to the handler for the current menu screen. These screens cover the main
 * menu, the three inventory grids, the unit tabs, the bonus list, the save dialog and several
 * confirm prompts. The byte field phase picks the screen. Inside each screen, small byte fields
 * such as minValue, maxValue, flagN, flagQ, bonusB, bonusD and actionState pick the sub-step, so a
 * single key press moves exactly one of them. Grid screens share one cursor, cellRow and cellCol,
 * and find their row with (cellRow << 2) + cellCol. Because of that, the three bags actionTable,
 * baseStats and armorSlots must each have at least four rows per cursor row that can be reached.
 * Shared dialogs write their two-way answer into game.choice and keep a confirming flag here, so
 * every screen must clear confirming before it hands control elsewhere.
 */
package src;

/**
 * Holds both the inventory data and the cursor state for every menu screen. handleKey reads and
 * writes these fields directly, and it expects the setup methods (setState, initListMenu,
 * loadAttributes and others) to have filled the arrays first.
 */
public final class ActionTable
{
    /**
     * Shared game context. Handlers read and write game.choice for yes/no dialogs, call
     * game.setState to leave this menu set, and reach game.battle, game.effects and game.mapScene
     * for actions that live outside this class.
     */
    GameContext game;
    private short[]     baseValues;
    /**
     * Item bag with one row per cell, indexed by (cellRow << 2) + cellCol. Column 0 holds the item
     * id, and a negative value marks an empty cell. The item grid passes column 1 to
     * changeDropCount while the drop quantity is being chosen.
     */
    byte[][]            actionTable;
    /**
     * Second bag, shown when maxValue is 1. A row counts as occupied when its element 0 is greater
     * than -1, and the whole row goes to showBonusInfo.
     */
    private short[][]   baseStats;
    /**
     * Third bag, shown when maxValue is 2. The occupied check and row indexing match baseStats,
     * and showArmorInfo receives the whole row.
     */
    private short[][]   armorSlots;
    /**
     * Gold balance. Phase 6 only charges the 500-gold service when this is at least 500, and it
     * charges through spendGold with a negative amount.
     */
    private int         gold = 500;
    /**
     * Sets how far down the grid cursor may go. The row limit is cursorOffsetA / 4 - 3, so 24
     * gives 6 - 3 = 3, and cellRow can rise no higher than 3.
     */
    private byte        cursorOffsetA        = 24;
    byte        bonusSlotCount = 24;
    byte            startIndex = 1;
    private byte[]      levelThresholds      = { 20, 30, 40, 50 };
    private String[][]       cellNames;
    private short[]     cellCosts           = { 400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400 };
    private byte[]      cooldowns     = { 0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5 };
    private byte[]      categoryIds2    = { 1, 6, 7, 10 };
    /**
     * Only its length is used here. With 5 entries, the phase 4 list cursor covers entries 0..4
     * with no scrolling.
     */
    private byte[]      itemIds          = { 1, 69, 70, 71, 72 };
    /**
     * Only its length bounds the main menu scroll. With 7 entries, armorIds.length - 6 - 1 is 0,
     * so frameCounter stays at 0 and the seven entries fit in the window.
     */
    private byte[]      armorIds         = { 1, 6, 75, 76, 77, 78, 79 };
    /**
     * Its length of 4 sets how many tabs the phase 2 tab cursor wraps over.
     */
    private byte[]      iconIds     = { 80, 18, 81, 12 };
    /**
     * Its length of 2 is the clamp limit for flagL in phase 1.
     */
    private byte[]      menuIds           = { 82, 83 };
    /**
     * Its length of 3 sets how many bag tabs maxValue wraps over in phase 3: 0 is items, 1 is
     * baseStats and 2 is armorSlots.
     */
    private byte[]      actionIds         = { 86, 84, 85 };
    String[][]      itemNames;
    /**
     * Stat labels indexed through buffTable and orderIndex when the unit detail text is built. The
     * seven entries match the seven indexes that orderIndex can produce.
     */
    private String[]   statNames            = { "Cuộc sống", "Mana", "Trong cuộc tấn công", "Phương pháp tấn công", "Crit", "Quốc phòng", "Tra\u0301nh" };
    /**
     * One row per pending unit index. Each row lists statNames indexes for the stat values found
     * at itemStats[...][1..4]. Every row has four entries, so the detail loop reads array[1]
     * through array[4].
     */
    private byte[][] buffTable    = {     { 2, 1, 4, 6 }, { 3, 0, 1, 6 },    { 2, 0, 1, 6 },    { 3, 2, 1, 4 } };
    /**
     * Maps each level-stat column, taken from array[2] onward, to a statNames index. Column 0
     * shows label 5, and columns 1..5 show labels 0..4.
     */
    private byte[]         orderIndex         = { 5, 0, 1, 2, 3, 4, 6 };
    short[][][]     attributeTables;              
    /**
     * Scrolling text box used for item and unit detail text. Handlers set its text to null to hide
     * it before they open another view.
     */
    private ScrollText  detailPanel;
    /**
     * Set by refreshSlots and read by phase 9 to find which bag has no room. Each flag is cleared
     * as soon as its warning dialog opens.
     */
    private boolean itemsFull, bonusFull, equipFull;
    String title;
    /**
     * When set, the next handleKey call only runs resetPending and ignores every key.
     */
    boolean    dirty;
    /**
     * Current menu screen, 0..14, that handleKey switches on.
     */
    private byte        phase;
    /**
     * Main menu cursor. agiBase is the row inside the visible window (0..6) and frameCounter is
     * the scroll offset, so the chosen entry is their sum.
     */
    private byte         agiBase,      frameCounter;
    /**
     * Backing list for the phase 1 scroll list. When it is null, the up and down keys in phase 1
     * do nothing.
     */
    private byte[]      bonusValues;
    /**
     * pageSize is the number of visible rows in the phase 1 list. activeSlot is the highlighted
     * row within that window, and optionIndex is the scroll offset.
     */
    private byte         pageSize,     activeSlot;
    private byte         optionIndex;
    /**
     * flagK decides where phase 1 exits to. flagL is the clamped phase 1 category. tabCursor picks
     * the phase 2 tab, and flagN tells whether phase 2 is choosing a tab (0) or working inside one
     * (1).
     */
    byte flagK, flagL, tabCursor, flagN;
    /**
     * baseX is the unit cursor on phase 2 tab 0. baseY picks the row on tab 1: 0 is the item stat
     * row and 1..4 are level rows.
     */
    private byte          baseX,         baseY;
    /**
     * Tab 3 state. equipCursor picks the unit, attributeCursor and attributeScroll form a scroll
     * window over attributeIndexes, and attributeCount is the window height.
     */
    private byte equipCursor,attributeCursor,attributeScroll,attributeCount;
    /**
     * Unit picked on phase 2 tab 1, wrapped over pendingIds.
     */
    private byte unitIndex;
    /**
     * Tells where the 131072 mask leaves phase 2 tab 1 for: 0 returns to the tab row, 1 calls
     * game.setState(2).
     */
    byte detailMode;
    private byte[]      attributeIndexes;
    /**
     * In phase 3, minValue 0 means a bag tab is being chosen and 1 means the grid is being
     * browsed. maxValue is the chosen bag, 0..2.
     */
    private byte   maxValue,         minValue;
    /**
     * Records how phase 3 was entered. The 131072 mask reads it to pick the return path, and value
     * 2 sends the grid back to local state 9.
     */
    byte   flagP;
    /**
     * In phase 9 it records which bag was full (0..2). In the grid option dialog it is the index
     * into actionOptions.
     */
    private byte  boxCursor;
    /**
     * Sub-step of the grid action dialog: 0 choose option, 1 confirm use, 2 result message, 3 pick
     * drop count, 4 confirm drop, 5 pick target, 6 after use.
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
     */
    boolean confirming;
    private short baseX2;
    private String message;
    /**
     * cellCol (0..3) and cellRow form the grid cursor. cellW picks the use target within
     * pendingIds. cellH and cursorState are the row and scroll offset of the phase 4 list.
     */
    private byte    cellCol,         cellRow,         cellW,       cellH, cursorState;
    /**
     * Phase 4 sub-mode: 0 is the list, 1 hands keys to game.handleInput, and 2 hands keys to
     * game.handleHelp.
     */
    byte flagQ;
    /**
     * Unit ids that several screens cycle through. Many wraps use pendingIds.length - 1, so an
     * empty array would push those cursors to -1.
     */
    private byte[]      pendingIds;
    /**
     * Cursor on phase 2 tab 2. It cycles from 1 to pendingIds.length - 1, so index 0 is never
     * offered.
     */
    private byte defaultQty = 1;
    /**
     * bonusA remembers which defaultQty was assigned to battle.costs[1], and -1 means none. bonusB
     * and bonusD are the sub-steps of phases 5 and 6, and actionState2 picks where phase 5 exits
     * to.
     */
    private byte bonusA, bonusB, actionState2, bonusD;
    /**
     * Read after applyItemEffect. When it is non-zero, the action dialog stays in state 6 instead
     * of showing the used message.
     */
    byte actionBlocked;
    /**
     * Drop quantity, reset to 1 when the drop step starts and then changed by changeDropCount.
     */
    private byte    menuCursorA,     cursorPage;
    /**
     * True while the tab 1 detail panel is open. Any handled key then only closes it.
     */
    private boolean active;
    private byte  checkoutStage;
    /**
     * Cursor of the phase 10 three-way choice, clamped to 0..2.
     */
    private byte    buyCount,        brightness;
    private boolean confirmed;
    byte           scrollRow;
    
    // Dispatches the pressed keys to the handler of the current menu phase.
    public final void handleKey()
    {
        // When the pending flag is set, the whole call is used to reset pending state. No key is
        // handled until a later call.
        if(this.dirty)
        {
            this.resetPending();
            return;
        }
        // Each case reads only its own sub-state fields. Most branches end after the first
        // matching key mask, so two keys pressed together never both act in one call.
        switch (this.phase)
        {
            // Phases 14, 13, 12, 11, 8 and 7 handle input entirely in their own methods.
            case 14:
                this.handleInput2();
                break;
            case 13:
                this.handleChallengeInput();
				break;
            case 12:
				this.handleMenuInput();
                break;
            case 11:
                this.handleSubMenuInput();
                break;
            // Three-way menu. brightness 0 and 1 each open a list screen, and 2 leaves through
            // game.setState(2).
            case 10:
                if(KeyState.isPressed(327712))
                {
                    switch (this.brightness)
                    {
                        case 0:
                            this.setState((byte)8);
                            // initListMenu runs after setState so that the list is built for the
                            // state just entered.
                            this.initListMenu();
                            break;
                        case 1:
                            this.setState((byte)11);
                            this.initListMenu();
                            break;
                        case 2:
                            this.game.setState((byte)2);
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(16400))
                {
                    // Clamps instead of wrapping. From 0, the pre-decrement gives -1 and the value
                    // is put back to 0.
                    this.brightness = (byte)(--this.brightness < 0 ? 0 : this.brightness);
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    // Clamps at the top in the same way. From 2, the pre-increment gives 3 and the
                    // value falls back to 2.
                    this.brightness = (byte)(++this.brightness > 2 ? 2 : this.brightness);
                    break;
                }
                if(KeyState.isPressed(131072))
                {
                    this.game.setState((byte)2);
                    break;
                }
                break;
            // Checks bag space before pending items are handed out. If a bag is full, it offers to
            // open that bag so space can be made.
            case 9:
                if(KeyState.isPressed(327712))
                {
                    if(!this.confirming)
                    {
                        // refreshSlots sets the three full flags. They are checked in a fixed
                        // order, items then bonus then armor, and only the first full bag gets a
                        // dialog on this press.
                        this.refreshSlots();
                        if(this.itemsFull)
                        {
                            // The flag is cleared so that the next confirm moves on to the next
                            // bag instead of showing the same warning again.
                            this.itemsFull = false;
                            this.confirming = true;
                            // boxCursor records which bag this warning is about (0 items, 1 bonus,
                            // 2 armor). The later yes answer uses it as maxValue.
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
                            // Opens the bag grid directly (minValue 1) on the full bag. flagP 2
                            // makes the 131072 mask return to state 9, so the space check runs
                            // again.
                            this.setState((byte)3);
                            this.minValue = 1;
                            this.maxValue = this.boxCursor;
                            this.flagP = 2;
                            this.confirming = false;
                            this.boxCursor = 0;
                            // Shows the info for the cell at the current grid cursor. This state
                            // path does not reset cellRow and cellCol.
                            switch (this.maxValue)
                            {
                                case 0:
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                    this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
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
            case 8:
                this.handleInput();
                break;
            case 7:
                this.handleSlotSelect();
                break;
            // Paid service prompt. bonusD 0 is the yes/no question, and 1 or 2 show the result
            // until the 262176 mask closes it.
            case 6:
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
                                        // spendGold receives the cost as a negative amount. The
                                        // battle-side effect runs only after the gold has been
                                        // taken.
                                        this.spendGold(-500);
                                        this.bonusD = 1;
                                        this.game.battle.applyPaidService();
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
                                    // Declining moves to local state 5 with actionState2 1, so
                                    // that screen later exits through game.setState(2).
                                    this.setState((byte)5);
                                    this.actionState2 = 1;
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        this.setState((byte)5);
                        this.actionState2 = 1;
                        break;
                    case 1:
                    case 2:
                        // Both result steps wait only for the 262176 mask. closeDialog(3) runs
                        // before the state change.
                        if(KeyState.isPressed(262176))
                        {
                            this.closeDialog(3);
                            this.setState((byte)5);
                            this.actionState2 = 1;
                            break;
                        }
                        break;
                }
                break;
            // Save-style prompt. bonusB 0 asks, 1 does the work, 2 waits for the result to be
            // closed. actionState2 (0, 1 or 2) picks the exit.
            case 5:
                switch (this.bonusB)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            switch (this.game.choice)
                            {
                                case 0:
                                    // A yes answer only marks step 1. loadData runs on the next
                                    // handleKey call, whatever keys are pressed then.
                                    this.bonusB = 1;
                                    break;
                                case 1:
                                    switch (this.actionState2)
                                    {
                                        case 0:
                                            this.setState((byte)0);
                                            break;
                                        case 1:
                                            this.game.setState((byte)2);
                                            break;
                                    }
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // No, or the 131072 mask, exits at once. actionState2 0 returns to local
                        // state 0 and 1 calls game.setState(2). Value 2 is handled only after
                        // loadData.
                        switch (this.actionState2)
                        {
                            case 0:
                                this.setState((byte)0);
                                break;
                            case 1:
                                this.game.setState((byte)2);
                                break;
                        }
                        break;
                    case 1:
                        // Step 1 needs no key. It runs loadData once and moves straight to the
                        // result step.
                        this.loadData();
                        this.bonusB = 2;
                        break;
                    case 2:
                        if(KeyState.isPressed(262176))
                        {
                            switch (this.actionState2)
                            {
                                case 0:
                                    this.setState((byte)0);
                                    break;
                                case 1:
                                    this.game.setState((byte)2);
                                    break;
                                case 2:
                                    this.game.setState((byte)18);
                                    break;
                            }
                            break;
                        }
                        break;
                }
                break;
            // Side menu of five entries, chosen by cellH + cursorState. Sub-modes 1 and 2 hand
            // every key to game-level handlers until those handlers change flagQ.
            case 4:
                switch (this.flagQ)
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
                            // cursorState fixed at 0, this is just cellH.
                            switch (this.cellH + this.cursorState)
                            {
                                case 0:
                                    // Uses the effects description path when hasPendingAction
                                    // allows it. Otherwise a fixed message goes to setDescription.
                                    if(this.hasPendingAction())
                                    {
                                        this.game.effects.saveHoldState();
                                        this.game.effects.state = 0;
                                        this.game.effects.showItemDescription();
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
                                    this.flagQ = 1;
                                    break;
                                case 3:
                                    this.flagQ = 2;
                                    this.game.openHelp();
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
                                this.cellH--;
                                if(this.cellH < 0)
                                {
                                    this.cellH = 0;
                                    this.cursorState--;
                                    if(this.cursorState < 0)
                                    {
                                        // itemIds.length - 5 = 0, so the wrap goes to cursorState
                                        // 0 with cellH 4, the fifth entry.
                                        this.cursorState = (byte)(this.itemIds.length - 5);
                                        this.cellH = 4;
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
                                this.cellH++;
                                if(this.cellH > 4)
                                {
                                    this.cellH = 4;
                                    this.cursorState++;
                                    // The limit is itemIds.length - 4 - 1 = 0, so one step past
                                    // row 4 wraps back to entry 0.
                                    if(this.cursorState > this.itemIds.length - 4 - 1)
                                    {
                                        this.cursorState = 0;
                                        this.cellH = 0;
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
                                this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
                                break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            if(this.confirming)
                            {
                                this.game.choice = (byte)(this.game.choice == 0 ? (byte)1 : (byte)0);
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
                        // While flagQ is 1, every key goes to game.handleInput. This method does
                        // not reset flagQ here.
                        this.game.handleInput();
                        break;
                    case 2:
                        this.game.handleHelp();
                        break;
                }
                break;
            // Inventory screen. minValue 0 is choosing a bag with maxValue, and minValue 1 is
            // browsing that bag's grid.
            case 3:
                switch (this.minValue)
                {
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            // Entering a bag always starts at the top-left cell with no dialog
                            // open.
                            this.boxCursor = 0;
                            this.confirming = false;
                            this.minValue = 1;
                            this.cellRow = 0;
                            this.cellCol = 0;
                            // The grid reads a different array for each bag: actionTable column 0
                            // for items, and whole rows of baseStats or armorSlots.
                            switch (this.maxValue)
                            {
                                case 0:
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                            this.maxValue = (byte)(--this.maxValue < 0 ? (byte)(this.actionIds.length - 1) : this.maxValue);
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.maxValue = (byte)(++this.maxValue > this.actionIds.length - 1 ? 0 : this.maxValue);
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // Leaving the bag chooser depends on flagP. 0 goes to local state 0, 3 to
                        // local state 12, 4 to game state 2, and 1, 2 and 5 stay here.
                        switch (this.flagP)
                        {
                            case 0:
                                this.setState((byte)0);
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                this.setState((byte)12);
                                break;
                            case 4:
                                this.game.setState((byte)2);
                                break;
                            case 5:
                                break;
                        }
                        break;
                    case 1:
                        // Each bag repeats the same key handling. They differ in the array shown,
                        // the options offered, and the remove method used.
                        switch (this.maxValue)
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
                                                        if(this.actionTable[(this.cellRow << 2) + this.cellCol][0] < 10)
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
                                                        this.menuCursorA = 1;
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
                                                this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
                                                break;
                                            case 3:
                                                this.actionState = 4;
                                                this.message = "OK vứt bỏ nó?";
                                                break;
                                            case 4:
                                                this.actionState = 2;
                                                // The confirmed drop removes menuCursorA units of
                                                // the item at this cell. It passes the cell index
                                                // and the item id read before removal.
                                                this.removeItem((byte)((this.cellRow << 2) + this.cellCol), this.actionTable[(this.cellRow << 2) + this.cellCol][0], this.menuCursorA);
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
                                    if(this.actionTable[(this.cellRow << 2) + this.cellCol][0] > -1)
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
                                                // column 1 to changeDropCount.
                                                this.changeDropCount(-1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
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
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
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
                                                this.changeDropCount(1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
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
                                    else if(this.cellRow < this.cursorOffsetA / 4 - 3)
                                    {
                                        // The row only goes up to cursorOffsetA / 4 - 3, which is
                                        // 3 with the default of 24.
                                        this.cellRow++;
                                    }
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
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
                                                this.boxCursor = (byte)(--this.boxCursor < 0 ? (byte)0 : this.boxCursor);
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
                                                this.cellW = (byte)(--this.cellW < 0 ? (byte)0 : this.cellW);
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
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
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
                                                // The target index is capped at pendingIds.length -
                                                // 1, for example 2 when there are three units.
                                                this.cellW = (byte)(++this.cellW > this.pendingIds.length - 1 ? this.pendingIds.length - 1 : this.cellW);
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
                                    this.showItemInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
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
                                            if(this.actionTable[(this.cellRow << 2) + this.cellCol][0] < 10)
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
                                // With no dialog open, 131072 leaves the grid based on flagP. 0, 3
                                // and 4 go back to the bag chooser, 1 goes to local state 7, 2
                                // goes to local state 9, and 5 leaves the game state.
                                switch (this.flagP)
                                {
                                    case 0:
                                        this.minValue = 0;
                                        break;
                                    case 1:
                                        this.setState((byte)7);
                                        break;
                                    case 2:
                                        this.setState((byte)9);
                                        break;
                                    case 3:
                                        this.minValue = 0;
                                        break;
                                    case 4:
                                        this.minValue = 0;
                                        break;
                                    case 5:
                                        // The selection is cleared before game state 18 is
                                        // entered.
                                        this.clearSelection();
                                        this.game.setState((byte)18);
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
                                        if(this.baseStats[(this.cellRow << 2) + this.cellCol][0] > -1)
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
                                                    // (tabCursor 1) already opened (flagN 1), and clears
                                                    // the detail text so an old panel is not shown.
                                                    this.setState((byte)2);
                                                    this.flagN = 1;
                                                    this.tabCursor = 1;
                                                    this.detailPanel.text = null;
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
                                            this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
                                            break;
                                        case 3:
                                            break;
                                        case 4:
                                            this.actionState = 2;
                                            // Removes the whole entry at the flat cell index and
                                            // shows the dropped message in state 2.
                                            this.removeBonus((byte)((this.cellRow << 2) + this.cellCol));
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
                                                this.changeDropCount(-1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                                break;
                                        }
                                        break;
                                    }
                                    // Same cursor movement as the item grid, but info is redrawn
                                    // from the baseStats row.
                                    if(this.cellCol / 4 > 0)
                                    {
                                        this.cellCol -= 4;
                                    }
                                    else if(this.cellRow > 0)
                                    {
                                        this.cellRow--;
                                    }
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                                                this.changeDropCount(1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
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
                                    else if(this.cellRow < this.cursorOffsetA / 4 - 3)
                                    {
                                        this.cellRow++;
                                    }
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                                                this.boxCursor = (byte)(--this.boxCursor < 0 ? (byte)0 : this.boxCursor);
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
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                                    this.showBonusInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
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
                                // Exits through the same flagP table as the item grid, so both
                                // bags return to the same place.
                                switch (this.flagP)
                                {
                                    case 0:
                                        this.minValue = 0;
                                        break;
                                    case 1:
                                        this.setState((byte)7);
                                        break;
                                    case 2:
                                        this.setState((byte)9);
                                        break;
                                    case 3:
                                        this.minValue = 0;
                                        break;
                                    case 4:
                                        this.minValue = 0;
                                        break;
                                    case 5:
                                        this.clearSelection();
                                        this.game.setState((byte)18);
                                        break;
                                }
                                break;
                            // Third bag. It mirrors baseStats handling but reads armorSlots and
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
                                                        this.setState((byte)2);
                                                        this.flagN = 1;
                                                        this.tabCursor = 1;
                                                        // Like the bonus bag, option 0 opens the unit tab
                                                        // directly with a cleared detail panel.
                                                        this.detailPanel.text = null;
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
                                                this.changeDropCount(-1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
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
                                                this.changeDropCount(1, this.actionTable[(this.cellRow << 2) + this.cellCol][1]);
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
                                    else if(this.cellRow < this.cursorOffsetA / 4 - 3)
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
                                                this.boxCursor = (byte)(--this.boxCursor < 0 ? (byte)0 : this.boxCursor);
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
                                // Uses the same flagP exit table as the other two bags.
                                switch (this.flagP)
                                {
                                    case 0:
                                        this.minValue = 0;
                                        break;
                                    case 1:
                                        this.setState((byte)7);
                                        break;
                                    case 2:
                                        this.setState((byte)9);
                                        break;
                                    case 3:
                                        this.minValue = 0;
                                        break;
                                    case 4:
                                        this.minValue = 0;
                                        break;
                                    case 5:
                                        this.clearSelection();
                                        this.game.setState((byte)18);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Unit screen. flagN 0 picks one of iconIds.length tabs, and flagN 1 hands keys to the
            // handler of the chosen tab.
            case 2:
                switch (this.flagN)
                {
                    default:
                        break;
                    case 0:
                        if(KeyState.isPressed(327712))
                        {
                            this.flagN = 1;
                            switch (this.tabCursor)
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
                                    // Tab 3 loads attributes for the last equipCursor when it is
                                    // opened, so its list is ready before the first key.
                                    this.loadAttributes(this.equipCursor);
                                    break;
                            }
                            break;
                        }
                        if(KeyState.isPressed(16400))
                        {
                            // Wraps over four tabs. From 0 the pre-decrement gives -1, which
                            // becomes 3.
                            this.tabCursor = (byte)(--this.tabCursor < 0 ? this.iconIds.length - 1 : this.tabCursor);
                            break;
                        }
                        if(KeyState.isPressed(32832))
                        {
                            this.tabCursor = (byte)(++this.tabCursor > this.iconIds.length - 1 ? 0 : this.tabCursor);
                            break;
                        }
                        if(!KeyState.isPressed(131072))
                            break;
                        // Leaving the tab row goes back to local state 0.
                        this.setState((byte)0);
                        break;
                    case 1:
                        switch (this.tabCursor)
                        {
                            case 0:
                                if(KeyState.isPressed(327712))
                                {
                                    this.flagN = 0;
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    // Cycles baseX over the pending units with wrap-around at both
                                    // ends.
                                    this.baseX = (byte)(--this.baseX < 0 ? (byte)(this.pendingIds.length - 1) : this.baseX);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    this.baseX = (byte)(++this.baseX > this.pendingIds.length - 1 ? 0 : this.baseX);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.flagN = 0;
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
                                    this.setState((byte)14);
                                    break;
                                }
                                if(KeyState.isPressed(16400))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // Changing unit resets baseY to the item row, so the row shown
                                    // always exists for the new unit.
                                    this.unitIndex = (byte)(--this.unitIndex < 0 ? (byte)(this.pendingIds.length - 1) : this.unitIndex);
                                    this.baseY = 0;
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    this.unitIndex = (byte)(++this.unitIndex > this.pendingIds.length - 1 ? 0 : this.unitIndex);
                                    this.baseY = 0;
                                    break;
                                }
                                if(KeyState.isPressed(4100))
                                {
                                    if(this.active)
                                    {
                                        this.active = false;
                                        break;
                                    }
                                    // baseY covers five rows (0..4) and wraps at both ends, for
                                    // example 0 minus 1 gives 4.
                                    this.baseY--;
                                    if(this.baseY < 0)
                                    {
                                        this.baseY = 4;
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
                                    this.baseY++;
                                    if(this.baseY > 4)
                                    {
                                        this.baseY = 0;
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
                                            this.flagN = 0;
                                            break;
                                        case 1:
                                            this.game.setState((byte)2);
                                            break;
                                    }
                                    break;
                                }
                                // Mask 1 builds detail text for the row at baseY and opens the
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
                                    this.detailPanel.text = null;
                                    short[] array = null;
                                    byte n = 0;
                                    byte n2 = 0;
                                    byte n3 = 0;
                                    byte n4 = 0;
                                    String s = "";
                                    if(this.baseY == 0)
                                    {
                                        // Row 0 reads the unit's item stats: a packed title in
                                        // element 0, then values at 1..4.
                                        array = this.game.battle.itemStats[this.pendingIds[this.unitIndex]];
                                        if(array[0] > -1)
                                        {
                                            // The packed short is split into high and low bytes,
                                            // for example 0x0203 gives n 2 and n2 3, and
                                            // formatItemTitle formats them.
                                            n = (byte)(array[0] >> 8);
                                            n2 = (byte)array[0];
                                            s = String.valueOf(s) + this.formatItemTitle(n, n2) + "：";
                                            // Walks the unit's buffTable row. Value i+1 is
                                            // labelled by statNames[buffTable[row][i]].
                                            for(int i = 0; i < this.buffTable[this.pendingIds[this.unitIndex]].length; i++)
                                            {
                                                // Zero or negative values are skipped, so only stats
                                                // that add something appear. Each one is written as
                                                // label, number and a space.
                                                if(array[i + 1] > 0)
                                                    s = String.valueOf(s) + this.statNames[this.buffTable[this.pendingIds[this.unitIndex]][i]] + array[i + 1] + " ";
                                            }
                                            // The fixed numbers are layout arguments for
                                            // ScrollText.init, and the text goes in first.
                                            this.detailPanel.init(s, 42, 141, 42, 221, 156, 80, -4, 1, 20);
                                            this.active = true;
                                        }
                                    }
                                    else
                                    {
                                        // Rows 1..4 read levelStats[unit][baseY - 1], so baseY 1
                                        // maps to level row 0.
                                        array = this.game.battle.levelStats[this.pendingIds[this.unitIndex]][this.baseY - 1];
                                        if(array[0] > -1)
                                        {
                                            n = (byte)(array[0] >> 8);
                                            n2 = (byte)array[0];
                                            // A level row starts with two packed shorts, split
                                            // into four bytes for buildPath. Stat values therefore
                                            // begin at element 2.
                                            n3 = (byte)(array[1] >> 8);
                                            n4 = (byte)array[1];
                                            s = String.valueOf(s) + this.buildPath(n, n2, n3, n4) + "：";
                                            // Seven columns follow the header. orderIndex gives
                                            // each one its label, so column 0 is shown with
                                            // statNames[5].
                                            for(int i = 0; i < this.orderIndex.length; i++)
                                            {
                                                if(array[i + 2] > 0)
                                                    s = String.valueOf(s) + this.statNames[this.orderIndex[i]] + array[i + 2] + " ";
                                            }
                                            this.detailPanel.init(s, 42, 141, 42, 221, 156, 80, -4, 1, 20);
                                            this.active = true;
                                            break;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                break;
                            // Tab 2 assigns one pending unit to battle.costs[1]. Only indexes 1
                            // and up can be chosen, and nothing happens with a single unit.
                            case 2:
                                if(KeyState.isPressed(327712))
                                {
                                    if(this.pendingIds.length > 1)
                                    {
                                        // Confirming the already assigned index clears the slot
                                        // back to -1. Any other index replaces it.
                                        if(this.bonusA == this.defaultQty)
                                        {
                                            this.game.battle.costs[1] = -1;
                                            this.bonusA = -1;
                                            break;
                                        }
                                        this.game.battle.costs[1] = this.pendingIds[this.defaultQty];
                                        this.bonusA = this.defaultQty;
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(4100))
                                {
                                    if(this.pendingIds.length > 1)
                                    {
                                        // Wraps within 1..length-1. With three units, 1 minus 1
                                        // goes to 2 and 2 plus 1 goes back to 1.
                                        this.defaultQty = (byte)(--this.defaultQty < 1 ? (byte)(this.pendingIds.length - 1) : this.defaultQty);
                                        break;
                                    }
                                    break;
                                }
                                if(KeyState.isPressed(8448))
                                {
                                    if(this.pendingIds.length > 1)
                                    {
                                        this.defaultQty = (byte)(++this.defaultQty > this.pendingIds.length - 1 ? 1 : this.defaultQty);
                                        break;
                                    }
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.flagN = 0;
                                break;
                            // Tab 3 scrolls the attribute list with up and down and changes unit
                            // with the 16400 and 32832 masks. Confirm and 131072 both return to
                            // the tab row.
                            case 3:
                                if(KeyState.isPressed(327712))
                                {
                                    this.flagN = 0;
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
                                    this.equipCursor = (byte)(--this.equipCursor < 0 ? (byte)(this.pendingIds.length - 1) : this.equipCursor);
                                    // Each unit change reloads the attribute list, which resets
                                    // what drawAttributeInfo shows.
                                    this.loadAttributes(this.equipCursor);
                                    break;
                                }
                                if(KeyState.isPressed(32832))
                                {
                                    this.equipCursor = (byte)(++this.equipCursor > this.pendingIds.length - 1 ? 0 : this.equipCursor);
                                    this.loadAttributes(this.equipCursor);
                                    break;
                                }
                                if(!KeyState.isPressed(131072))
                                    break;
                                this.flagN = 0;
                                break;
                        }
                        break;
                }
                break;
            // List screen. Both confirm and 131072 exit by flagK: 0 to local state 0, 1 or 2 to
            // game state 2.
            case 1:
                if(KeyState.isPressed(327712))
                {
                    switch (this.flagK)
                    {
                        case 1:
                            this.game.setState((byte)2);
                            break;
                        case 2:
                            this.game.setState((byte)2);
                            break;
                        case 0:
                            this.setState((byte)0);
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(16400))
                {
                    // Changing category clamps instead of wrapping. The visible list is rebuilt
                    // before drawing the selection info, because the info depends on the new list.
                    this.flagL = (byte)(--this.flagL < 0 ? 0 : this.flagL);
                    this.buildVisibleList();
                    this.drawSelectedInfo();
                    break;
                }
                if(KeyState.isPressed(32832))
                {
                    this.flagL = (byte)(++this.flagL > this.menuIds.length - 1 ? this.menuIds.length - 1 : this.flagL);
                    this.buildVisibleList();
                    this.drawSelectedInfo();
                    break;
                }
                if(KeyState.isPressed(4100))
                {
                    if(this.bonusValues != null)
                    {
                        // Moves the highlight up, scrolls when it passes the top of the window,
                        // and wraps to the last window after scroll 0.
                        this.activeSlot--;
                        if(this.activeSlot < 0)
                        {
                            this.activeSlot = 0;
                            this.optionIndex--;
                            if(this.optionIndex < 0)
                            {
                                // With 9 values and pageSize 4, the wrap gives optionIndex 5 and
                                // activeSlot 3, which is the last entry (index 8).
                                this.optionIndex = (byte)(this.bonusValues.length - this.pageSize);
                                this.activeSlot = (byte)(this.pageSize - 1);
                            }
                        }
                        this.drawSelectedInfo();
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(8448))
                {
                    if(this.bonusValues != null)
                    {
                        this.activeSlot++;
                        if(this.activeSlot > this.pageSize - 1)
                        {
                            this.activeSlot = (byte)(this.pageSize - 1);
                            this.optionIndex++;
                            // The last scroll offset is length - pageSize. One step past it wraps
                            // to the first entry.
                            if(this.optionIndex > (byte)(this.bonusValues.length - this.pageSize))
                            {
                                this.optionIndex = 0;
                                this.activeSlot = 0;
                            }
                        }
                        this.drawSelectedInfo();
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(131072))
                {
                    switch (this.flagK)
                    {
                        case 1:
                            this.game.setState((byte)2);
                            break;
                        case 2:
                            this.game.setState((byte)2);
                            break;
                        case 0:
                            this.setState((byte)0);
                            break;
                    }
                    break;
                }
                break;
            // Main menu of seven entries. The chosen entry is agiBase + frameCounter, and each
            // entry either opens a local screen or calls another game object.
            case 0:
                if(KeyState.isPressed(327712))
                {
                    switch (this.agiBase + this.frameCounter)
                    {
                        case 0:
                            if(this.hasPendingAction())
                            {
                                this.game.effects.saveHoldState();
                                this.game.effects.state = 0;
                                this.game.effects.showItemDescription();
                                break;
                            }
                            this.setDescription("SMS Mall không mở cửa.");
                            break;
                        case 1:
                            // Entry 1 selects category 5 and then moves to local state 8 with
                            // buyCount 2.
                            this.selectCategory((byte)5);
                            this.setState((byte)8);
                            this.buyCount = 2;
                            break;
                        case 2:
                            this.setState((byte)5);
                            // actionState2 0 makes the phase 5 prompt return here instead of
                            // leaving the game state.
                            this.actionState2 = 0;
                            break;
                        case 3:
                            this.setState((byte)2);
                            break;
                        case 4:
                            // Opens the bag chooser without changing flagP, so the return path is
                            // still whatever flagP was set to earlier.
                            this.setState((byte)3);
                            break;
                        case 5:
                            this.setState((byte)1);
                            break;
                        case 6:
                            this.game.mapScene.selectZone();
                            break;
                    }
                    break;
                }
                if(KeyState.isPressed(4100))
                {
                    // Moves up inside the seven-row window and scrolls at the top. Past scroll 0
                    // it wraps to the bottom.
                    this.agiBase--;
                    if(this.agiBase < 0)
                    {
                        this.agiBase = 0;
                        this.frameCounter--;
                        if(this.frameCounter < 0)
                        {
                            // armorIds.length - 6 - 1 = 0, so the wrap lands on frameCounter 0
                            // with agiBase 6, the last entry.
                            this.frameCounter = (byte)(this.armorIds.length - 6 - 1);
                            this.agiBase = 6;
                            break;
                        }
                        break;
                    }
                    break;
                }
                if(KeyState.isPressed(8448))
                {
                    this.agiBase++;
                    if(this.agiBase > 6)
                    {
                        this.agiBase = 6;
                        this.frameCounter++;
                        // The same limit of 0 makes one step past row 6 wrap to entry 0.
                        if(this.frameCounter > this.armorIds.length - 6 - 1)
                        {
                            this.frameCounter = 0;
                            this.agiBase = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
                if(!KeyState.isPressed(131072))
                    break;
                // 131072 leaves the main menu through game.setState(2).
                this.game.setState((byte)2);
                break;
        }
    }
}
