/*
 * Runs an in-game shop where most items are paid for by text message and the rewards change the
 * party's gold, levels, items and revive state. show() saves the game's current state in
 * savedPoint and switches the game to the shop. handleInput moves between a top list (state 0), a
 * per-tab item list (state 1) and a level-up result screen (state 2), while active and substate
 * drive a dialog drawn over the lists. Confirming an item sends an SMS, and onSmsResult passes the
 * outcome to recordSmsSent, which counts sends per item until the item's limit is met and then
 * grants the reward. Purchase counts and two flags persist in record 1 of game.smsStore, and
 * points spent plus two ownership flags persist in game record 10.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import unnamed.DeviceInfo;
import unnamed.SmsSender;

public final class SmsMallMenu
{
    GameContext game;
    /**
     * Screen that draw shows and handleInput acts on: 0 is the top list of shopItems, 1 is the
     * item list of tab tabIndex, and 2 is the result screen set by levelUpAll.
     */
    byte state;
    private byte tabIndex;
    /**
     * scrollTop is the first shopItems entry on screen and cursor is the highlighted row among at
     * most five visible rows, so the selected entry is cursor + scrollTop.
     */
    private byte scrollTop;
    private byte cursor;
    /**
     * rowScroll and rowCursor work the same way over menuLayout[tabIndex], so the selected item
     * number is menuLayout[tabIndex][rowCursor + rowScroll].
     */
    private byte rowScroll;
    private byte rowCursor;
    /**
     * Item number fixed when the dialog opens. It indexes costs, purchaseCounts, purchaseLimits
     * and tabItemNames, and for items 0 to 6 it also indexes the seven-entry SMS code arrays.
     */
    private byte itemIndex;
    /**
     * Dialog phase while active is true: 0 asks for confirmation, 1 waits for a send result, 2
     * reports a completed purchase, 3 a failed send and 4 a refusal. drawDialog shows topText in
     * phase 0 and bottomText in every other phase.
     */
    private byte substate;
    private byte messageIndex;
    /**
     * Set by enterMenu. It decides where the back key and closeShop return to; with 0, back
     * returns to the top list instead of leaving the shop.
     */
    private byte menuKind;
    /**
     * Chooses the help text for item 5: values 0, 1 and 2 select helpTexts 5, 9 and 10.
     */
    byte variant;
    /**
     * True while the dialog is open. During that time the list movement keys are ignored, and the
     * select and back keys act on substate instead.
     */
    private boolean active;
    byte extraFlag;
    /**
     * Sum of costs over all counted sends, capped at 101 by recordSmsSent. Items 7 and 8 require
     * at least 10 and 14 points respectively.
     */
    byte pointsSpent;
    /**
     * Set to 1 once item 7's reward group has been granted, which blocks a second grant.
     * savePoints stores it together with item8Owned.
     */
    byte item7Owned;
    byte item8Owned;
    /**
     * Starts at 1. Item 4 can only be bought while it is 1, and its reward sets it to 2, so item 4
     * is a one-time purchase.
     */
    byte slotBonus = 1;
    /**
     * Sends counted so far toward each item's limit; recordSmsSent resets an entry to 0 when it
     * grants that item's reward.
     */
    private byte[] purchaseCounts = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Sends needed per item. Items 7 and 8 have limit 0, so a single recordSmsSent call reaches
     * the limit and grants them at once.
     */
    private byte[] purchaseLimits = {
        2, 1, 2, 1, 1, 1, 1, 0, 0
    };
    /**
     * Points added per counted send. The mode-0 message also passes this value to
     * DeviceInfo.getChannel as the channel group.
     */
    private byte[] costs = {
        2, 2, 2, 2, 2, 2, 1, 0, 0
    };
    /**
     * Reward ids that grantItemGroup passes to game.battle.giveReward; row 0 belongs to item 7 and
     * row 1 to item 8.
     */
    private byte[][] itemGroups = {
        {
            -9, -24, -39, -54
        }, {
            -12, -27, -42, -57
        }
    };
    /**
     * Dialog texts; showMessage picks one by messageIndex.
     */
    private String[] messages = {
        "\u0110ang g\u01b0\u0309i ... ...", "Http://forum.example . G\u01b0\u0309i tha\u0300nh c\u00f4ng", "G\u1eedi th\u1ea5t b\u1ea1i.", "S\u1ed1 ti\u1ec1n kh\u00f4ng \u0111\u00e1p \u1ee9ng \u0111\u01b0\u1ee3c ti\u00eau d\u00f9ng kh\u00f4ng th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c.", "Ghe\u0301 th\u0103m Http://forum.example th\u01b0\u01a1\u0300ng xuy\u00ean nhe\u0301!", "\u0110\u00e3 nh\u1eadn \u0111\u01b0\u1ee3c point vi\u0300 spam.", "G\u00f3i v\u0169 kh\u00ed kh\u00f4ng gian, c\u1ea7n 4 g\u00f3i bit.", "T\u1ea5t c\u1ea3 c\u00e1c c\u1ea5p \u0111\u1ed9 nh\u00e2n v\u1eadt \u0111\u1ea7y, kh\u00f4ng th\u1ec3 n\u00e2ng c\u1ea5p.", "\u0110i\u1ec1u n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c mua.", "Ghe\u0301 th\u0103m Http://forum.example \u0111\u00ea\u0309 tham gia d\u0111a\u0300n ba\u0323n nhe\u0301!"
    };
    /**
     * Top-level entries. An entry's position in this list becomes the tab index that enterMenu
     * receives.
     */
    private String[] shopItems = {
        "Mua v\u00e0ng ti\u1ec1n xu", "C\u1eadp nh\u1eadt nhanh ch\u00f3ng", "\u0110\u00f4i kinh nghi\u1ec7m", "Mi\u1ec5n ph\u00ed Spree"
    };
    /**
     * Parallel to shopItems; refreshDescription shows the entry at cursor + scrollTop.
     */
    private String[] itemDescriptions = {
        "Trang ch\u1ee7 ti\u1ec1n \u0111i du l\u1ecbch l\u00e0 m\u1ed9t \u0111i\u1ec1u thi\u1ebft y\u1ebfu, Jiang Yao slayer L\u00e0m th\u1ebf n\u00e0o c\u00f3 th\u1ec3 ki\u1ebfm ti\u1ec1n.", "\u0110\u1ec3 ngay l\u1eadp t\u1ee9c n\u00e2ng c\u1ea5p t\u1ea5t c\u1ea3 c\u00e1c vai tr\u00f2 c\u1ee7a b\u1ea1n, Giang Yao slayer ti\u1ec7n d\u1ee5ng. ", "\u0110\u1ec3 t\u0103ng g\u1ea5p \u0111\u00f4i t\u1ea5t c\u1ea3 nh\u1eefng kinh nghi\u1ec7m chi\u1ebfn \u0111\u1ea5u, t\u01b0 v\u1ea5n n\u00e2ng c\u1ea5p nhanh ch\u00f3ng, kh\u00f4ng c\u00f2n s\u1ee3 qu\u00e1i v\u1eadt, c\u00e1c c\u1ea5p th\u1ea5p h\u01a1n", "Thi\u1ebft b\u1ecb kh\u00f4ng gorgeous? "
    };
    /**
     * Item names indexed by item number 0 to 8, drawn in the state-1 list.
     */
    private String[] tabItemNames = {
        "52.000 Gold", "T\u00f4n v\u00e0ng", "To\u00e0n l 10", "To\u00e0n l 3", "\u0110\u00f4i kinh nghi\u1ec7m", "To\u00e0n b\u1ed9 c\u00e2u chuy\u1ec7n", "Ch\u1ed7 Ph\u1ee5c sinh", "Chi ti\u00eau 10", "Chi 14 m\u1ed7i"
    };
    /**
     * refreshHelpText indexes this by item number; entries 9 and 10 are used only as variant texts
     * for item 5.
     */
    private String[] helpTexts = {
        "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "T\u1ed5ng c\u1ed9ng c\u00f3 1 nh\u00e2n d\u00e2n t\u1ec7, 1 nh\u00e2n d\u00e2n t\u1ec7 / b\u00e0i (kh\u00f4ng bao g\u1ed3m chi ph\u00ed giao ti\u1ebfp), s\u1ebd y\u00eau c\u1ea7u m\u1ed9t t\u1ed5ng g\u1eedi tin nh\u1eafn. ", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX", "Ha\u0303y tham gia di\u00ea\u0303n \u0111a\u0300n chu\u0301ng t\u00f4i http://forum.example \u0111\u00ea\u0309 th\u00e2\u0301y r\u00e2\u0301t nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 ba\u0323n nhe\u0301!\nCrack by TeamX"
    };
    /**
     * Maps each tab index to the item numbers listed in that tab; state 1 scrolls through one row
     * of this table.
     */
    private byte[][] menuLayout = {
        {
            0, 1
        }, {
            2, 3
        }, {
            4
        }, {
            7, 8
        }, {
            5
        }, {
            6
        }
    };
    /**
     * Code id for each of items 0 to 6, passed to game.context.getCodes in SMS mode 1.
     */
    private byte[] smsCodeIds = {
        3, 3, 4, 4, 4, 1, 2
    };
    private SmsSender smsSender;
    /**
     * Mode read from DeviceInfo.getSmsMode: 0 builds the message text here, and 1 asks
     * game.context for it. It stays 0 when the sender class cannot be loaded.
     */
    private int smsAvailable;
    /**
     * Game state captured by show() and restored each time the shop is left.
     */
    private byte savedPoint;
    private ScrollText textPanel;
    /**
     * topText holds the wrapped confirmation prompt for phase 0; bottomText holds the wrapped
     * status message for the other phases.
     */
    private String[] topText;
    private String[] bottomText;
    private String shortCode = "58";
    private String serviceCode = "063";
    /**
     * Per-item suffix for the mode-0 message, indexed by itemIndex.
     */
    private String[] codeSuffixes = {
        "01", "02", "03", "04", "05", "06", "07"
    };

    /**
     * Creates the text panel and the SMS sender and reads the SMS mode. If loading the sender
     * throws ClassNotFoundException, the constructor returns early and skips reading the mode, so
     * smsAvailable keeps its default of 0.
     */
    public SmsMallMenu(GameContext game)
    {
        smsSender = null;
        this.game = game;
        textPanel = new ScrollText(game);
        try
        {
            smsSender = new SmsSender(this);
            smsSender.open("sms://");
        }
        catch(ClassNotFoundException missing)
        {
            return;
        }
        smsAvailable = DeviceInfo.getSmsMode();
    }

    /**
     * Remembers the state to come back to, then switches the game to the shop. The shop's own
     * state field is left untouched.
     */
    public final void show()
    {
        savedPoint = game.state;
        game.state = 17;
    }

    /**
     * Handles one key event per call. The four key masks are tested in order and each matched
     * branch returns, so at most one action runs per call. The first mask selects, the next two
     * decrement and increment the list cursor, and the last backs out.
     */
    public final void handleInput()
    {
        if (KeyState.isPressed(65536))
        {
            switch (state)
            {
            default:
                break;

            // On the result screen, the select key goes to game.party.tryLearnSkill.
            case 2: // '\002'
                game.party.tryLearnSkill();
                break;

            case 1: // '\001'
                // The first press opens the dialog for the highlighted item and checks whether it
                // can be bought. The break at the end of this block leaves the outer switch, so
                // nothing is sent until a second press finds substate 0.
                if (!active)
                {
                    active = true;
                    substate = 0;
                    itemIndex = menuLayout[tabIndex][rowCursor + rowScroll];
                    switch (itemIndex)
                    {
                    case 2: // '\002'
                    case 3: // '\003'
                        // Level-up items are refused with message 7 when every hero in the party
                        // is already at level 50.
                        if (allItemsFull())
                        {
                            substate = 4;
                            messageIndex = 7;
                            showMessage();
                        } else
                        {
                            buildConfirmText();
                        }
                        break;

                    case 4: // '\004'
                        // Item 4 is refused with message 8 once its reward has raised slotBonus
                        // above 1.
                        if (slotBonus == 1)
                        {
                            buildConfirmText();
                        } else
                        {
                            substate = 4;
                            messageIndex = 8;
                            showMessage();
                        }
                        break;

                    case 7: // '\007'
                        // Item 7 is granted without an SMS. It needs pointsSpent of at least 10
                        // and at least 4 free spaces, counted as bonusSlotCount minus
                        // counters2[1]. Example: with 12 points and 6 - 1 = 5 free spaces,
                        // recordSmsSent grants the item immediately, because its limit is 0.
                        if (item7Owned == 0)
                        {
                            if (pointsSpent < 10)
                            {
                                substate = 4;
                                messageIndex = 3;
                                showMessage();
                            } else
                            if (game.party.bonusSlotCount - game.party.counters2[1] < 4)
                            {
                                substate = 4;
                                messageIndex = 6;
                                showMessage();
                            } else
                            {
                                // recordSmsSent sets substate 2 and message 1; the next two lines
                                // replace the shown text with message 4 while keeping substate 2.
                                recordSmsSent();
                                messageIndex = 4;
                                showMessage();
                            }
                        } else
                        {
                            substate = 4;
                            messageIndex = 5;
                            showMessage();
                        }
                        break;

                    case 8: // '\b'
                        // Same checks as item 7, but with a threshold of 14 points and the
                        // item8Owned flag.
                        if (item8Owned == 0)
                        {
                            if (pointsSpent < 14)
                            {
                                substate = 4;
                                messageIndex = 3;
                                showMessage();
                            } else
                            if (game.party.bonusSlotCount - game.party.counters2[1] < 4)
                            {
                                substate = 4;
                                messageIndex = 6;
                                showMessage();
                            } else
                            {
                                recordSmsSent();
                                messageIndex = 4;
                                showMessage();
                            }
                        } else
                        {
                            substate = 4;
                            messageIndex = 5;
                            showMessage();
                        }
                        break;

                    default:
                        // Items 0, 1, 5 and 6 always go straight to the confirmation prompt.
                        buildConfirmText();
                        break;
                    }
                    break;
                }
                // Reached only when the dialog was already open before this press.
                switch (substate)
                {
                case 1: // '\001'
                default:
                    break;

                case 0: // '\0'
                    // Confirmed: the dialog moves to the waiting phase and the SMS is sent, and
                    // the result arrives through onSmsResult. Only items 0 to 6 can reach this
                    // phase, which matches the seven entries of the code arrays used below.
                    substate = 1;
                    messageIndex = 0;
                    showMessage();
                    if (smsAvailable == 0)
                    {
                        // Build the billing message from the device details and item codes
                        byte cost = costs[itemIndex];
                        // The text joins, separated by spaces, the channel id, shortCode,
                        // serviceCode, a fixed marker, platform, version, locale, carrier, user
                        // id, and the item's code and suffix. It is sent to the second field
                        // returned by getChannel.
                        SmsMallMenu self = this;
                        String[] codes = {
                            "06", "06", "15", "15", "13", "01", "02"
                        };
                        GameContext gameCtx = self.game;
                        byte groupId = cost;
                        GameContext gameRef = gameCtx;
                        String[] info = new String[9];
                        String[] ids = DeviceInfo.getChannel(groupId);
                        info[0] = ids[0];
                        info[1] = ids[1];
                        info[2] = DeviceInfo.getPlatform();
                        info[3] = DeviceInfo.getVersion();
                        info[4] = DeviceInfo.getLocale();
                        info[5] = DeviceInfo.getCarrier();
                        String[] model = DeviceInfo.getModel();
                        info[6] = model[0];
                        info[7] = model[1];
                        info[8] = DeviceInfo.getUserId();
                        String[] fields = info;
                        String text = (new StringBuffer()).append(fields[0]).append(" ").append(self.shortCode).append(" ").append(self.serviceCode).append(" Z600 ").append(fields[2]).append(" ").append(fields[3]).append(" ").append(fields[4]).append(" ").append(fields[5]).append(" ").append(fields[8]).append(" ").append(codes[self.itemIndex]).append(" ").append(self.codeSuffixes[self.itemIndex]).append(" Z600").toString();
                        self.smsSender.send(fields[1], text, null);
                        break;
                    }
                    if (smsAvailable == 1)
                    {
                        SmsMallMenu self = this;
                        // In mode 1, reply[0] is the message body and reply[1] is the destination.
                        String[] reply = self.game.context.getCodes(self.smsCodeIds[self.itemIndex], 58);
                        self.smsSender.send(reply[1], reply[0], null);
                    }
                    break;

                case 2: // '\002'
                    // After a completed purchase, the dialog closes and closeShop may also leave
                    // the shop, depending on menuKind.
                    active = false;
                    closeShop();
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    active = false;
                    break;
                }
                break;

            case 0: // '\0'
                // Opens the tab for the highlighted top entry with menuKind 0, so back returns to
                // this list.
                enterMenu(cursor + scrollTop, 0);
                break;
            }
            return;
        }
        if (KeyState.isPressed(4100))
        {
            switch (state)
            {
            default:
                break;

            case 0: // '\0'
                // Moving above the first visible row scrolls up; moving above the first entry
                // wraps to the last page. Example with 4 entries: shown is 4, so from cursor 0 and
                // scrollTop 0 the result is scrollTop 0 and cursor 3.
                cursor--;
                if (cursor < 0)
                {
                    cursor = 0;
                    scrollTop--;
                    if (scrollTop < 0)
                    {
                        byte shown = (byte)(shopItems.length >= 5 ? 5 : shopItems.length);
                        scrollTop = (byte)(shopItems.length - shown);
                        cursor = (byte)(shown - 1);
                    }
                }
                refreshDescription();
                break;

            case 1: // '\001'
                // The item list moves only while the dialog is closed.
                if (!active)
                {
                    rowCursor--;
                    if (rowCursor < 0)
                    {
                        rowCursor = 0;
                        rowScroll--;
                        if (rowScroll < 0)
                        {
                            byte shown = (byte)(menuLayout[tabIndex].length >= 5 ? 5 : menuLayout[tabIndex].length);
                            rowScroll = (byte)(menuLayout[tabIndex].length - shown);
                            rowCursor = (byte)(shown - 1);
                        }
                    }
                    refreshHelpText();
                }
                break;
            }
            return;
        }
        if (KeyState.isPressed(8448))
        {
            switch (state)
            {
            default:
                break;

            case 0: // '\0'
                {
                    // Mirror of the upward move, where passing the last entry wraps to the top.
                    // With 4 entries, cursor 3 becomes 4 and is clamped back to 3, scrollTop
                    // becomes 1, which exceeds 4 - 4 = 0, so both reset to 0.
                    cursor++;
                    byte shown = (byte)(shopItems.length >= 5 ? 5 : shopItems.length);
                    if (cursor > shown - 1)
                    {
                        cursor = (byte)(shown - 1);
                        scrollTop++;
                        if (scrollTop > shopItems.length - shown)
                        {
                            scrollTop = 0;
                            cursor = 0;
                        }
                    }
                    refreshDescription();
                    break;
                }

            case 1: // '\001'
                if (!active)
                {
                    // Same wrap-around rule as the top list, applied to the current tab's row in
                    // menuLayout.
                    rowCursor++;
                    byte shown = (byte)(menuLayout[tabIndex].length >= 5 ? 5 : menuLayout[tabIndex].length);
                    if (rowCursor > shown - 1)
                    {
                        rowCursor = (byte)(shown - 1);
                        rowScroll++;
                        if (rowScroll > menuLayout[tabIndex].length - shown)
                        {
                            rowScroll = 0;
                            rowCursor = 0;
                        }
                    }
                    refreshHelpText();
                }
                break;
            }
            return;
        }
        if (KeyState.isPressed(131072))
        {
            switch (state)
            {
            default:
                break;

            case 0: // '\0'
                // Leaving from the top list restores the state saved by show().
                game.state = savedPoint;
                break;

            case 1: // '\001'
                if (!active)
                {
                    // With no dialog open, back depends on how the menu was entered; kind 2 also
                    // calls game.battle.leaveBattle before restoring the saved state.
                    switch (menuKind)
                    {
                    case 0: // '\0'
                        state = 0;
                        refreshDescription();
                        break;

                    case 1: // '\001'
                        game.state = savedPoint;
                        break;

                    case 2: // '\002'
                        game.battle.leaveBattle();
                        game.state = savedPoint;
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        game.state = savedPoint;
                        break;
                    }
                    break;
                }
                // With the dialog open, back closes it in every phase except 1, so a send in
                // progress cannot be dismissed. After a completed purchase, back also runs
                // closeShop.
                switch (substate)
                {
                case 1: // '\001'
                default:
                    break;

                case 0: // '\0'
                    active = false;
                    break;

                case 2: // '\002'
                    active = false;
                    closeShop();
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    active = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Clears the panel's lines so that init lays out the description for the selected top entry
     * again.
     */
    public final void refreshDescription()
    {
        textPanel.lines = null;
        textPanel.init(itemDescriptions[cursor + scrollTop], 10, 145, 10, 267, 220, 144, -2, 1, 20);
    }

    /**
     * Clears the panel and lays out the help text for the item under the row cursor. It runs on
     * every row move and from enterMenu.
     */
    private void refreshHelpText()
    {
        textPanel.lines = null;
        String text = "";
        // Item 5 picks its help text by variant; for any other variant value the text stays empty.
        if (menuLayout[tabIndex][rowCursor + rowScroll] == 5)
        {
            switch (variant)
            {
            case 0: // '\0'
                text = helpTexts[5];
                break;

            case 1: // '\001'
                text = helpTexts[9];
                break;

            case 2: // '\002'
                text = helpTexts[10];
                break;
            }
        } else
        {
            text = helpTexts[menuLayout[tabIndex][rowCursor + rowScroll]];
        }
        textPanel.init(text, 10, 79, 10, 267, 220, 210, -4, 1, 20);
    }

    /**
     * Wraps messages[messageIndex] into bottomText at width 220, so callers set messageIndex
     * before each call.
     */
    private void showMessage()
    {
        bottomText = null;
        bottomText = game.wrapText(messages[messageIndex], 220);
    }

    /**
     * Builds the confirmation prompt for itemIndex. Before the first send it shows the total
     * number of sends needed; afterwards it shows how many were sent and how many remain. Example:
     * item 0 after one send shows 1 sent and 2 - 1 = 1 remaining.
     */
    private void buildConfirmText()
    {
        topText = null;
        String status;
        if (purchaseCounts[itemIndex] == 0)
        {
            status = (new StringBuffer()).append("\u0110i\u1ec1u 1 b\u00e2y gi\u1edd g\u1eedi tin nh\u1eafn v\u0103n b\u1ea3n, \u0111\u00f2i h\u1ecfi m\u1ed9t t\u1ed5ng g\u1eedi").append(purchaseLimits[itemIndex]).append("Ba\u0323n co\u0301 mu\u00f4\u0301n g\u01b0\u0309i SMS ko?").toString();
        } else
        {
            status = (new StringBuffer()).append("B\u1ea1n \u0111\u00e3 g\u1eedi th\u00e0nh c\u00f4ng http://forum.example").append(purchaseCounts[itemIndex]).append("SMS, c\u0169ng c\u1ea7n ph\u1ea3i g\u1eedi").append(purchaseLimits[itemIndex] - purchaseCounts[itemIndex]).append("Ba\u0323n co\u0301 mu\u00f4\u0301n g\u01b0\u0309i SMS ko?").toString();
        }
        topText = game.wrapText(status, 220);
    }

    /**
     * Draws the title and the points footer, then the current screen. Because pointsSpent stops at
     * 101, any value above 100 gets a fixed text. States 0 and 1 draw up to five rows from their
     * scroll position, highlight the cursor row, and draw the dialog over the list.
     */
    public final void draw()
    {
        game.drawPageBackground();
        game.drawColoredString("SMS Mall", 120, 2, 17, 0);
        if (pointsSpent > 100)
        {
            game.drawColoredString("\u0110\u00e3 \u0111\u01b0\u1ee3c chi ti\u00eau> 100", 120, 318, 33, 0);
        } else
        {
            game.drawColoredString((new StringBuffer()).append("\u0110\u00e3 \u0111\u01b0\u1ee3c chi ti\u00eau").append(pointsSpent).append("Point").toString(), 120, 318, 33, 0);
        }
        int i = 0;
        switch (state)
        {
        default:
            break;

        case 2: // '\002'
            game.drawLeftButton(2, 316);
            game.party.drawUpgradeDetails(44);
            break;

        case 0: // '\0'
            game.drawLeftButton(2, 316);
            game.drawRightButton(238, 316);
            game.fillRect(7047511, 0, 140, 240, 1);
            game.fillRect(12905611, 0, 141, 240, 2);
            for (i = 0; i < 5; i++)
            {
                if (i + scrollTop < shopItems.length)
                {
                    int color = 0;
                    if (i == cursor)
                    {
                        color = 16711680;
                    }
                    game.drawColoredString(shopItems[i + scrollTop], 120, 30 + i * 22, 17, color);
                }
            }

            textPanel.draw();
            drawDialog();
            break;

        case 1: // '\001'
            game.drawLeftButton(2, 316);
            game.drawRightButton(238, 316);
            game.fillRect(7047511, 0, 74, 240, 1);
            game.fillRect(12905611, 0, 75, 240, 2);
            for (i = 0; i < 5; i++)
            {
                if (i + rowScroll < menuLayout[tabIndex].length)
                {
                    int color = 0;
                    if (i == rowCursor)
                    {
                        color = 16711680;
                    }
                    game.drawColoredString(tabItemNames[menuLayout[tabIndex][i + rowScroll]], 120, 30 + i * 22, 17, color);
                }
            }

            textPanel.draw();
            drawDialog();
            break;
        }
    }

    /**
     * Draws nothing while the dialog is closed. A null text array leaves only the dialog box and
     * frame on screen.
     */
    private void drawDialog()
    {
        if (!active)
        {
            return;
        }
        game.fillRect(15924943, 0, 118, 240, 60);
        game.drawFrame(3, 0, 118);
        switch (substate)
        {
        case 0: // '\0'
            if (topText == null)
            {
                break;
            }
            game.drawLines(topText, 10, 126, 20, 0, topText.length);
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            if (bottomText == null)
            {
                break;
            }
            game.drawLines(bottomText, 10, 126, 20, 0, bottomText.length);
            break;
        }
    }

    /**
     * Counts one successful send for itemIndex. Each call adds the item's cost to pointsSpent and
     * increments its count. When the count reaches the limit, the reward is granted, the count
     * returns to 0 and substate becomes 2; otherwise substate goes back to 0 with an updated
     * prompt. Example: item 0 needs 2 sends, so the first call leaves count 1 and prompts again,
     * and the second call grants the gold.
     */
    private void recordSmsSent()
    {
        pointsSpent += costs[itemIndex];
        // The cap at 101 keeps the running sum inside byte range, since the largest cost is 2.
        pointsSpent = pointsSpent <= 100 ? pointsSpent : 101;
        purchaseCounts[itemIndex]++;
        if (purchaseCounts[itemIndex] >= purchaseLimits[itemIndex])
        {
            substate = 2;
            messageIndex = 1;
            showMessage();
            purchaseCounts[itemIndex] = 0;
            switch (itemIndex)
            {
            case 0: // '\0'
                game.party.addGold(50000);
                // Gold rewards are saved right away through saveSettings.
                game.party.saveSettings();
                break;

            case 1: // '\001'
                game.party.addGold(10000);
                game.party.saveSettings();
                break;

            case 2: // '\002'
                levelUpAll(10);
                break;

            case 3: // '\003'
                levelUpAll(3);
                break;

            case 4: // '\004'
                // Items 4 and 5 replace the completion text with message 9 and set a flag that
                // writePurchases persists.
                messageIndex = 9;
                showMessage();
                slotBonus = 2;
                game.party.flushStorage();
                break;

            case 5: // '\005'
                messageIndex = 9;
                showMessage();
                extraFlag = 1;
                game.party.flushStorage();
                break;

            case 6: // '\006'
                // Revive every placed unit with its base stats restored
                Battlefield battlefield = game.battle;
                // Only slots holding a hero (partyIds above -1) are revived. Their current stats
                // are reset from the base values, and the index-1 modifiers for attack and magic
                // are cleared.
                for (int i = 0; i < battlefield.partyUnits.length; i++)
                {
                    if (battlefield.partyIds[i] <= -1)
                    {
                        continue;
                    }
                    Unit unit;
                    (unit = battlefield.partyUnits[i]).setVisibleState(1);
                    unit.setState((byte)0, (byte)0, (byte)0, 0);
                    unit.frameNo = 0;
                    unit.hp[0] = unit.maxHp[0];
                    unit.mp[0] = unit.maxMp[0];
                    unit.attack[0] = unit.baseAttack[0];
                    unit.defense[0] = unit.baseDefense[0];
                    unit.rage[0] = unit.maxRage[0];
                    unit.speed[0] = unit.baseSpeed[0];
                    unit.evadeChance[0] = unit.baseEvade[0];
                    unit.attack[1] = 0;
                    unit.speed[1] = 0;
                    unit.invulnerableTimer = 30;
                    battlefield.showRevive(battlefield.partyUnits[i].side);
                }

                // After the revive, the first party slot becomes the main unit. One level is then
                // granted unless every hero is at level 50, and in that case levelUpAll switches
                // to the result screen.
                Battlefield other = battlefield.game.battle;
                Unit first = battlefield.game.battle.partyUnits[0];
                Battlefield ref = other;
                other.mainUnit = first;
                if (allItemsFull())
                {
                    game.party.flushStorage();
                    break;
                }
                levelUpAll(1);
                break;

            case 7: // '\007'
                // Items 7 and 8 grant their reward group once and mark ownership. The ownership
                // flag is written by savePoints, not by savePurchases.
                grantItemGroup(0);
                item7Owned = 1;
                game.party.saveGrids();
                break;

            case 8: // '\b'
                grantItemGroup(1);
                item8Owned = 1;
                game.party.saveGrids();
                break;
            }
            // Counts are saved after every grant, so the reset to 0 is persisted.
            savePurchases();
            return;
        }
        // Limit not reached yet: the dialog returns to the prompt so the next confirm sends the
        // next SMS.
        substate = 0;
        buildConfirmText();
        game.party.flushStorage();
        savePurchases();
    }

    /**
     * Gives every reward id of group i through game.battle.giveReward, then adds as a weapon each
     * iconPositions entry whose first value is above -1. iconPositions is cleared before and
     * after, and the second loop requires the giveReward calls to have made it non-null.
     */
    private void grantItemGroup(int i)
    {
        game.party.iconPositions = null;
        for (int index = 0; index < itemGroups[i].length; index++)
        {
            game.battle.giveReward(itemGroups[i][index]);
        }

        for (int index = 0; index < game.party.iconPositions.length; index++)
        {
            if (game.party.iconPositions[index][0] > -1)
            {
                game.party.addWeapon(game.party.iconPositions[index]);
            }
        }

        game.party.iconPositions = null;
    }

    /**
     * Raises every hero by up to i levels and switches to the result screen (state 2). The party's
     * menu fields are reset and snapshotHeroes runs first. Heroes whose battle level ends above
     * game.party.levels have their experience target updated and are appended through
     * appendBodyOrder.
     */
    private void levelUpAll(int i)
    {
        game.party.bodyOrder = null;
        game.party.learnableSkills = null;
        game.party.menuReady = 2;
        game.party.heroCursor = 0;
        game.party.snapshotHeroes();
        for (byte index = 0; index < game.battle.movers.length; index++)
        {
            // Level 50 is the cap
            for (int count = 0; count < i && game.battle.levels[index] != 50; count++)
            {
                game.battle.levelUp((int)index);
            }

            if (game.party.levels[index] < game.battle.levels[index])
            {
                game.battle.updateExpToNext((int)index);
                game.party.appendBodyOrder(index);
            }
        }

        // Each placed unit copies its hero's new level. A unit with visibleState 0 or spriteSet 4
        // is also made visible and its state reset.
        for (int row = 0; row < game.battle.partyUnits.length; row++)
        {
            if (game.battle.partyIds[row] > -1 && game.battle.levels[game.battle.partyIds[row]] > game.battle.partyUnits[row].level)
            {
                Unit unit = game.battle.partyUnits[row];
                byte lvl = game.battle.levels[game.battle.partyIds[row]];
                Unit unitCopy = unit;
                unit.level = lvl;
                if (game.battle.partyUnits[row].visibleState == 0 || game.battle.partyUnits[row].spriteSet == 4)
                {
                    game.battle.partyUnits[row].setVisibleState(1);
                    game.battle.partyUnits[row].setState((byte)0, (byte)0, (byte)0, 0);
                }
            }
        }

        state = 2;
    }

    /**
     * Returns true when no hero in the party is below level 50, which includes the case where no
     * hero is in the party.
     */
    private boolean allItemsFull()
    {
        for (byte index = 0; index < game.battle.movers.length; index++)
        {
            if (game.battle.inParty(index) && game.battle.levels[index] < 50)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Switches to the item list of the given tab, resets its cursor and scroll, and records kind
     * for the back key and closeShop.
     */
    public final void enterMenu(int tab, int kind)
    {
        state = 1;
        tabIndex = (byte)tab;
        menuKind = (byte)kind;
        rowCursor = 0;
        rowScroll = 0;
        refreshHelpText();
    }

    /**
     * Leaves the shop after a completed purchase for every kind except 0, which stays in the menu.
     * Kind 3 also sets the party state and clears game.choice, and kind 4 clears
     * game.party.confirming.
     */
    private void closeShop()
    {
        switch (menuKind)
        {
        case 0: // '\0'
        default:
            break;

        case 3: // '\003'
            game.party.setState(6);
            game.choice = 0;
            game.state = savedPoint;
            break;

        case 4: // '\004'
            game.party.confirming = false;
            game.state = savedPoint;
            break;

        case 5: // '\005'
        case 1: // '\001'
        case 2: // '\002'
            game.state = savedPoint;
            break;
        }
    }

    /**
     * Record 1 of game.smsStore holds extraFlag, slotBonus and then one byte per purchaseCounts
     * entry, in exactly the order writePurchases uses. The two methods must change together.
     */
    public final void loadPurchases()
    {
        // When the store has no records, a one-byte record is added first so that record 1 exists
        // for writePurchases to overwrite with the current defaults.
        game.smsStore.open();
        if (game.smsStore.getRecordCount() == 0)
        {
            byte zeros[] = new byte[1];
            game.smsStore.addRecord(zeros);
            writePurchases();
        } else
        {
            SmsMallMenu self = this;
            GameContext context = game;
            int i = 1;
            GameContext ctx = context;
            byte bytes[] = context.smsStore.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
            DataInputStream dataInput = new DataInputStream(byteInput);
            try
            {
                // A record shorter than the expected length throws during these reads; the
                // exception is printed, and fields not yet read keep their values.
                self.extraFlag = dataInput.readByte();
                self.slotBonus = dataInput.readByte();
                for(int index = 0; index < self.purchaseCounts.length; index++)
                    self.purchaseCounts[index] = dataInput.readByte();

                dataInput.close();
                byteInput.close();
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }
        game.smsStore.close();
    }

    /**
     * Wraps writePurchases in open and close, since writePurchases itself does not open
     * game.smsStore.
     */
    private void savePurchases()
    {
        game.smsStore.open();
        writePurchases();
        game.smsStore.close();
    }

    /**
     * Serializes extraFlag, slotBonus and the purchase counts, then replaces record 1 of
     * game.smsStore. The store must already be open.
     */
    private void writePurchases()
    {
        try
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeByte(extraFlag);
            dataOutput.writeByte(slotBonus);
            for(int i = 0; i < purchaseCounts.length; i++)
                dataOutput.writeByte(purchaseCounts[i]);

            GameContext context = game;
            byte bytes[] = byteOutput.toByteArray();
            int i = 1;
            byte bytes1[] = bytes;
            GameContext ctx = context;
            context.smsStore.setRecord(1, bytes1);
            dataOutput.close();
            byteOutput.close();
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Writes pointsSpent, item7Owned and item8Owned, in that order, as game record 10; loadPoints
     * reads them back in the same order.
     */
    public final void savePoints()
    {
        try
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeByte(pointsSpent);
            dataOutput.writeByte(item7Owned);
            dataOutput.writeByte(item8Owned);
            game.storeRecord(byteOutput.toByteArray(), 10);
            dataOutput.close();
            byteOutput.close();
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * A record shorter than three bytes throws on a read; the exception is printed, and the fields
     * not yet read keep their values.
     */
    public final void loadPoints()
    {
        byte bytes[] = game.loadRecord(10);
        ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
        DataInputStream dataInput = new DataInputStream(byteInput);
        try
        {
            pointsSpent = dataInput.readByte();
            item7Owned = dataInput.readByte();
            item8Owned = dataInput.readByte();
            dataInput.close();
            byteInput.close();
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Receives the send outcome. Success counts the send through recordSmsSent; failure shows
     * message 2 in phase 3, which either the select or the back key then closes.
     */
    public final void onSmsResult(boolean success)
    {
        if (success)
        {
            recordSmsSent();
        } else
        {
            substate = 3;
            messageIndex = 2;
            showMessage();
        }
    }
}
