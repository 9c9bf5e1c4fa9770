/*
 * Saves and restores hero progress and gold as numbered records through the game context, draws
 * numbers as digit sprites, and runs the reward screens shown after a battle. Pending rewards in
 * stageTable, iconPositions and iconSizes are granted, turned into wrapped text, and then reported
 * through a small state machine in handleMenuInput. That state machine grants rewards, counts
 * earned points into the party over several frames, and then queues heroes whose level rose for
 * skill learning. Level-ups are found by comparing against the copy taken by snapshotHeroes, so
 * that copy must be made before any points are added.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Everything here works on the shared game context and its battle object, so none of these methods
 * can run before game is assigned.
 */
public final class ActionTable {
  /**
   * Supplies record storage, sprite drawing, text wrapping, the shared choice cursor and the
   * battle state that every method reads or changes.
   */
  GameContext game;
  /**
   * Indexed by (cellRow << 2) + cellCol, so the grid is four cells wide; for example, row 2 and
   * column 1 give row 9. Column 0 of the row is passed to showStatInfo.
   */
  byte[][] actionTable;
  /**
   * Rows are taken with the same four-wide cell index and passed to showItemInfo when the second
   * bag overflows.
   */
  private short[][] baseStats;
  /**
   * Rows are taken with the same four-wide cell index and passed to showItemSummary when the third
   * bag overflows.
   */
  private short[][] armorSlots;
  byte pageIndex;
  /**
   * addGold keeps this between 0 and 99999999, and writeGold and loadGold store it as a four-byte
   * int in record 9.
   */
  private int gold = 500;
  byte bonusSlotCount = 24;
  byte startIndex = 1;
  private byte[] flagMarkers = {1, 1, 1, 1};
  /**
   * Four fixed display strings, in the same order as the four entries of flagMarkers.
   */
  final String[] challengeNames = {"Ti\u1ec3u th\u00e1ch th\u1ee9c",
                                   "Trung c\u1ea5p Challenge",
                                   "Senior Challenge",
                                   "Nghi\u00ean c\u1ee9u nh\u1eefng th\u00e1ch th\u1ee9c c\u1ea5p"};
  private byte[] cooldowns = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
  private byte[] categoryIds2 = {1, 6, 7, 10};
  /**
   * Column 0 of each row is the display name that buildRecordString puts into the reward text.
   */
  String[][] itemNames;
  private boolean addFailed;
  private boolean bonusFull;
  private boolean equipFull;
  private byte[] bonusValues;
  private byte minValue;
  private byte maxValue;
  byte flagP;
  /**
   * Records which bag overflowed (0, 1 or 2) so that the later confirm step opens the matching
   * info view.
   */
  private byte boxCursor;
  private byte menuMode;
  /**
   * True while the overflow prompt is shown; while it is set, the confirm key picks from
   * game.choice instead of granting rewards again.
   */
  boolean confirming;
  /**
   * Prompt text chosen to match the bag that could not take the reward.
   */
  private String message;
  /**
   * cellCol and cellRow form the grid cursor, and the same four-wide index is used for all three
   * bag tables.
   */
  private byte cellCol;
  private byte cellRow;
  private byte cellW;
  private byte[] pendingIds;
  /**
   * Reward flow step: 0 grants rewards and handles overflow, 1 counts points into the party, and 2
   * hands each key press to skill learning.
   */
  private byte actionState;
  /**
   * Wrapped lines of the reward text, produced by updateEquipNames.
   */
  private String[] equipNames;
  
  /**
   * Points still to be given to each party slot; there are only two entries, so the party loops in
   * handleMenuInput need partySlots to have at most two slots.
   */
  int[] counters = {0, 0};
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
   */
  byte[] levels = new byte[4];
  private short[][] lifeValues = new short[4][2];
  private short[][] manaValues = new short[4][2];
  private short[][] dodgeValues = new short[4][2];
  private short[][] defenseValues = new short[4][2];
  private short[][] attackValues = new short[4][2];
  private short[][] maxDefenses = new short[4][2];
  private short[][] critValues = new short[4][2];
  /**
   * Heroes whose level rose during the battle, kept in party order; null means there are none, and
   * appendBodyOrder grows the array one entry at a time.
   */
  byte[] bodyOrder;
  byte heroCursor;
  /**
   * Each row holds an item index and a count; a negative index marks the row as already granted.
   */
  byte[][] stageTable;
  /**
   * Each entry packs an itemNames index in the high byte and an icon number in the low byte; a
   * negative first value marks it as granted.
   */
  short[][] iconPositions;
  /**
   * Packed like iconPositions; the second value also packs a skillNames row in its high byte and a
   * one-based skill number in its low byte.
   */
  short[][] iconSizes;
  private byte[] cooldowns2;
  byte menuReady;
  byte cellOffset;
  byte cellCol2;
  byte flagY;
  byte scrollRow;

  /**
   * Reads record 7 in a fixed order: startIndex, progressFlag, the four flagMarkers, then for each
   * hero its level, hp, mp, experience, rank, every equipment short row by row and every
   * skillLevels byte. The counts come from the current array lengths, so changing any length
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
            this.game.battle.progressFlag = data.readByte();
            int total = 0;
            int extra = 0;
            int rest = 0;
            int k;
            for (int i = 0; i < this.flagMarkers.length; i++) {
                this.flagMarkers[i] = data.readByte();
            }
            for (int i = 0; i < this.game.battle.heroes.length; i++) {
                this.game.battle.heroes[i].setLevel(data.readByte());
                this.game.battle.heroes[i].hp = data.readShort();
                this.game.battle.heroes[i].mp = data.readShort();
                this.game.battle.heroes[i].experience = data.readShort();
                this.game.battle.heroes[i].rank = data.readByte();
                for (int j = 0; j < this.game.battle.heroes[i].equipment.length; j++) {
                    for (k = 0; k < this.game.battle.heroes[i].equipment[j].length; k++) {
                        this.game.battle.heroes[i].equipment[j][k] = data.readShort();
                    }
                }
                for (int j = 0; j < this.game.battle.heroes[i].skillLevels.length; j++) {
                    for (k = 0; k < this.game.battle.heroes[i].skillLevels[j].length; k++) {
                        this.game.battle.heroes[i].skillLevels[j][k] = data.readByte();
                    }
                }
                // setState is called with zeros only after all of the hero's saved fields have
                // been read.
                this.game.battle.heroes[i].setState((byte) 0, (byte) 0, (byte) 0);
            }
            data.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes record 8 in exactly the order loadUnitData reads it: heroLevels as bytes, heroPoints
     * as ints, heroValues as shorts, heroFlags as bytes, then for each hero seven stat arrays
     * followed by the seven matching bonus arrays, all as shorts.
     */
    private void writeHeroData() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            int total = 0;
            int extra = 0;

            int i;
            for (i = 0; i < this.game.battle.heroLevels.length; i++) {
                data.writeByte(this.game.battle.heroLevels[i]);
            }
            for (i = 0; i < this.game.battle.heroPoints.length; i++) {
                data.writeInt(this.game.battle.heroPoints[i]);
            }
            for (i = 0; i < this.game.battle.heroValues.length; i++) {
                data.writeShort(this.game.battle.heroValues[i]);
            }
            for (i = 0; i < this.game.battle.heroFlags.length; i++) {
                data.writeByte(this.game.battle.heroFlags[i]);
            }
            // The stat arrays and bonus arrays alternate in a fixed sequence, and the reader
            // depends on that sequence field for field.
            for (i = 0; i < this.game.battle.heroes.length; i++) {
                int j;
                for (j = 0; j < this.game.battle.heroes[i].life.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].life[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].mana.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].mana[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].dodge.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].dodge[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].defense.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].defense[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].attack.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].attack[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].maxDefense.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].maxDefense[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].crit.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].crit[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].lifeBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].lifeBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].manaBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].manaBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].dodgeBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].dodgeBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].defenseBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].defenseBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].attackBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].attackBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].maxDefenseBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].maxDefenseBonus[j]);
                }

                for (j = 0; j < this.game.battle.heroes[i].critBonus.length; j++) {
                    data.writeShort(this.game.battle.heroes[i].critBonus[j]);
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
    public final void loadUnitData() {
        byte[] bytes = this.game.loadRecord(8);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        DataInputStream data = new DataInputStream(input);
        try {
            int total = 0;
            int extra = 0;

            int i;
            for (i = 0; i < this.game.battle.heroLevels.length; i++) {
                this.game.battle.heroLevels[i] = data.readByte();
            }
            for (i = 0; i < this.game.battle.heroPoints.length; i++) {
                this.game.battle.heroPoints[i] = data.readInt();
            }
            for (i = 0; i < this.game.battle.heroValues.length; i++) {
                this.game.battle.heroValues[i] = data.readShort();
            }
            for (i = 0; i < this.game.battle.heroFlags.length; i++) {
                this.game.battle.heroFlags[i] = data.readByte();
            }
            // The array lengths are not stored in the record, so they must be the same as when it
            // was written.
            for (i = 0; i < this.game.battle.heroes.length; i++) {
                int j;
                for (j = 0; j < this.game.battle.heroes[i].life.length; j++) {
                    this.game.battle.heroes[i].life[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].mana.length; j++) {
                    this.game.battle.heroes[i].mana[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].dodge.length; j++) {
                    this.game.battle.heroes[i].dodge[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].defense.length; j++) {
                    this.game.battle.heroes[i].defense[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].attack.length; j++) {
                    this.game.battle.heroes[i].attack[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].maxDefense.length; j++) {
                    this.game.battle.heroes[i].maxDefense[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].crit.length; j++) {
                    this.game.battle.heroes[i].crit[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].lifeBonus.length; j++) {
                    this.game.battle.heroes[i].lifeBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].manaBonus.length; j++) {
                    this.game.battle.heroes[i].manaBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].dodgeBonus.length; j++) {
                    this.game.battle.heroes[i].dodgeBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].defenseBonus.length; j++) {
                    this.game.battle.heroes[i].defenseBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].attackBonus.length; j++) {
                    this.game.battle.heroes[i].attackBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].maxDefenseBonus.length; j++) {
                    this.game.battle.heroes[i].maxDefenseBonus[j] = data.readShort();
                }
                for (j = 0; j < this.game.battle.heroes[i].critBonus.length; j++) {
                    this.game.battle.heroes[i].critBonus[j] = data.readShort();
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
        int sprite = 0;
        int offset = 0;
        // An unknown type leaves base 0 and width 0, so every digit is drawn at the same x.
        switch (type) {
            case 0:
                sprite = 21;
                offset = 4;
                break;
            case 1:
                sprite = 32;
                offset = 6;
                break;
            case 2:
                sprite = 42;
                offset = 6;
                break;
            case 3:
                sprite = 54;
                offset = 6;
                break;
        }

        // 17 centres and 40 right-aligns the digits, then draws them left to right
        switch (align) {
            case 17:
                // The multiplication binds before the shift; for example, type 1 with value 305
                // gives (6 * 3) >> 1 = 9, so x moves 9 to the left.
                x -= offset * str.length() >> 1;
                align = 20;
                break;
            case 40:
                // For example, type 1 with value 305 at x = 100 starts at 82 and draws the digits
                // at 82, 88 and 94, ending at x = 100.
                x -= offset * str.length();
                align = 36;
                break;
            default:
                break;
        }

        for (int i = 0; i < str.length(); ++i) {
            // Each character is turned back into a single digit so it can pick the glyph offset.
            int num = Integer.parseInt((new StringBuffer()).append(str.charAt(i)).append("").toString());
            this.game.drawUiSprite(sprite + num, x, y, align, 0);
            x += offset;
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
        int sprite = 0;
        int offset = 0;
        switch (type) {
            case 0:
                sprite = 21;
                offset = 5;
                break;
            case 1:
                sprite = 32;
                offset = 6;
                break;
            case 2:
                sprite = 42;
                offset = 6;
                break;
            case 3:
                sprite = 54;
                offset = 6;
        }

        int i;
        int pos;
        for (pos = 0; pos < str.length(); ++pos) {
            i = Integer.parseInt((new StringBuffer()).append(str.charAt(pos)).append("").toString());
            this.game.drawUiSprite(sprite + i, x, y, align, 0);
            x += offset;
        }

        // separator glyph between the two numbers
        this.game.drawUiSprite(sprite + 10, x, y, align, 0);
        x += offset;
        // x already points past the separator here, so the second number follows it directly.
        str = Integer.toString(value2);

        for (pos = 0; pos < str.length(); ++pos) {
            i = Integer.parseInt((new StringBuffer()).append(str.charAt(pos)).append("").toString());
            this.game.drawUiSprite(sprite + i, x, y, align, 0);
            x += offset;
        }

    }
  /**
   * Draws the cost sprite at costId + 99 and the frame at needId + 13 at the same point. needId
   * also selects the hero whose level is shown right-aligned at (x + 61, y + 41).
   */
  public final void drawItemCost(int costId, int needId, int x, int y) {
        this.game.drawUiSprite(costId + 99, x, y, 20, 0);
        this.game.drawFrame(needId + 13, x, y);
        this.drawNumberSmall(1, this.game.battle.heroLevels[needId], x + 61, y + 41, 40);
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
  public final void appendIconPosition(short[] arr) {
        if (this.iconPositions == null) {
            this.iconPositions = new short[1][];
            this.iconPositions[0] = arr;
        } else {
            short[][] old = this.iconPositions;
            this.iconPositions = new short[old.length + 1][];

            int i;
            for (i = 0; i < old.length; ++i) {
                this.iconPositions[i] = old[i];
            }

            this.iconPositions[i] = arr;
        }

    }
  /**
   * Grows iconSizes in the same way; the row is stored by reference, not copied.
   */
  public final void appendIconSize(short[] arr) {
        if (this.iconSizes == null) {
            this.iconSizes = new short[1][];
            this.iconSizes[0] = arr;
        } else {
            short[][] old = this.iconSizes;
            this.iconSizes = new short[old.length + 1][];

            int i;
            for (i = 0; i < old.length; ++i) {
                this.iconSizes[i] = old[i];
            }

            this.iconSizes[i] = arr;
        }

    }
  /**
   * Grants every reward whose first value is not negative, using addItem for stageTable, addBonus
   * for iconPositions and addEquip for iconSizes. A granted row is marked -1 only when pageIndex
   * is 0; with any other pageIndex the row stays live and is granted again on the next call.
   */
  private void processPending() {
        // The three flags are cleared first, so whatever this pass leaves in them is what
        // handleMenuInput checks next.
        this.addFailed = false;
        this.bonusFull = false;
        this.equipFull = false;

        int i;
        if (this.stageTable != null) {
            for (i = 0; i < this.stageTable.length; ++i) {
                if (this.stageTable[i][0] > -1) {
                    this.addItem(this.stageTable[i][0], this.stageTable[i][1]);
                    if (this.pageIndex == 0) {
                        this.stageTable[i][0] = -1;
                    }
                }
            }
        }

        if (this.iconPositions != null) {
            for (i = 0; i < this.iconPositions.length; ++i) {
                if (this.iconPositions[i][0] > -1) {
                    this.addBonus(this.iconPositions[i]);
                    if (this.pageIndex == 0) {
                        this.iconPositions[i][0] = -1;
                    }
                }
            }
        }

        if (this.iconSizes != null) {
            for (i = 0; i < this.iconSizes.length; ++i) {
                if (this.iconSizes[i][0] > -1) {
                    this.addEquip(this.iconSizes[i]);
                    if (this.pageIndex == 0) {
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
   * entries start with "#" followed by the icon number plus 3.
   */
  private String buildRecordString() {
        String result = "";
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        if (this.stageTable != null) {
            for (l = 0; l < this.stageTable.length; ++l) {
                if (this.stageTable[l][0] > -1) {
                    // stageTable rows supply both the name index and the count shown.
                    result = (new StringBuffer()).append(result).append(this.itemNames[this.stageTable[l][0]][0]).append("X").append(this.stageTable[l][1]).append("|").toString();
                }
            }

        }

        byte icon;
        byte amount;
        if (this.iconPositions != null) {
            for (l = 0; l < this.iconPositions.length; ++l) {
                if (this.iconPositions[l][0] > -1) {
                    // The high byte selects the name row and the low byte the icon; for example,
                    // 0x0502 gives row 5 and icon 2, so the entry starts with "#5".
                    i = (byte)(this.iconPositions[l][0] >> 8);
                    icon = (byte)this.iconPositions[l][0];
                    amount = 1;
                    // Bonus entries always show a count of 1.
                    result = (new StringBuffer()).append(result).append("#").append(icon + 3).append(this.itemNames[i][0]).append("X").append(amount).append("|").toString();
                }
            }

        }

        if (this.iconSizes != null) {
            for (l = 0; l < this.iconSizes.length; ++l) {
                if (this.iconSizes[l][0] > -1) {
                    i = (byte)(this.iconSizes[l][0] >> 8);
                    icon = (byte)this.iconSizes[l][0];
                    // Unpacks the skillNames row and a one-based skill number; amount - 1 turns
                    // that number into an array index.
                    j = (byte)(this.iconSizes[l][1] >> 8);
                    amount = (byte)this.iconSizes[l][1];
                    String skill = (new StringBuffer()).append(result).append("#").append(icon + 3).toString();
                    // A skill name is added only when icon is positive, so an icon of 0 leaves
                    // skillNames untouched.
                    if (icon > 0) {
                        skill = (new StringBuffer()).append(skill).append(this.skillNames[j][amount - 1]).toString();
                    }

                    result = (new StringBuffer()).append(skill).append(this.itemNames[i][0]).append("X").append(1).append("|").toString();
                }
            }

        }

        return result;
    }
  /**
   * Copies each hero's level and the two values of seven stats, so that the level-up check in
   * handleMenuInput compares against values from before any points were added.
   */
  public final void snapshotHeroes() {
        // Four heroes are copied, because lifeValues has four rows; battle.heroes and heroLevels
        // must have at least four entries.
        for (int i = 0; i < this.lifeValues.length; ++i) {
            this.levels[i] = this.game.battle.heroLevels[i];

            for (int j = 0; j < this.lifeValues[i].length; ++j) {
                this.lifeValues[i][j] = this.game.battle.heroes[i].life[j];
                this.manaValues[i][j] = this.game.battle.heroes[i].mana[j];
                this.dodgeValues[i][j] = this.game.battle.heroes[i].dodge[j];
                this.defenseValues[i][j] = this.game.battle.heroes[i].defense[j];
                this.attackValues[i][j] = this.game.battle.heroes[i].attack[j];
                this.maxDefenses[i][j] = this.game.battle.heroes[i].maxDefense[j];
                this.critValues[i][j] = this.game.battle.heroes[i].crit[j];
            }
        }

    }
  /**
   * Runs one frame of the reward flow, using actionState, confirming and game.choice.
   */
  private void handleMenuInput() {
        byte p;
        switch (this.actionState) {
            case 0:
                // Confirm key; the same mask is used in all three steps.
                if (Input.isPressed(327712)) {
                    // The first press grants rewards. If a bag could not take something, it opens
                    // a prompt instead of moving on.
                    if (!this.confirming) {
                        this.processPending();
                        this.updateEquipNames();
                        // Only the first flag set, checked in the order addFailed, bonusFull,
                        // equipFull, is reported on each press.
                        if (this.addFailed) {
                            this.addFailed = false;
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

                        // With no overflow, skipSummary ends the battle at once; otherwise the
                        // flow moves to point counting.
                        if (this.game.battle.skipSummary) {
                            this.game.battle.endBattle();
                        } else {
                            this.actionState = 1;
                        }

                        return;
                    }

                    // Choice 0 opens the bag that overflowed; choice 1 dismisses the prompt and
                    // carries on as if nothing had overflowed.
                    switch (this.game.choice) {
                        case 0:
                            this.setState((byte) 3);
                            this.maxValue = 1;
                            this.minValue = this.boxCursor;
                            this.flagP = 1;
                            // boxCursor is saved in p because it is reset to 0 just below, before
                            // the switch uses it.
                            p = this.boxCursor;
                            this.confirming = false;
                            this.boxCursor = 0;

                            switch (p) {
                                case 0:
                                    this.showStatInfo(this.actionTable[(this.cellRow << 2) + this.cellCol][0]);
                                    break;
                                case 1:
                                    this.showItemInfo(this.baseStats[(this.cellRow << 2) + this.cellCol]);
                                    break;
                                case 2:
                                    this.showItemSummary(this.armorSlots[(this.cellRow << 2) + this.cellCol]);
                            }

                            return;
                        case 1:
                            this.confirming = false;
                            if (this.game.battle.skipSummary) {
                                this.game.battle.endBattle();
                            } else {
                                this.actionState = 1;
                            }
                    }
                } else {
                    // Both of these key masks only flip the two-way choice between 0 and 1.
                    if (Input.isPressed(16400)) {
                        this.game.choice = (byte) (this.game.choice == 0 ? 1 : 0);
                        return;
                    }

                    if (Input.isPressed(32832)) {
                        this.game.choice = (byte) (this.game.choice == 0 ? 1 : 0);
                        return;
                    }

                    // Backing out of the prompt acts the same as choosing 1.
                    if (Input.isPressed(131072) && this.confirming) {
                        this.confirming = false;
                        if (this.game.battle.skipSummary) {
                            this.game.battle.endBattle();
                        } else {
                            this.actionState = 1;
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

                        for (i = 0; i < this.game.battle.partySlots.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.counters[i] -= this.times[i];
                                this.game.battle.addPoints(this.game.battle.partyMembers[i], this.times[i]);
                                // A slot stops the count only when it lands exactly on 0.
                                if (this.counters[i] == 0) {
                                    --this.state;
                                }
                            }
                        }
                    } else {
                        // When the steps run out, any remainder is paid in one go, so no points
                        // are lost.
                        for (i = 0; i < this.game.battle.partySlots.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.times[i] = this.counters[i];
                                this.counters[i] -= this.times[i];
                                this.game.battle.addPoints(this.game.battle.partyMembers[i], this.times[i]);
                            }
                        }

                        this.state = 0;
                    }
                }

                if (Input.isPressed(327712)) {
                    // When counting has finished, a press checks for level-ups; while counting, a
                    // press jumps to the end by paying all remainders at once.
                    if (this.state == 0) {
                        // collect the party members whose level rose since the snapshot
                        for (p = 0; p < this.game.battle.partyMembers.length; ++p) {
                            if (this.game.battle.partyMembers[p] > -1 && this.levels[this.game.battle.partyMembers[p]] < this.game.battle.heroLevels[this.game.battle.partyMembers[p]]) {
                                this.appendBodyOrder(this.game.battle.partyMembers[p]);
                            }
                        }

                        // Heroes who levelled move on to skill learning, starting at the first
                        // queued hero; if there are none, the battle ends here.
                        if (this.bodyOrder != null) {
                            this.actionState = 2;
                            this.heroCursor = 0;
                            this.menuReady = 0;
                        } else {
                            this.game.battle.endBattle();
                        }
                    } else {
                        for (i = 0; i < this.game.battle.partySlots.length; ++i) {
                            if (this.counters[i] > 0) {
                                this.times[i] = this.counters[i];
                                this.counters[i] -= this.times[i];
                                this.game.battle.addPoints(this.game.battle.partyMembers[i], this.times[i]);
                            }
                        }

                        this.state = 0;
                    }
                }
                break;
            case 2:
                // In step 2, each confirm press is handled entirely by tryLearnSkill.
                if (Input.isPressed(327712)) {
                    this.tryLearnSkill();
                }
        }

    }
}
