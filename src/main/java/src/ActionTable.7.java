/*
 * Runs the party-side menus for item use, post-battle rewards, skill learning and hero upgrades,
 * using the battle, map, effects and save objects reached through game. tryLearnSkill walks the
 * heroes listed in bodyOrder one call at a time using heroCursor. When it passes the last hero,
 * menuReady decides whether the battle ends, the game state changes or a save runs.
 * drawUpgradeMenu draws one of three panels, chosen by animateIdleUnits. loadIcons must run before
 * any icon-drawing method, because they all read the image and frame arrays it fills.
 * applyItemEffect applies the item kind stored in actionTable to the chosen target, records why it
 * was refused in actionBlocked, and consumes the item only when it was applied.
 */
package src;

import javax.microedition.lcdui.Image;

public final class ActionTable {
   /**
    * Root context; every battle, map, effects and save access in this class goes through it.
    */
   GameContext game;
   private short[] baseValues;
   /**
    * One row per inventory slot; column 0 holds the item kind that applyItemEffect switches on and
    * passes to removeItem.
    */
   byte[][] actionTable;
   private short[][] baseStats;
   private short[][] armorSlots;
   byte pageIndex;
   private byte cursorOffsetA = (byte)24;
   byte bonusSlotCount = (byte)24;
   byte startIndex = (byte)1;
   private byte[] levelThresholds = new byte[]{20, 30, 40, 50};
   /**
    * Five rows of eight consecutive ids, so row r holds 8r through 8r+7.
    */
   byte[][] categoryIds = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
   private byte[] categoryIds2 = new byte[]{1, 6, 7, 10};
   private byte[] menuIds = new byte[]{82, 83};
   short[][][] actionProps;
   private ScrollText descScroll;
   String description;
   private byte refreshType;
   private byte scrollOffset;
   private byte counter;
   private byte[] bonusValues;
   private byte cursor;
   private byte[] classOrder;
   byte type;
   private byte actionProcessed;
   boolean retreated;
   private String prompt;
   private byte spriteNumA;
   private byte spriteNumB;
   private byte[] classIndices;
   private byte animateIdleUnits;
   private String[] attrNames;
   /**
    * Indexed by hero id taken from bodyOrder and compared against battle.levelLimits in
    * tryLearnSkill; its length of 4 matches the first dimension of the stat arrays below.
    */
   byte[] levels = new byte[4];
   /**
    * This array and the six after it are indexed [hero id][0]; column 0 is the value
    * drawUpgradeDetails shows beside the battle-side stat.
    */
   private short[][] bodyValues = new short[4][2];
   private short[][] skillValues = new short[4][2];
   private short[][] statusValues = new short[4][2];
   private short[][] attributeValues = new short[4][2];
   private short[][] soulValues = new short[4][2];
   private short[][] itemValues = new short[4][2];
   private short[][] critValues = new short[4][2];
   /**
    * Hero ids in the order tryLearnSkill and drawUpgradeDetails visit them; heroCursor indexes
    * into it.
    */
   byte[] bodyOrder;
   byte heroCursor;
   /**
    * Skill indices unlocked in the current step; null means none were unlocked, which lets
    * tryLearnSkill move on to the next hero.
    */
   byte[] learnableSkills;
   String[][] attributeNames2;
   /**
    * Maps a hero id and a hero-local skill index to a row of attributeNames2; for example, hero 1
    * with skill 2 maps to row 6.
    */
   final byte[][] attributeSlots = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
   private Image[] icons;
   private short[][] itemIconData;
   private short[][][] itemIconFrames;
   private Image backgroundImage;
   private short[][] frameRects;
   private short[][][] frameSets;
   /**
    * Result of applyItemEffect: 0 means applied and consumed, 1 means refused with a common suffix
    * added to the message, 2 means refused with the message shown as it is.
    */
   byte actionBlocked;
   private String[] helpLines;
   /**
    * Picks the follow-up once tryLearnSkill has stepped past the last hero in bodyOrder.
    */
   byte menuReady;
   byte scrollRow;
   Image backdrop;
   byte[][][] attributeNames;

   /**
    * Handles the hero at heroCursor on each call: unlocks skills if its stored level is below the
    * battle's level limit, shows them if any exist, and otherwise advances to the next hero or
    * finishes.
    */
   public final void tryLearnSkill() {
      if (this.levels[this.bodyOrder[this.heroCursor]] < this.game.battle.levelLimits[this.bodyOrder[this.heroCursor]]) {
         this.learnableSkills = null;
         Battlefield battle = this.game.battle;
         byte hero = this.bodyOrder[this.heroCursor];

         // A skill unlocks when its bit in learnedBits is clear and its requirement [0] is at most
         // the level limit; setting the bit stops it unlocking twice. Example: bits 0b0101, skill
         // 1 needs 12, limit 15, so the bits become 0b0111.
         for(byte skill = 0; skill < battle.skillRequirements[hero].length; ++skill) {
            if ((battle.learnedBits[hero] & 1 << skill) == 0 && battle.skillRequirements[hero][skill][0] <= battle.levelLimits[hero]) {
               battle.learnedBits[hero] |= 1 << skill;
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
         String message = new StringBuffer().append(this.game.battle.classNames[this.bodyOrder[this.heroCursor]]).append("H\u1ecdc k\u1ef9 n\u0103ng:").toString();

         for(byte k = 0; k < this.learnableSkills.length; ++k) {
            if (k > 0) {
               message = new StringBuffer().append(message).append("\uff0c").toString();
            }

            // attributeSlots turns the hero and the local skill index into a row of
            // attributeNames2; column 0 of that row is the displayed name.
            message = new StringBuffer()
               .append(message)
               .append(this.attributeNames2[this.attributeSlots[this.bodyOrder[this.heroCursor]][this.learnableSkills[k]]][0])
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
               // The effects state is set before the store opens, and resetActionState and
               // saveCounters run between saveStore.open and saveStore.close.
               this.game.effects.state = (byte)1;
               this.game.saveStore.open();
               this.resetActionState();
               this.game.effects.saveCounters();
               this.game.saveStore.close();
         }
      }
   }

   /**
    * Draws the reward or upgrade screen over a background part and header. A refreshType of 0
    * skips the panel and calls advancePhase instead. Otherwise animateIdleUnits picks the panel: 0
    * is the item list, 1 is experience gains, 2 is upgrade details.
    */
   private void drawUpgradeMenu() {
      this.game.drawPart(this.refreshType, this.scrollOffset, 21, 13);
      this.drawHeader();
      // The y position builds up from 0; the list panels put their title at 75 and then add 22
      // pixels per text row.
      int lineY = 0;
      if (this.refreshType != 0) {
         this.game.drawFrame(4, 21, 64);
         switch(this.animateIdleUnits) {
            case 0:
               lineY += 75;
               this.game.drawColoredString("Truy c\u1eadp v\u00e0o h\u00e0ng h\u00f3a", 120, lineY, 17, 0);
               lineY += 22;
               if (this.attrNames != null) {
                  // Names are drawn one per 22-pixel line starting at x 51, and lineY advances by
                  // the same amount so the icon lands below them. Example: 3 names move lineY from
                  // 97 to 163.
                  this.game.drawLines(this.attrNames, 51, lineY, 20, 0, this.attrNames.length);
                  lineY += 22 * this.attrNames.length;
               }

               // The sprite and skill icon are drawn only while the battle is not disabled.
               if (!this.game.battle.disabled) {
                  this.game.drawUiSprite(8, 93, lineY, 20, 0);
                  this.drawSkillIcon(2, this.game.battle.skillIcons, 111, lineY, 20);
               }

               // The options and prompt use fixed y positions 110 and 132, so they ignore lineY
               // and overlay the list.
               if (this.retreated) {
                  this.game.drawMenuOptions();
                  this.game.drawColoredString(this.prompt, 120, 110, 17, 0);
                  this.game.drawColoredString("B\u00e2y gi\u1edd l\u00e0m s\u1ea1ch n\u00f3?", 120, 132, 17, 0);
               }
               break;
            case 1:
               lineY += 75;
               this.game.drawColoredString("C\u00f3 \u0111\u01b0\u1ee3c kinh nghi\u1ec7m", 120, lineY, 17, 0);
               lineY += 22;

               // Only units whose expIndex is above -1 get a row, each 50 pixels tall. expIndex
               // picks both the icon and the bar's entries in expIconX and expIconY.
               for(int i = 0; i < this.game.battle.units.length; ++i) {
                  if (this.game.battle.expIndex[i] > -1) {
                     this.drawExpIcon(0, this.game.battle.expIndex[i], 51, lineY);
                     this.game.drawColoredString(new StringBuffer().append("+").append(this.game.battle.expGains[i]).toString(), 131, lineY, 20, 0);
                     // The bar sits 42 pixels below its row's top, inside the 50-pixel row.
                     this.drawExpBar(
                        2,
                        this.game.battle.expIconX[this.game.battle.expIndex[i]],
                        this.game.battle.expIconY[this.game.battle.expIndex[i]],
                        126,
                        lineY + 42,
                        36
                     );
                     lineY += 50;
                  }
               }

               // This banner is drawn at a fixed y of 258, below the rows, only when slotBonus is
               // 2.
               if (this.game.effects.slotBonus == 2) {
                  this.game.effects.game.drawColoredString("\u0110\u00f4i kinh nghi\u1ec7m c\u00f3 hi\u1ec7u l\u1ef1c", 120, 258, 33, 16711680);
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
         this.game.drawColoredString(new StringBuffer().append(this.game.battle.classNames[this.bodyOrder[this.heroCursor]]).append("N\u00e2ng c\u1ea5p").toString(), 120, 44, 17, 0);
         this.drawStatRow(74, "L\u1edbp", this.game.battle.levelLimits[this.bodyOrder[this.heroCursor]], this.levels[this.bodyOrder[this.heroCursor]]);
         // The pairings do not follow the array names: bodyValues goes with popups, skillValues
         // with maxMp, soulValues with baseAttack, itemValues with baseAttackMethod, critValues
         // with baseEvade, attributeValues with baseDefense and statusValues with maxRage.
         this.drawStatRow(96, "Cu\u1ed9c s\u1ed1ng", this.game.battle.heroes[this.bodyOrder[this.heroCursor]].popups[0], this.bodyValues[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(118, "Mana", this.game.battle.heroes[this.bodyOrder[this.heroCursor]].maxMp[0], this.skillValues[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(
            140,
            "Trong cu\u1ed9c t\u1ea5n c\u00f4ng",
            this.game.battle.heroes[this.bodyOrder[this.heroCursor]].baseAttack[0],
            this.soulValues[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(
            162,
            "Ph\u01b0\u01a1ng ph\u00e1p t\u1ea5n c\u00f4ng",
            this.game.battle.heroes[this.bodyOrder[this.heroCursor]].baseAttackMethod[0],
            this.itemValues[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(184, "Crit", this.game.battle.heroes[this.bodyOrder[this.heroCursor]].baseEvade[0], this.critValues[this.bodyOrder[this.heroCursor]][0]);
         this.drawStatRow(
            206,
            "Qu\u1ed1c ph\u00f2ng",
            this.game.battle.heroes[this.bodyOrder[this.heroCursor]].baseDefense[0],
            this.attributeValues[this.bodyOrder[this.heroCursor]][0]
         );
         this.drawStatRow(228, "Tra\u0301nh", this.game.battle.heroes[this.bodyOrder[this.heroCursor]].maxRage[0], this.statusValues[this.bodyOrder[this.heroCursor]][0]);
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
         this.drawSkillIcon(1, count, x + 24, y + 24, 40);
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
    * frameCounter % 2 lifts it one pixel on odd frames.
    */
   public final void drawMissionIcon(Sprite sprite, int frame) {
      this.game
         .drawSpriteFrameSingle(
            this.backgroundImage,
            this.frameRects,
            this.frameSets,
            frame,
            sprite.posX + this.game.mapScene.pickRange,
            sprite.posY - this.game.mapScene.tileSize - this.game.frameCounter % 2
         );
   }

   /**
    * Applies the item in slot to the target at classIndices[spriteNumA]. When type is 3 the target
    * is read from battle.units, otherwise from battle.heroes. A refusal sets actionBlocked and a
    * message, and helpLines is rebuilt at the end in every case.
    */
   private void applyItemEffect(byte slot) {
      this.actionBlocked = (byte)0;
      this.helpLines = null;
      String message = "";
      int amount;
      switch(this.actionTable[slot][0]) {
         case 0:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isHpFull(this.classIndices[this.spriteNumA])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  // Restores 30% of max HP plus 50, using integer division; for example, maxHp 250
                  // gives 75 + 50 = 125.
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0] * 30 / 100 + 50;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
               }
            } else if (this.game.battle.isHeroHpFull(this.classIndices[this.spriteNumA])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = (byte)1;
            } else {
               // For heroes, popups[0] is the maximum that the HP restore is based on.
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].popups[0] * 30 / 100 + 50;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroHp(amount);
            }
            break;
         case 1:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isHpFull(this.classIndices[this.spriteNumA])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  // Same checks as kind 0, but 60% plus 50; maxHp 250 gives 150 + 50 = 200.
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0] * 60 / 100 + 50;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
               }
            } else if (this.game.battle.isHeroHpFull(this.classIndices[this.spriteNumA])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = (byte)1;
            } else {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].popups[0] * 60 / 100 + 50;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroHp(amount);
            }
            break;
         case 2:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isHpFull(this.classIndices[this.spriteNumA])) {
                  message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  // Adds the full maximum; any capping is left to addHp.
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0];
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
               }
            } else if (this.game.battle.isHeroHpFull(this.classIndices[this.spriteNumA])) {
               message = "Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = (byte)1;
            } else {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].popups[0];
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroHp(amount);
            }
            break;
         case 3:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isMpFull(this.classIndices[this.spriteNumA])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  // Mana counterpart of kind 0: 30% of max MP plus 50.
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0] * 30 / 100 + 50;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
               }
            } else if (this.game.battle.isHeroMpFull(this.classIndices[this.spriteNumA])) {
               message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = (byte)1;
            } else {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].maxMp[0] * 30 / 100 + 50;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroMp(amount);
            }
            break;
         case 4:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isMpFull(this.classIndices[this.spriteNumA])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0] * 60 / 100 + 50;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
               }
            } else {
               // Unlike the other hero branches, this one also refuses when the hero's hp is below
               // 1.
               boolean dead = this.game.battle.heroes[this.classIndices[this.spriteNumA]].hp[0] < 1;
               if (dead) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isHeroMpFull(this.classIndices[this.spriteNumA])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].maxMp[0] * 60 / 100 + 50;
                  this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroMp(amount);
               }
            }
            break;
         case 5:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.isMpFull(this.classIndices[this.spriteNumA])) {
                  message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
                  this.actionBlocked = (byte)1;
               } else {
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0];
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
               }
            } else if (this.game.battle.isHeroMpFull(this.classIndices[this.spriteNumA])) {
               message = "Mana l\u00e0 \u0111\u1ea7y \u0111\u1ee7";
               this.actionBlocked = (byte)1;
            } else {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].maxMp[0];
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroMp(amount);
            }
            break;
         case 6:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (!this.game.battle.isHpFull(this.classIndices[this.spriteNumA]) || !this.game.battle.isMpFull(this.classIndices[this.spriteNumA])) {
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0] * 20 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0] * 20 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
               } else {
                  message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
                  this.actionBlocked = (byte)1;
               }
            } else if (!this.game.battle.isHeroHpFull(this.classIndices[this.spriteNumA])
               || !this.game.battle.isHeroMpFull(this.classIndices[this.spriteNumA])) {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].popups[0] * 20 / 100;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroHp(amount);
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].maxMp[0] * 20 / 100;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroMp(amount);
            } else {
               message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
               this.actionBlocked = (byte)1;
            }
            break;
         case 7:
            if (this.type == 3) {
               if (this.game.battle.units[this.classIndices[this.spriteNumA]].isDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a ng\u01b0\u1eddi ch\u1ebft";
                  this.actionBlocked = (byte)1;
               } else if (!this.game.battle.isHpFull(this.classIndices[this.spriteNumA]) || !this.game.battle.isMpFull(this.classIndices[this.spriteNumA])) {
                  // Same rule as kind 6 with 50% of each.
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0] * 50 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0] * 50 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
               } else {
                  message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
                  this.actionBlocked = (byte)1;
               }
            } else if (!this.game.battle.isHeroHpFull(this.classIndices[this.spriteNumA])
               || !this.game.battle.isHeroMpFull(this.classIndices[this.spriteNumA])) {
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].popups[0] * 50 / 100;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroHp(amount);
               amount = this.game.battle.heroes[this.classIndices[this.spriteNumA]].maxMp[0] * 50 / 100;
               this.game.battle.heroes[this.classIndices[this.spriteNumA]].addHeroMp(amount);
            } else {
               message = "Y t\u1ebf v\u00e0 mana \u0111\u1ea7y,";
               this.actionBlocked = (byte)1;
            }
            break;
         case 8:
            if (this.type == 3) {
               // Revival only works when type is 3. It is refused when allDead reports true, and
               // it applies only to a target whose reviveCount is 0.
               if (this.game.battle.allDead()) {
                  message = "Vai tr\u00f2 c\u1ee7a t\u1ea5t c\u1ea3 c\u00e1c ca t\u1eed vong,";
                  this.actionBlocked = (byte)1;
               } else if (this.game.battle.units[this.classIndices[this.spriteNumA]].reviveCount == 0) {
                  // Order of steps: trigger event 1, restore 20% HP and MP, reset the state, set
                  // cooldown to 10, then take the unit out of the queue by its own queueIndex.
                  this.game.battle.units[this.classIndices[this.spriteNumA]].triggerEvents(1);
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxHp[0] * 20 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addHp(amount);
                  amount = this.game.battle.units[this.classIndices[this.spriteNumA]].maxMp[0] * 20 / 100;
                  this.game.battle.units[this.classIndices[this.spriteNumA]].addMp(amount);
                  this.game.battle.units[this.classIndices[this.spriteNumA]].setState((byte)0, (byte)0, (byte)0, 0);
                  this.game.battle.units[this.classIndices[this.spriteNumA]].cooldown = (byte)10;
                  this.game.battle.removeFromQueue(this.game.battle.units[this.classIndices[this.spriteNumA]].queueIndex);
                  // The unit is recorded as lastRevived only when its reviveFlag is 0.
                  if (((Unit)this.game.battle.units[this.classIndices[this.spriteNumA]]).reviveFlag == 0) {
                     Battlefield battle = this.game.battle;
                     Unit revived = this.game.battle.units[this.classIndices[this.spriteNumA]];
                     battle.lastRevived = revived;
                  }
               } else {
                  message = "Vai tr\u00f2 kh\u00f4ng ch\u1ebft,";
                  this.actionBlocked = (byte)1;
               }
            } else {
               message = "Ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               // Outside type 3 the refusal is code 2, so the message is shown without the common
               // suffix.
               this.actionBlocked = (byte)2;
            }
            break;
         case 9:
            if (this.type == 3) {
               // Checks status bits 0 to 2. The mask 0x7ff8 clears those bits and keeps bits 3 to
               // 14; any higher bits are cleared as well.
               boolean hasStatus = (this.game.battle.units[this.classIndices[this.spriteNumA]].statusFlags & 1) != 0
                  || (this.game.battle.units[this.classIndices[this.spriteNumA]].statusFlags & 2) != 0
                  || (this.game.battle.units[this.classIndices[this.spriteNumA]].statusFlags & 4) != 0;
               if (hasStatus) {
                  // clear the three lowest status bits
                  this.game.battle.units[this.classIndices[this.spriteNumA]].statusFlags &= 0x7ff8;
               } else {
                  message = "Vai tr\u00f2 c\u1ee7a nh\u00e0 n\u01b0\u1edbc v\u1ec1 b\u00ecnh th\u01b0\u1eddng,";
                  // With none of those bits set there is nothing to cure, so the item is kept with
                  // code 2.
                  this.actionBlocked = (byte)2;
               }
            } else {
               message = "Ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               this.actionBlocked = (byte)2;
            }
            break;
         case 10:
            if (this.type == 3) {
               message = "c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng trong chi\u1ebfn \u0111\u1ea5u.";
               this.actionBlocked = (byte)2;
            } else if (this.game.mapScene.zoneLinks[this.game.mapScene.stateIndex] > -1) {
               this.retreated = false;
               this.game.mapScene.setPendingAction((byte)46, (byte)0);
            } else {
               message = "C\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng \u1edf \u0111\u00e2y.";
               this.actionBlocked = (byte)2;
            }
      }

      // Exactly one item of the slot's kind is consumed, and only when nothing refused it; code 1
      // appends the suffix, while code 2 keeps the message as it is.
      if (this.actionBlocked == 0) {
         this.removeItem(slot, this.actionTable[slot][0], (byte)1);
      } else if (this.actionBlocked == 1) {
         message = new StringBuffer().append(message).append("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng.").toString();
      }

      // Wrapped to a width of 156; when the item applied, the message is still the empty string
      // set at the start.
      this.helpLines = this.game.wrapText(message, 156);
   }
}
