/*
 * Runs one battle unit tick by tick. update() counts down its timers and then acts on the current
 * spriteSet, which serves as a state number: idle, walking, hit reaction, dying, scripted action,
 * and a few loops chosen by side. setState() and loadScriptStep() are the two ways into a state,
 * and each fills the motion and hit fields that applyMovement(), prepareAttack() and
 * receiveAttack() then read. Stats live in two-slot short arrays: slot 0 is the base or live value
 * and slot 1 a bonus. shareStats() can alias these arrays to a Mover's arrays, so stat writes made
 * here also reach the mover. When the last enemy's dying animation finishes, update() also settles
 * the whole battle: rewards, per-member counters, gold, reviving the party, and ending the battle
 * or moving the game to state 12.
 */
package src;

import java.util.Vector;

import javax.microedition.lcdui.Image;

    /**
     * Drives the animation fields it inherits from Sprite2 (spriteSet, animIndex, frameNo,
     * tickCount, finished, tint, frameOffset). init() points the inherited unit field at the unit
     * itself, so this.unit in loadScriptStep and triggerEvents refers back to the same object
     * unless other code changes it.
     */
    public final class Unit extends Sprite2 {
        // 头顶弹出的文字或伤害数字
        Popup[] popups = new Popup[5];
        //士兵血量
        short[] maxHp = new short[2];
        /**
         * hp[0] is the live value that addHp clamps to 0..maxHp[0] and that isDead tests, while
         * hp[1] is only zeroed. In the max arrays setStats copies slot 0 into slot 1. In the
         * current arrays (defense, attack, speed, rage, evadeChance) slot 1 is a bonus that is
         * added to slot 0 wherever the value is read, and it is cleared on death, at battle end
         * and when flag 0x8 expires.
         */
        short[] hp = new short[2];
      
        // 定义士兵的“耐力值”体系（maxMp是最大耐力，mp是当前耐力）
        short[] maxMp = new short[2];
        /**
         * addMp clamps mp[0] to 0..maxMp[0] in the same way addHp does. The battle-end loop in
         * update() zeroes mp[1] together with the other bonus slots.
         */
        short[] mp = new short[2];
      
        short[] maxRage = new short[2]; // 最大怒气
        /**
         * rage[0] + rage[1], divided by 10 and capped at 25, is the percent chance in
         * receiveAttack of turning aside a hit whose attacker has slotB 0. setStats starts rage[0]
         * at maxRage[0].
         */
        short[] rage = new short[2];   // 当前怒气
        short[] baseDefense = new short[2];         // 基础防御
        /**
         * receiveAttack subtracts defense[0] + defense[1] from the raw damage before the critical
         * bonus and the floor of 1.
         */
        short[] defense = new short[2];             // 当前实际防御
      
        // 基础攻击与修正后的攻击
        short[] baseAttack = new short[2];          // 基础攻击
        /**
         * prepareAttack uses attack[0] + attack[1] as the base power when the current step's slotB
         * is 0.
         */
        short[] attack = new short[2];              // 当前实际攻击力
        short[] baseSpeed = new short[2]; // 基础速度
        /**
         * prepareAttack uses speed[0] + speed[1] in place of attack when slotB is 1. Walking speed
         * does not come from this array; it comes from walkSpeedX and walkSpeedY.
         */
        short[] speed = new short[2];     // 当前速度
      
        // 基础回避率与修正后的回避率
        short[] baseEvade = new short[2];  // 基础回避值（闪避能力）
        /**
         * prepareAttack compares evadeChance[0] + evadeChance[1] with randomInt(100) to set the
         * critical flag. A critical hit adds half again to the damage in receiveAttack.
         */
        short[] evadeChance = new short[2]; // 最终回避率
      
        /**
         * applyMovement sets this to the speedX it used this tick, or to 0 when there is no
         * horizontal direction.
         */
        short moveStep;      //移动步长
        /**
         * init sets this to 0. applyBuff sets it to 7 for flag 6, and for index 7 on grounded
         * non-party units. tickEffects puts it back to 0 when flag 0x40 or 0x80 runs out.
         */
        byte behavior;
        /**
         * Zeroed by init and applyBuff. tickEffects also holds it at 0 on every call while flag
         * 0x40 or 0x80 is set.
         */
        byte behaviorTimer;
        /**
         * Counts down by one in each update(). It is set to 10 when a party unit gets up and by
         * script kinds 20 and 21. Script kinds 11 and 15 set it to 100 on every party unit, and
         * kinds 10 and 16 zero it again.
         */
        byte invulnerableTimer;
      
        boolean active;
      
        // 已登记的记录（见 registerRecord）
        private Vector records;
      
        // 弹出文字相对脚下的高度偏移
        short headHeight;
        short[][] behaviorTable; // 技能表
        /**
         * When positive, update() counts it down and hides the unit on the tick it reaches 0. At 0
         * it never hides the unit.
         */
        short lifeTimer;
        /**
         * Six slots. update() counts each one down toward 0 and clearMoveCooldowns zeroes them
         * all; nothing in this class raises them.
         */
        short[] moveCooldowns;       // 每帧递减的冷却计时器
      
        /**
         * setState(5) loads this with 5.
         */
        private byte idleTimer;  // 空闲倒计时，归零时重置脚本序号
        /**
         * Copied from column 16 of each script step. While it is nonzero during state 5, attack
         * types 0, 1, 2, 6 and 7 cause no reaction in receiveAttack, but the damage roll still
         * happens.
         */
        private byte noMove;     // 非零时当前动作不会被打断

        // 行走时的移动参数
        private byte walkSpeedX;
        /**
         * setState(1) passes these to setMotion as its first and fifth arguments, and tickEffects
         * does the same when the slow flag 0x2 expires during a walk.
         */
        private byte walkSpeedY;
      
        /**
         * Loaded from stats[7]. In receiveAttack, a non-party unit whose level is more than 5 or
         * more than 10 above the attacker's level gains 50 or 100 on its chance to turn a hit
         * aside.
         */
        byte level;        // 等级（LV）
        /**
         * Set the first time a kind 7 unit dies in receiveAttack, so that game.flashing is started
         * only once for that unit.
         */
        boolean deathShakeDone;                 // 已阵亡标记
      
        // 当前动作的运动参数
        private short motionX;
        /**
         * Scratch values filled by loadScriptStep or loadMotion. After the sign of motionX and of
         * motionDy moves into motionDirX and motionDirY, both hold magnitudes, and all six values
         * are then passed to setMotion.
         */
        private short motionY;
        private short motionZ;
        private short motionDx;
        private short motionDy;
        private short motionDz;
      
        /**
         * motionDirX is the table sign multiplied by direction. With facing -1, a table X of 4
         * gives dirX -1 and a table X of -4 gives dirX 1, so a negative X in the table always
         * points to the unit's back.
         */
        private byte motionDirX;
        private byte motionDirY;
      
        // 最近一次受到的伤害
        private short damage;
        /**
         * A percent compared with randomInt(100) in receiveAttack. It is forced to 100 for party
         * units (kind 0) while party.bonusState is 0. Otherwise it is at most 25 from rage plus at
         * most 100 from level, which stays within byte range.
         */
        private byte hitChance;       // 本次受击被化解的几率
        /**
         * Reset to 0 at the start of every receiveAttack and set to 1 when that hit is turned
         * aside, so it holds the outcome of the latest hit.
         */
        byte counterAttack;
      
        // 状态标志位，每一位对应 flagTimers 中的一个计时器
        short statusFlags;
        /**
         * flagTimers[i] is the countdown for bit (1 << i) of statusFlags. applyBuff loads it from
         * battle.valueTable[i], and tickEffects decrements it and clears the bit when it reaches
         * 0.
         */
        short[] flagTimers = new short[8];
        /**
         * Creates the five Popup objects and the records vector once. init() only resets the
         * popups' life, so the same objects are reused each time the unit is initialised again.
         */
        public Unit(final GameContext game) {
            super(game);
            for (byte i = 0; i < this.popups.length; i++) {
                this.popups[i] = new Popup(game);
            }
            this.records = new Vector();
            this.moveCooldowns = new short[6];
        }

        /**
         * Passes the shared graphics and script tables to Sprite2's init, then sets the walking
         * speeds, the skill table and the popup height. It does not touch stats, statusFlags,
         * timers or level; setStats or shareStats supply the stats separately.
         */
        public final void init(final byte kind, final byte unitId, final int slot, final Image[] images, final short[][] clips, final short[][] attackBoxes, final short[][] bodyBoxes, final short[][][] frameParts, final byte[][][] animFrames, final byte[][][] actionSteps, final byte[][][] events, final short[][] behaviorTable, final byte walkSpeedX, final byte walkSpeedY) {
            this.init(kind, unitId, slot, images, clips, attackBoxes, bodyBoxes, frameParts, animFrames, actionSteps, events);
            this.walkSpeedX = walkSpeedX;
            this.walkSpeedY = walkSpeedY;
            this.behaviorTable = behaviorTable;
            // The popup height is 10 above the height taken from the bodyBoxes row of the first
            // frame.
            this.headHeight = (short) (-bodyBoxes[animFrames[0][0][0]][1] + 10);
            // visibleState 1 marks the unit as present. Every target loop in triggerEvents, and
            // the reward loop in update(), only counts units whose visibleState is 1. update()
            // sets it to 0 when lifeTimer runs out or when dying finishes.
            this.setVisibleState(1);
            this.unit = this;
            // Setting life to 0 frees every slot, because showPopup, showDamage and the
            // turned-aside popup each take the first slot whose life is below 1.
            for (byte i = 0; i < this.popups.length; i++) {
                this.popups[i].life = 0;
            }
            this.behavior = 0;
            this.behaviorTimer = 0;
        }

        public final void clearMoveCooldowns() {
            for (int i = 0; i < this.moveCooldowns.length; ++i) {
                this.moveCooldowns[i] = 0;
            }
        }
    
        /**
         * Call once per tick. It counts down timers, runs the handler for the current spriteSet,
         * then runs the lead party unit's combo countdown. The handlers react to finished, which
         * is cleared at the end, so an animation end raised elsewhere is acted on in at most one
         * call.
         */
        public final void update() {
            // lifeTimer counts down once per tick, and the unit is hidden (visibleState 0) on the
            // tick it reaches zero.
            if (this.lifeTimer > 0 && --this.lifeTimer == 0) {
                this.setVisibleState(0);
            }
            if (this.invulnerableTimer > 0) {
                this.invulnerableTimer--;
            }
            for (int i = 0; i < this.moveCooldowns.length; ++i) {
                if (this.moveCooldowns[i] > 0) {
                    this.moveCooldowns[i]--;
                }
            }
            // spriteSet holds the state chosen by setState, or 5 after loadScriptStep. States
            // without a case here, 17 among them, do nothing in this switch until other code
            // changes the state.
            switch (this.spriteSet) {
                case 0: {
                    // Only the unit of kind 0 in slot 0 reacts here. While battle.charging is set
                    // and chargeState is 1, 2 or 3, idle gives way to state 17.
                    if (this.kind == 0 && this.slot == 0) {
                        if (this.game.battle.charging) {
                            switch (this.game.battle.chargeState) {
                                case 1:
                                case 2:
                                case 3: {
                                    this.setState((byte)17, (byte)0, (byte)0, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // The lead party unit keeps walking only while key mask 61780 is held and a
                    // direction is set; otherwise it drops back to idle. Every other unit keeps
                    // moving until something else changes its state.
                    if (this.kind == 0 && this.slot == 0 && (!KeyState.isHeld(61780) || (super.dirX == 0 && super.dirY == 0))) {
                        this.setState((byte)0, (byte)0, (byte)0, 0);
                        break;
                    }
                    this.applyMovement();
                    break;
                }
                case 3: {
                    // Hit reactions only move while frameOffset is 0. tint chooses the stage: 4 is
                    // a grounded flinch that idles when its animation finishes, 5 is airborne, 6
                    // is getting up, and 8 waits on flag 0x40. receiveAttack and this handler set
                    // tint after setState, because setState resets it to 0.
                    if (this.frameOffset == 0) {
                        this.applyMovement();
                        switch (this.tint) {
                            case 4: {
                                if (this.finished) {
                                    this.setState((byte)0, (byte)0, (byte)0, 0);
                                }
                                break;
                            }
                            case 5: {
                                // While airborne, the last frame is held by restarting its tick
                                // count. Once posY reaches 0, which applyMovement clamps on
                                // landing, the unit switches to getting-up animation 6 with
                                // offsetTable row 3, starting from its first frame.
                                if (this.frameNo == this.animFrames[this.animIndex].length - 1) {
                                    this.tickCount = 0;
                                }
                                if (this.posY == 0) {
                                    this.tint = 6;
                                    this.animIndex = 6;
                                    this.loadMotion(3);
                                    this.frameNo = 0;
                                    this.tickCount = 0;
                                }
                                break;
                            }
                            case 6: {
                                if (this.finished) {
                                    // After getting up, a dead unit goes to dying, a unit with
                                    // flag 0x40 waits in subState 8, and others go idle. Kind 0
                                    // units also get a 10-tick invulnerableTimer.
                                    if (this.isDead()) {
                                        this.setState((byte)4, (byte)0, (byte)0, 0);
                                        break;
                                    }
                                    if ((this.statusFlags & 0x40) != 0x0) {
                                        this.setState((byte)3, (byte)0, (byte)0, 0);
                                        this.tint = 8;
                                        break;
                                    }
                                    this.setState((byte)0, (byte)0, (byte)0, 0);
                                    if (this.kind == 0) {
                                        this.invulnerableTimer = 10;
                                    }
                                }
                                break;
                            }
                            case 8: {
                                // This stage ends on the first moving tick after tickEffects
                                // clears flag 0x40. A grounded type 4 hit also enters it, so if
                                // that hit never set the flag, the unit returns to idle on its
                                // next tick with frameOffset 0.
                                if ((this.statusFlags & 0x40) == 0x0) {
                                    this.setState((byte)0, (byte)0, (byte)0, 0);
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Dying ends when its animation finishes. The unit is hidden first, and then
                    // the party-side or enemy-side bookkeeping below runs.
                    if (this.finished) {
                        this.setVisibleState(0);
                        if (this.kind == 0) {
                            // A fallen party member is announced using unitNames[side]. If allGone
                            // reports the whole party down, the smsMall menu opens at entry (5,
                            // 2); otherwise the loss of slot 0 passes mainUnit to partyUnits[1].
                            this.game.battle.showMessage(new StringBuffer().append(this.game.battle.unitNames[this.side]).append("C\u00e1i ch\u1ebft").toString());
                            if (this.game.battle.allGone()) {
                                this.game.smsMall.show();
                                this.game.smsMall.enterMenu(5, 2);
                                break;
                            }
                            if (this.slot == 0) {
                                this.game.battle.mainUnit = this.game.battle.partyUnits[1];
                                break;
                            }
                            break;
                        }
                        else {
                            // Kinds 6 and 7 lower battle.enemyCount by one and report progress for
                            // their side. The block below runs only when this death brings the
                            // count to 0. It first clears the input snapshot, charging, the
                            // backdrop, focus mode and the party's stage tables, then pays out.
                            if (this.kind == 6 || this.kind == 7) {
                                final Battlefield battlefield = this.game.battle;
                                --battlefield.enemyCount;
                                battlefield.game.party.progress(1, this.side, (short)1);
                                if (battlefield.enemyCount == 0) {
                                    KeyState.clearSnapshot();
                                    battlefield.charging = false;
                                    battlefield.game.backdropVisible = false;
                                    battlefield.focusMode = false;
                                    battlefield.game.party.stageTable = null;
                                    battlefield.game.party.iconPositions = null;
                                    battlefield.game.party.iconSizes = null;
                                    if (battlefield.arenaBattle) {
                                        final ActionTable party;
                                        // An arena battle pays one rolled reward from the stat row
                                        // chosen by challengeTier and by cellCol2 plus
                                        // challengeScroll, and then moves the party cursor on. The
                                        // bonus branch is skipped.
                                        final byte reward = (party = battlefield.game.party).game.battle.rollReward(party.statRows[party.categoryIds[party.challengeTier][party.cellCol2 + party.challengeScroll]]);
                                        party.game.battle.giveReward(reward);
                                        battlefield.game.party.advanceCursor();
                                    }
                                    else if (battlefield.game.party.bonusState != 0) {
                                        // With party.bonusState set, the reward count, the
                                        // per-member counters and the gold total kept in
                                        // battlefield.timer all restart at 0. Then every defeated
                                        // id, regular enemies first and bosses after, is paid out
                                        // in that order, and either id array may be null.
                                        battlefield.rewardCount = 0;
                                        for (int i = 0; i < battlefield.counters.length; ++i) {
                                            battlefield.counters[i] = 0;
                                        }
                                        battlefield.timer = 0;
                                        int size = 0;
                                        if (battlefield.battleEnemies != null) {
                                            size += battlefield.battleEnemies.length;
                                        }
                                        if (battlefield.battleBosses != null) {
                                            size += battlefield.battleBosses.length;
                                        }
                                        final byte[] order = new byte[size];
                                        byte pos = 0;
                                        if (battlefield.battleEnemies != null) {
                                            for (byte j = 0; j < battlefield.battleEnemies.length; ++j) {
                                                order[pos++] = battlefield.battleEnemies[j];
                                            }
                                        }
                                        if (battlefield.battleBosses != null) {
                                            for (byte j = 0; j < battlefield.battleBosses.length; ++j) {
                                                order[pos++] = battlefield.battleBosses[j];
                                            }
                                        }
                                        // For each id in order, every party slot that has an id
                                        // and a visible unit earns counters from column 8 of the
                                        // enemy's stat row. Gold is then drawn between columns 9
                                        // and 10, and an item roll from rewardTable is tried while
                                        // rewardCount is below 2.
                                        for (byte k = 0; k < order.length; ++k) {
                                            for (int i = 0; i < battlefield.counters.length; ++i) {
                                                if (battlefield.partyIds[i] > -1 && battlefield.partyUnits[i].visibleState == 1) {
                                                    // 等级差越大收益越低，最多减去 100%，且不低于 10
                                                    final short reward = battlefield.enemyStats[order[k]][8];
                                                    final int levelGap = battlefield.levels[battlefield.partyIds[i]] - battlefield.enemyStats[order[k]][7];
                                                    final int penalty = levelGap < 0 ? 0 : levelGap;
                                                    // Example with column 8 = 50 and slotBonus 1: a
                                                    // member at level 18 against an enemy at level 15
                                                    // has penalty 3, so 50 - 50*3*10/100 = 35. A gap of
                                                    // 12 is capped at 10 and gives 0, which is raised to
                                                    // the floor of 10. A member below the enemy's level
                                                    // earns the full 50.
                                                    final int scaled = reward - reward * (penalty > 10 ? 10 : penalty) * 10 / 100;
                                                    battlefield.counters[i] += (scaled < 10 ? 10 : scaled) * battlefield.game.smsMall.slotBonus;
                                                }
                                            }
                                            // The sum gathered in timer is the amount passed to
                                            // addGold after the loop.
                                            battlefield.timer += ResourceLoader.randomRange(battlefield.enemyStats[order[k]][9], battlefield.enemyStats[order[k]][10]);
                                            if (battlefield.rewardCount < 2) {
                                                battlefield.giveReward(battlefield.rollReward(battlefield.rewardTable[order[k]]));
                                            }
                                        }
                                        battlefield.game.party.addGold(battlefield.timer);
                                    }
                                    // Whatever the battle type, each party slot with an id loses
                                    // its status flags and its bonus slots, a dead member comes
                                    // back with hp 1, and the slot's mover receives the unit
                                    // through shareStats and is set to mode 1.
                                    for (int i = 0; i < battlefield.partyUnits.length; ++i) {
                                        if (battlefield.partyIds[i] > -1) {
                                            final Unit unit = battlefield.partyUnits[i];
                                            unit.statusFlags = 0;
                                            unit.mp[1] = 0;
                                            unit.attack[1] = 0;
                                            unit.speed[1] = 0;
                                            unit.rage[1] = 0;
                                            unit.defense[1] = 0;
                                            unit.evadeChance[1] = 0;
                                            if (unit.isDead()) {
                                                unit.hp[0] = 1;
                                            }
                                            battlefield.movers[battlefield.partyIds[i]].shareStats(battlefield.partyUnits[i]);
                                            battlefield.movers[battlefield.partyIds[i]].setMode(1);
                                        }
                                    }
                                    // If an encounter NPC started this battle, it is put back to
                                    // mode 0 with count 600.
                                    if (battlefield.encounterFlag) {
                                        battlefield.npcs[battlefield.encounterIndex].setMode(0);
                                        battlefield.npcs[battlefield.encounterIndex].count = 600;
                                    }
                                    // Without bonusState the battle simply ends. Otherwise the
                                    // party goes to state 7: counters are copied, times is
                                    // counters / 100 with a minimum of 1 (250 gives 2, 40 gives
                                    // 1), and state counts the members with positive counters. The
                                    // game then switches to state 12.
                                    if (battlefield.game.party.bonusState == 0) {
                                        battlefield.endBattle();
                                    }
                                    else {
                                        battlefield.game.party.setState(7);
                                        final ActionTable party;
                                        (party = battlefield.game.party).bodyOrder = null;
                                        party.learnableSkills = null;
                                        party.state = 0;
                                        party.lastState = 100;
                                        for (int i = 0; i < party.counters.length; ++i) {
                                            party.counters[i] = party.game.battle.counters[i];
                                            party.times[i] = party.game.battle.counters[i] / 100;
                                            party.times[i] = ((party.times[i] < 1) ? 1 : party.times[i]);
                                            if (party.counters[i] > 0) {
                                                ++party.state;
                                            }
                                        }
                                        party.snapshotHeroes();
                                        party.updateEquipNames();
                                        battlefield.game.party.resetPhase();
                                        battlefield.game.setState(12);
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Scripted action. When a step's animation finishes, its actionKind (column 9)
                // decides what happens next: chain to the next row with loadScriptStep, go back to
                // idle, or run a battle-wide effect first.
                case 5: {
                    if (this.finished) {
                        switch (this.actionKind) {
                            case -1: {
                                this.actionStep = 0;
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                break;
                            }
                            case 0: {
                                // For the lead party unit, a kind 0 step ends the move but still
                                // advances actionStep, so the next setState(5) starts from the
                                // following row until idleTimer resets it. Other units chain only
                                // when blend was changed from -1 during this step.
                                if (this.kind == 0 && this.slot == 0) {
                                    ++this.actionStep;
                                    this.setState((byte)0, (byte)0, (byte)0, 0);
                                    break;
                                }
                                if (this.blend != -1) {
                                    this.loadScriptStep(this.actionId, this.actionStep + 1);
                                    break;
                                }
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                break;
                            }
                            case 1: {
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                break;
                            }
                            // Kinds 11 and 15 open a full-screen effect: a backdrop, focus on this
                            // unit's side, and invulnerableTimer 100 on every party unit. Kinds 10
                            // and 16 close it, strike everyone through hitAll or strikeAll, go
                            // idle, and zero those timers.
                            case 10: {
                                this.game.backdropVisible = false;
                                this.game.battle.focusMode = false;
                                this.actionStep = 0;
                                this.game.battle.hitAll(this);
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                for (int i = 0; i < this.game.battle.partyUnits.length; ++i) {
                                    this.game.battle.partyUnits[i].invulnerableTimer = 0;
                                }
                                break;
                            }
                            case 11: {
                                this.game.setBackdrop(0);
                                this.game.battle.setFocus(this.side);
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                for (int j = 0; j < this.game.battle.partyUnits.length; ++j) {
                                    this.game.battle.partyUnits[j].invulnerableTimer = 100;
                                }
                                break;
                            }
                            case 20: {
                                this.visible = true;
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                break;
                            }
                            // Kinds 30 and 12 both chain to the next row and shake the camera,
                            // each with its own shake arguments.
                            case 30: {
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                this.game.camera.shake((byte)2, (byte)8, (byte)4);
                                break;
                            }
                            case 12: {
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                this.game.camera.shake((byte)1, (byte)4, (byte)6);
                                break;
                            }
                            case 40: {
                                // Facing is flipped before the next row loads, because
                                // loadScriptStep multiplies the row's X sign by direction; the
                                // next step therefore moves in the new direction.
                                this.setDirection((byte)(-this.direction));
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                break;
                            }
                            case 21: {
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                break;
                            }
                            case 13: {
                                this.actionStep = 0;
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                break;
                            }
                            case 14: {
                                this.actionStep = 0;
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                break;
                            }
                            case 15: {
                                this.game.setBackdrop(1808127);
                                this.game.battle.setFocus(this.side);
                                this.loadScriptStep(this.actionId, this.actionStep + 1);
                                for (int k = 0; k < this.game.battle.partyUnits.length; ++k) {
                                    this.game.battle.partyUnits[k].invulnerableTimer = 100;
                                }
                                break;
                            }
                            case 16: {
                                this.game.backdropVisible = false;
                                this.game.battle.focusMode = false;
                                this.actionStep = 0;
                                this.game.battle.strikeAll(this);
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                for (int i = 0; i < this.game.battle.partyUnits.length; ++i) {
                                    this.game.battle.partyUnits[i].invulnerableTimer = 0;
                                }
                                break;
                            }
                            case 31: {
                                // Kinds 31, 32 and 33 go idle first and then ask the battle to
                                // summon, passing the kind as the code.
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                this.game.battle.summonUnit(this, (byte)31);
                                break;
                            }
                            case 32: {
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                this.game.battle.summonUnit(this, (byte)32);
                                break;
                            }
                            case 33: {
                                this.setState((byte)0, (byte)0, (byte)0, 0);
                                this.game.battle.summonUnit(this, (byte)33);
                                break;
                            }
                        }
                    }
                    // If the unit is still in state 5, including right after chaining to a new
                    // step, hits are checked and column 0 of the current step selects the events
                    // row that triggerEvents fires.
                    if (this.spriteSet == 5) {
                        this.game.battle.checkHits(this);
                        this.triggerEvents(this.actionSteps[this.actionId][this.actionStep][0]);
                    }
                    // As in the hit states, scripted movement only advances on ticks where
                    // frameOffset is 0.
                    if (this.frameOffset == 0) {
                        this.applyMovement();
                        break;
                    }
                    break;
                }
                // States 25, 26 and 27 take their animation from side: setState uses 10, 11 or 12
                // plus (side - 31) * 3, so side 32 uses animations 13, 14 and 15. After 25 the
                // unit loops 26, 27, 26, and in 27 it fires events row side - 30 on every tick.
                case 25: {
                    if (this.finished) {
                        this.setState((byte)26, (byte)0, (byte)0, 0);
                        // setState(26) has just reset tickCount to 0. It is then set to column 1
                        // of the new animation's first frame minus 10.
                        this.tickCount = (byte) (this.animFrames[this.animIndex][this.frameNo][1] - 10);
                        break;
                    }
                    break;
                }
                case 26: {
                    if (this.finished) {
                        this.setState((byte)27, (byte)0, (byte)0, 0);
                        break;
                    }
                    break;
                }
                case 27: {
                    this.triggerEvents((byte)(this.side - 31 + 1));
                    if (this.finished) {
                        this.setState((byte)26, (byte)0, (byte)0, 0);
                        break;
                    }
                    break;
                }
            }
            // Outside state 5, the lead party unit counts idleTimer down. Reaching 0 resets
            // actionStep, so the next attack starts the combo again from its first row. Five ticks
            // after the last setState(5) the combo is lost.
            if (this.kind == 0 && this.slot == 0 && this.spriteSet != 5) {
                if (this.idleTimer > 0 && --this.idleTimer == 0) {
                    this.actionStep = 0;
                }
            }
            // Any state change made above has already cleared finished through setState. Clearing
            // it here as well keeps an animation end from carrying over into the next call.
            this.finished = false;
        }


        /**
         * Switches to newState and then restarts its animation. dx and dy feed setMoveDirection
         * for states 0, 1, 4 and 17, and they also set the facing for state 1. group is read only
         * by state 5. A value not listed here keeps spriteSet but still restarts the current
         * animation.
         */
        public final void setState(final byte newState, final byte dx, final byte dy, final  int group) {
            switch (newState) {
                case 0: {
                    this.spriteSet = 0;
                    this.animIndex = 0;
                    this.setMoveDirection(dx, dy);
                    this.mouthIndex = 0;
                    // Going idle clears every registered record, so registerRecord counts start
                    // again with each new action. For the lead party unit, the battle's handleHeld
                    // also runs.
                    this.records.removeAllElements();
                    if (this.kind == 0) {
                        if (this.slot == 0) {
                            this.game.battle.handleHeld(this);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    // Walking and starting an action are both refused during a scripted action (5)
                    // or a hit reaction (3). The return skips the reset at the end, so the current
                    // animation carries on untouched.
                    if (this.spriteSet != 5 && this.spriteSet != 3) {
                        this.spriteSet = 1;
                        this.animIndex = 1;
                        this.setMoveDirection(dx, dy);
                        this.setDirection(dx);
                        // With slow (flag 0x2) set, the walking speed just given to setMotion is
                        // halved with integer division: 6 becomes 3 and 7 also becomes 3.
                        this.setMotion(this.walkSpeedX, 0, 0, 0, this.walkSpeedY, 0);
                        if ((this.statusFlags & 0x2) != 0x0) {
                            this.speedX = (short) (this.speedX * 50 / 100);
                            this.speedY = (short) (this.speedY * 50 / 100);
                        }
                        this.mouthIndex = 1;
                        break;
                    }
                    return;
                }
                case 4: {
                    this.setMoveDirection(dx, dy);
                    this.spriteSet = 4;
                    this.animIndex = 7;
                    break;
                }
                case 5: {
                    if (this.spriteSet != 5 && this.spriteSet != 3) {
                        this.idleTimer = 5; // 空闲倒计时重置为5
                        // This loads the row at the current actionStep rather than row 0, so the
                        // lead unit's combo continues where update() left it. The frame reset
                        // happens after the switch.
                        this.loadScriptStep(group, this.actionStep);
                        this.game.battle.showSkillName(this);
                        break;
                    }
                    return;
                }
                case 3: {
                    this.spriteSet = 3;
                    this.animIndex = 3;
                    break;
                }
                case 17: {
                    this.spriteSet = 17;
                    this.animIndex = 17;
                    this.setMoveDirection(dx, dy);
                    break;
                }
                case 25: {
                    this.spriteSet = 25;
                    this.animIndex = (byte) (10 + (this.side - 31) * 3);
                    break;
                }
                case 26: {
                    this.spriteSet = 26;
                    this.animIndex = (byte) (11 + (this.side - 31) * 3);
                    break;
                }
                case 27: {
                    this.spriteSet = 27;
                    this.animIndex = (byte) (12 + (this.side - 31) * 3);
                    break;
                }
            }
            // Any state change restarts the animation from frame 0 and leaves the hit pose (set
            // after it by the callers that knock a unit down).
            this.tint = 0;
            this.frameNo = 0;
            this.tickCount = 0;
            this.frameOffset = 0;
            this.finished = false;
        }

        /**
         * Advances one tick of motion. X and groundY move by direction times speed, and then each
         * speed gains its acceleration. Height posY moves by liftSpeed, which then gains
         * liftAccel. Because speed is applied before acceleration, speedX 6 with accelX -2 moves
         * 6, 4 and 2 and then stops; the floor at 0 keeps a slowing slide from reversing.
         */
        private void applyMovement() {
            if (super.dirX != 0) {
                this.moveStep = this.speedX;
                this.posX += super.dirX * this.speedX;
                this.speedX += this.accelX;
                // posX is kept inside hitBoxes[0] of the map scene, from column 0 to column 0 plus
                // column 2. With 20 and 200 it stays between 20 and 220.
                this.posX = (short)((this.posX > this.game.mapScene.hitBoxes[0][0] + this.game.mapScene.hitBoxes[0][2] + 0) ? (this.game.mapScene.hitBoxes[0][0] + this.game.mapScene.hitBoxes[0][2]) : this.posX);
                this.posX = ((this.posX < this.game.mapScene.hitBoxes[0][0]) ? this.game.mapScene.hitBoxes[0][0] : this.posX);
            }
            else {
                this.moveStep = 0;
            }
            if (super.dirY != 0) {
                // groundY is bounded in the same way by columns 1 and 3 of hitBoxes[0].
                this.groundY += super.dirY * this.speedY;
                this.speedY += this.accelY;
                this.groundY = (short)((this.groundY > this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3] + 0) ? (this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3]) : this.groundY);
                this.groundY = ((this.groundY < this.game.mapScene.hitBoxes[0][1]) ? this.game.mapScene.hitBoxes[0][1] : this.groundY);
            }
            this.posY += this.liftSpeed;
            if (this.accelX < 0) {
                this.speedX = ((this.speedX < 0) ? 0 : this.speedX);
            }
            this.liftSpeed += this.liftAccel;
            // posY is height above groundY, since popups are drawn at groundY - posY. Landing
            // clamps it to 0 and stops vertical motion, and update() checks that 0 to end an
            // airborne hit.
            if (this.posY < 0) {
                this.posY = 0;
                this.liftSpeed = 0;
                this.liftAccel = 0;
            }
        }

        /**
         * Makes row scriptIndex of action group the current step. It forces state 5 and copies the
         * animation, motion and hit columns. It does not reset frameNo, tickCount or finished:
         * setState(5) and startScript do that after calling it, but chaining from update() does
         * not.
         */
        private void loadScriptStep(final int group, final int scriptIndex) {
            this.mouthIndex = 2;
            this.spriteSet = 5;
            this.actionId = (byte)group;
            this.actionStep = (byte)scriptIndex;
            // Column 1 is the animation and columns 2 to 7 are the motion handed to setMotion.
            // Column 0 is read later by update() as the events row.
            this.animIndex = this.actionSteps[this.actionId][this.actionStep][1];
            this.motionX = this.actionSteps[this.actionId][this.actionStep][2];
            this.motionY = this.actionSteps[this.actionId][this.actionStep][3];
            this.motionZ = this.actionSteps[this.actionId][this.actionStep][4];
            this.motionDx = this.actionSteps[this.actionId][this.actionStep][5];
            this.motionDy = this.actionSteps[this.actionId][this.actionStep][6];
            this.motionDz = this.actionSteps[this.actionId][this.actionStep][7];
            // Magnitudes are passed as positive numbers, and the sign travels in motionDirX and motionDirY.
            if (this.motionX < 0) {
                this.motionDirX = -1;
                this.motionX = (short)(-this.motionX);
            }
            else if (this.motionX > 0) {
                this.motionDirX = 1;
            }
            else {
                this.motionDirX = 0;
            }
            this.motionDirX *= this.direction;
            if (this.motionDy < 0) {
                this.motionDirY = -1;
                this.motionDy = (short)(-this.motionDy);
            }
            else if (this.motionDy > 0) {
                this.motionDirY = 1;
            }
            else {
                this.motionDirY = 0;
            }
            this.setMotion(this.motionX, this.motionY, this.motionZ, this.motionDx, this.motionDy, this.motionDz);
            this.setMoveDirection(this.motionDirX, this.motionDirY);
            // Of columns 8 to 15, this class itself reads actionKind in update(), mirror and flip
            // in receiveAttack (on the attacker), slotB in both prepareAttack and receiveAttack,
            // and damagePercent and slotA in prepareAttack.
            this.layer = this.actionSteps[this.actionId][this.actionStep][8];
            this.actionKind = this.actionSteps[this.actionId][this.actionStep][9];
            this.mirror = this.actionSteps[this.actionId][this.actionStep][10];
            this.flip = this.actionSteps[this.actionId][this.actionStep][11];
            this.index = this.actionSteps[this.actionId][this.actionStep][12];
            // Column 13 is stored in tenths, so 15 becomes 150, a 150% multiplier in
            // prepareAttack.
            this.damagePercent = (short)(this.actionSteps[this.actionId][this.actionStep][13] * 10);
            this.slotA = this.actionSteps[this.actionId][this.actionStep][14];
            this.slotB = this.actionSteps[this.actionId][this.actionStep][15];
            this.noMove = this.actionSteps[this.actionId][this.actionStep][16];
            // waitTarget is reset on every script step. Only code elsewhere sets it, and update()
            // checks it for action 0.
            this.blend = -1;
            // Kind 20 gives 10 ticks of invulnerability. Kind 21 also repositions the unit
            // relative to this.unit. Facing -1 at posX 500 with cachedWidth 600 fails 500 <= 480,
            // so it turns to 1 and lands at 400. Facing 1 at posX 80 is below 120, so it turns to
            // -1 and lands at 180. The new posX is always the old one minus 100 times the new
            // facing.
            switch (this.actionKind) {
                case 20: {
                    this.invulnerableTimer = 10;
                    break;
                }
                case 21: {
                    this.invulnerableTimer = 10;
                    switch (this.unit.direction) {
                        case -1: {
                            if (this.unit.posX <= this.game.mapScene.cachedWidth - 120) {
                                this.setDirection((byte)(-1));
                                break;
                            }
                            this.setDirection((byte)1);
                            break;
                        }
                        case 1: {
                            if (this.unit.posX < 120) {
                                this.setDirection((byte)(-1));
                                break;
                            }
                            this.setDirection((byte) 1);
                            break;
                        }
                    }
                    this.setPosition(this.unit.posX - this.direction * 100, this.unit.posY, this.unit.groundY);
                    break;
                }
            }
        }

        /**
         * Starts action group at its first row whatever the current state, unlike setState(5),
         * which is refused in states 3 and 5 and resumes at actionStep. It also shows the skill
         * name and restarts the animation, and it leaves idleTimer alone.
         */
        public final void startScript(final int group, final int step) {
            this.loadScriptStep(group, 0);
            this.game.battle.showSkillName(this);
            this.frameNo = 0;
            this.tickCount = 0;
            this.frameOffset = 0;
            this.finished = false;
        }

        // 受到攻击时的处理
        public final void receiveAttack(final Sprite2 attacker /* 敌方的对象*/ , final short rawDamage /* 原始威力*/ , final boolean critical, final int[] hitArgs /* 攻击参数*/ , final byte enemyLevel /* 敌人等级*/ ) {
            // The attacker's current step decides how the hit plays out. mirror (column 10) is the
            // attack type that picks the reaction, and flip (column 11) is the layer of the hit
            // effect. hitArgs carries at least three values, which are passed on to
            // spawnHitEffect.
            final byte attackType = attacker.mirror;
            final byte hitLayer = attacker.flip;
            this.counterAttack = 0;
            // Kind 5 takes damage without any reaction or avoidance roll. For example, raw 40
            // against defense 10 + 5 gives 25, or 37 when critical, and tutorialLock does not
            // protect it.
            if (this.kind == 5) {
                this.damage = (short)(rawDamage - (this.defense[0] + this.defense[1]));
                if (critical) {
                    this.damage += (short)(this.damage * 50 / 100);
                }
                this.damage = ((this.damage < 1) ? 1 : this.damage);
                this.addHp(-this.damage);
                this.showDamage(this.damage, critical);
                this.records.removeAllElements();
                if (this.isDead()) {
                    this.setState((byte)4, (byte)0, (byte)0, 0);
                    // A kind 5 unit dies straight into state 4 with animation 24 + (side - 31),
                    // skipping the fall and get-up stages.
                    this.animIndex = (byte)(24 + (this.side - 31));
                }
            }
            else {
                // The reaction is chosen before the avoidance roll below, so a hit that is turned
                // aside still knocks the unit back. Types 0, 1, 2, 6 and 7 are ignored in state 17
                // or during a noMove script step; types 3, 4 and 5 always apply.
                switch (attackType) {
                    case 0: {
                        if (this.spriteSet == 5 && this.noMove != 0) {
                            break;
                        }
                        if (this.spriteSet == 17) {
                            break;
                        }
                        // The unit turns toward the attacker, and at equal posX it keeps its
                        // facing. loadMotion multiplies this facing into the knockback direction.
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        if (this.posY == 0) {
                            this.setState((byte)3, (byte)0, (byte)0, 0);
                            // On the ground, type 0 is a flinch: setState(3) set animIndex to 3
                            // and randomInt(2) is added to it. Motion row 0 and tint 4 return the
                            // unit to idle when the animation finishes. In the air the hit becomes
                            // the launch reaction instead.
                            this.animIndex += ResourceLoader.randomInt(2);
                            this.loadMotion(0);
                            this.tint = 4;
                            break;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(1);
                        this.tint = 5;
                        break;
                    }
                    case 1: {
                        if (this.spriteSet == 5 && this.noMove != 0) {
                            break;
                        }
                        if (this.spriteSet == 17) {
                            break;
                        }
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(1);
                        this.tint = 5;
                        break;
                    }
                    case 2: {
                        if (this.spriteSet == 5 && this.noMove != 0) {
                            break;
                        }
                        if (this.spriteSet == 17) {
                            break;
                        }
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(4);
                        this.tint = 5;
                        break;
                    }
                    case 3: {
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        // Grounded type 3 stops the unit in place with tint 4. For non-party
                        // targets it spawns the attacker's events[3][0] effect on them; an Enemy
                        // attacker (kind 4) passes its unit as the source, and other attackers are
                        // cast to Unit.
                        if (this.posY == 0) {
                            if (this.kind != 0) {
                                if (attacker.kind == 4) {
                                    this.game.battle.spawnSkillEffect(attacker.unit, this, attacker.events[3][0]);
                                }
                                else {
                                    this.game.battle.spawnSkillEffect((Unit)attacker, this, attacker.events[3][0]);
                                }
                            }
                            this.setState((byte)3, (byte)0, (byte)0, 0);
                            this.tint = 4;
                            this.setMoveDirection((byte)0, (byte)0);
                            break;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(1);
                        this.tint = 5;
                        break;
                    }
                    case 4: {
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        // Type 4 always spawns the attacker's events[7][0]. On the ground the unit
                        // then stands in tint 8, which update() holds only while flag 0x40 is set.
                        if (this.posY == 0) {
                            if (attacker.kind == 4) {
                                this.game.battle.spawnSkillEffect(attacker.unit, this, attacker.events[7][0]);
                            }
                            else {
                                this.game.battle.spawnSkillEffect((Unit)attacker, this, attacker.events[7][0]);
                            }
                            this.setState((byte)3, (byte)0, (byte)0, 0);
                            this.tint = 8;
                            this.setMoveDirection((byte)0, (byte)0);
                            break;
                        }
                        if (attacker.kind == 4) {
                            this.game.battle.spawnSkillEffect(attacker.unit, this, attacker.events[7][0]);
                        }
                        else {
                            this.game.battle.spawnSkillEffect((Unit)attacker, this, attacker.events[7][0]);
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(1);
                        this.tint = 5;
                        break;
                    }
                    case 5: {
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(2);
                        this.tint = 5;
                        break;
                    }
                    case 6: {
                        if (this.spriteSet == 5 && this.noMove != 0) {
                            break;
                        }
                        if (this.spriteSet == 17) {
                            break;
                        }
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(5);
                        this.tint = 5;
                        break;
                    }
                    case 7: {
                        if (this.spriteSet == 5 && this.noMove != 0) {
                            break;
                        }
                        if (this.spriteSet == 17) {
                            break;
                        }
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(6);
                        this.tint = 5;
                        break;
                    }
                }
                // In bonusState 0, party units always turn hits aside, so they take no damage and
                // their flags stay as they are.
                if (this.game.party.bonusState == 0 && this.kind == 0) {
                    this.hitChance = 100;
                }
                else {
                    // Example: rage 180 + 40 gives 22, under the cap of 25, for a slotB 0 attack.
                    // A non-party unit 7 levels above the attacker adds 50 and reaches 72. Attacks
                    // with slotB 1 get no share from rage.
                    if (attacker.slotB == 0) {
                        this.hitChance = (byte)((this.rage[0] + this.rage[1]) / 10);
                        this.hitChance = ((this.hitChance > 25) ? 25 : this.hitChance);
                    }
                    else {
                        this.hitChance = 0;
                    }
                    if (this.kind != 0) {
                        final byte levelLead;
                        if ((levelLead = (byte)(this.level - enemyLevel)) > 10) {
                            this.hitChance += 100;
                        }
                        else if (levelLead > 5) {
                            this.hitChance += 50;
                        }
                    }
                }
                if (ResourceLoader.randomInt(100) < this.hitChance) {
                    // A turned-aside hit shows a popup with no text (type 2, sequence 1) in the
                    // first free slot, or nothing if all five are busy, and deals no damage.
                    this.counterAttack = 1;
                    for (int i = 0; i < this.popups.length; ++i) {
                        if (this.popups[i].life < 1) {
                            this.popups[i].text = null;
                            this.popups[i].sequence = 1;
                            this.popups[i].step = 0;
                            this.popups[i].frameCounter = 0;
                            this.popups[i].type = 2;
                            this.popups[i].reset((byte)6, (byte)0, (byte)(-3), this.posX, this.groundY - this.posY - this.headHeight);
                            break;
                        }
                    }
                }
                else {
                    // Damage is raw minus total defense, plus half again with integer division
                    // when critical, with a floor of 1. During battle.tutorialLock the number is
                    // still shown but hp does not change.
                    this.damage = (short)(rawDamage - (this.defense[0] + this.defense[1]));
                    if (critical) {
                        this.damage += (short)(this.damage * 50 / 100);
                    }
                    this.damage = ((this.damage < 1) ? 1 : this.damage);
                    if (!this.game.battle.tutorialLock) {
                        this.addHp(-this.damage);
                    }
                    this.showDamage(this.damage, critical);
                    if (this.isDead()) {
                        // A kind 0 unit with busyTimer 0 that dies ends inBattle. A kind 7 unit
                        // sets the chase flags only the first time, which is what deathShakeDone guards
                        // against.
                        if (this.kind == 0 && this.slot == 0) {
                            this.game.battle.charging = false;
                        }
                        else if (this.kind == 7 && !this.deathShakeDone) {
                            this.deathShakeDone = true;
                            this.game.flashing = true;
                            this.game.flashTick = 0;
                        }
                        // A killing blow clears all status flags and the attack and defense
                        // bonuses, and it always uses an airborne reaction. The unit falls, lands
                        // and gets up (tint 6), and only then does update() see isDead and enter
                        // dying state 4.
                        this.statusFlags = 0;
                        this.attack[1] = 0;
                        this.defense[1] = 0;
                        if (attacker.posX < this.posX) {
                            this.direction = -1;
                        }
                        else if (attacker.posX > this.posX) {
                            this.direction = 1;
                        }
                        switch (attackType) {
                            case 0: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(1);
                                this.tint = 5;
                                break;
                            }
                            case 1: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(1);
                                this.tint = 5;
                                break;
                            }
                            case 2: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(4);
                                this.tint = 5;
                                break;
                            }
                            case 3:
                            case 4: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(1);
                                this.tint = 5;
                                break;
                            }
                            case 5: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(2);
                                this.tint = 5;
                                break;
                            }
                            case 6: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(5);
                                this.tint = 5;
                                break;
                            }
                            case 7: {
                                this.setState((byte)3, (byte)0, (byte)0, 0);
                                this.animIndex = 5;
                                this.loadMotion(6);
                                this.tint = 5;
                                break;
                            }
                        }
                    }
                    // Flag 0x10 sends 20% of the final damage back to the attacker, with a floor
                    // of 1, so 37 returns 7. statusFlags was already cleared above if this hit
                    // killed the unit, so a dying unit reflects nothing.
                    if ((this.statusFlags & 0x10) != 0x0) {
                        this.damage = (short)(this.damage * 20 / 100);
                        this.damage = ((this.damage < 1) ? 1 : this.damage);
                        // Kinds 0, 6 and 7 are handled as Units, and kind 4 as an Enemy holding
                        // its unit; attackers of other kinds take nothing. The reflected amount
                        // ignores defense and tutorialLock, and a killed attacker gets the same
                        // launch reaction.
                        switch (attacker.kind) {
                            case 0:
                            case 6:
                            case 7: {
                                ((Unit)attacker).showPopup(new StringBuffer().append("Ch\u1ed1ng th\u01b0\u01a1ng t\u00edch").append(this.damage).toString(), 10);
                                ((Unit)attacker).addHp(-this.damage);
                                if (((Unit)attacker).isDead()) {
                                    ((Unit)attacker).statusFlags = 0;
                                    ((Unit)attacker).attack[1] = 0;
                                    ((Unit)attacker).defense[1] = 0;
                                    ((Unit)attacker).setState((byte)3, (byte)0, (byte)0, 0);
                                    ((Unit)attacker).animIndex = 5;
                                    ((Unit)attacker).loadMotion(1);
                                    ((Unit)attacker).tint = 5;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                ((Enemy)attacker).unit.showPopup(new StringBuffer().append("Ch\u1ed1ng th\u01b0\u01a1ng t\u00edch").append(this.damage).toString(), 10);
                                ((Enemy)attacker).unit.addHp(-this.damage);
                                if (((Enemy)attacker).unit.isDead()) {
                                    ((Enemy)attacker).unit.statusFlags = 0;
                                    ((Enemy)attacker).unit.attack[1] = 0;
                                    ((Enemy)attacker).unit.defense[1] = 0;
                                    ((Enemy)attacker).unit.setState((byte)3, (byte)0, (byte)0, 0);
                                    ((Enemy)attacker).unit.animIndex = 5;
                                    ((Enemy)attacker).unit.loadMotion(1);
                                    ((Enemy)attacker).unit.tint = 5;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Every call ends here, kind 5 hits and turned-aside hits included. It spawns an
            // effect on layer 0, 1 or 2 when flip names one, and always a layer 4 effect whose
            // second value is jittered by randomSigned(5).
            switch (hitLayer) {
                case 0: {
                    this.game.battle.spawnHitEffect(attacker, 0, hitArgs[0], hitArgs[1], hitArgs[2]);
                    break;
                }
                case 1: {
                    this.game.battle.spawnHitEffect(attacker, 1, hitArgs[0], hitArgs[1], hitArgs[2]);
                    break;
                }
                case 2: {
                    this.game.battle.spawnHitEffect(attacker, 2, hitArgs[0], hitArgs[1], hitArgs[2]);
                    break;
                }
            }
            this.game.battle.spawnHitEffect(attacker, 4, hitArgs[0], hitArgs[1] + ResourceLoader.randomSigned(5), hitArgs[2]);
        }

        /**
         * Loads knockback row index of battle.offsetTable with the same sign handling as
         * loadScriptStep. receiveAttack turns the unit toward the attacker first, so a negative X
         * in a row pushes the unit away from the attacker.
         */
        private void loadMotion(final int index) {
            this.motionX = this.game.battle.offsetTable[index][0];
            this.motionY = this.game.battle.offsetTable[index][1];
            this.motionZ = this.game.battle.offsetTable[index][2];
            this.motionDx = this.game.battle.offsetTable[index][3];
            this.motionDy = this.game.battle.offsetTable[index][4];
            this.motionDz = this.game.battle.offsetTable[index][5];
            if (this.motionX < 0) {
                this.motionDirX = -1;
                this.motionX = (short)(-this.motionX);
            }
            else if (this.motionX > 0) {
                this.motionDirX = 1;
            }
            else {
                this.motionDirX = 0;
            }
            this.motionDirX *= this.direction;
            if (this.motionDy < 0) {
                this.motionDirY = -1;
                this.motionDy = (short)(-this.motionDy);
            }
            else if (this.motionDy > 0) {
                this.motionDirY = 1;
            }
            else {
                this.motionDirY = 0;
            }
            this.setMotion(this.motionX, this.motionY, this.motionZ, this.motionDx, this.motionDy, this.motionDz);
            this.setMoveDirection(this.motionDirX, this.motionDirY);
        }

        /**
         * Builds the outgoing hit from the current step. slotB picks the base: 0 means attack, 1
         * means speed, and any other value keeps the previous attackPower. That base is scaled by
         * damagePercent and jittered by randomSigned(6); for example, attack 80 + 20 at 150% gives
         * 150 before jitter. It also rolls countC from slotA and sets critical from evadeChance.
         */
        public final void prepareAttack() {
            switch (this.slotB) {
                case 0: {
                    this.attackPower = (short)(this.attack[0] + this.attack[1]);
                    break;
                }
                case 1: {
                    this.attackPower = (short)(this.speed[0] + this.speed[1]);
                    break;
                }
            }
            this.attackPower = (short)(this.attackPower * this.damagePercent / 100);
            this.attackPower += ResourceLoader.randomSigned(6);
            this.countC = this.game.battle.rollDrop(this.slotA);
            if (ResourceLoader.randomInt(100) < this.evadeChance[0] + this.evadeChance[1]) {
                this.critical = true;
                return;
            }
            this.critical = false;
        }

        // 与 Mover 共用同一组属性数组
        public final void shareStats(final Mover mover) {
            // These are reference assignments, so afterwards the unit and the mover hold the very
            // same arrays. Any hp or bonus change made through either one is seen by both, and a
            // later setStats writes into the mover's arrays.
            this.maxHp = mover.maxHp;
            this.hp = mover.hp;
            this.maxMp = mover.maxMp;
            this.mp = mover.mp;
            this.baseAttack = mover.baseAttack; // 继承基础武力
            this.attack = mover.attack;         // 继承当前武力
            this.baseSpeed = mover.baseSpeed;   // 继承基础速度
            this.speed = mover.speed;           // 继承当前速度
            this.maxRage = mover.maxRage;       // 继承最大怒气
            this.rage = mover.rage;            // 继承当前怒气
            this.baseDefense = mover.baseDefense; // 继承基础防御
            this.defense = mover.defense;       // 继承当前防御
            this.baseEvade = mover.baseEvade;     // 继承基础闪避
            this.evadeChance = mover.evadeChance; // 继承当前闪避
        }

        // 用基础属性初始化各项数值
        public final void setStats(final short[] stats) {
            // 录入基础属性
            this.maxHp[0] = stats[0];
            // stats is read by position: 0 max hp, 1 max mp, 2 attack, 3 speed, 4 max rage, 5
            // defense, 6 evade, 7 level.
            this.maxMp[0] = stats[1];
            this.baseAttack[0] = stats[2];
            this.baseSpeed[0] = stats[3];
            this.maxRage[0] = stats[4];
            this.baseDefense[0] = stats[5];
            this.baseEvade[0] = stats[6];
            this.level = (byte)stats[7];           // 当前等级

            // 基础属性复制到第二格
            this.maxHp[1] = this.maxHp[0];
            this.maxMp[1] = this.maxMp[0];
            this.baseAttack[1] = this.baseAttack[0];
            this.baseSpeed[1] = this.baseSpeed[0];
            this.maxRage[1] = this.maxRage[0];
            this.baseDefense[1] = this.baseDefense[0];
            this.baseEvade[1] = this.baseEvade[0];

            // 当前值回满
            this.hp[0] = this.maxHp[0];
            // Every current value starts at its maximum, so hp and rage begin full.
            this.mp[0] = this.maxMp[0];
            this.attack[0] = this.baseAttack[0];
            this.speed[0] = this.baseSpeed[0];
            this.rage[0] = this.maxRage[0];
            this.defense[0] = this.baseDefense[0];
            this.evadeChance[0] = this.baseEvade[0];

            // 清空加成部分
            this.hp[1] = 0;
            // The bonus slots start at 0, and the sums in receiveAttack and prepareAttack rely on
            // that.
            this.mp[1] = 0;
            this.attack[1] = 0;
            this.speed[1] = 0;
            this.rage[1] = 0;
            this.defense[1] = 0;
            this.evadeChance[1] = 0;
        }

        // 登记一条记录；同一记录的次数耗尽时返回 false
        public final boolean registerRecord(byte[] req) {
            // An entry is keyed by bytes 0 and 1, bytes 2 and 3 are compared once the key matches,
            // and byte 4 is a remaining count. A new key stores req itself, so later decrements
            // change the caller's array. With count 2 the results are true (1), true (0), then
            // false with 0 kept. A matching key with different bytes 2 and 3 replaces the entry
            // without spending a use.
            byte[] matchedRecord = null;
            int i = 0;
            while (i < records.size()) {
                byte[] entry = (byte[]) records.elementAt(i);
                if (entry[0] == req[0] && entry[1] == req[1]) {
                    matchedRecord = entry;
                    break;
                }
                i++;
            }
            
            boolean result;
            if (matchedRecord == null) {
                records.addElement(req);
                req[4]--;
                if (req[4] < 0) {
                    req[4] = 0;
                    result = false;
                } else {
                    result = true;
                }
            } else if (matchedRecord[2] == req[2] && matchedRecord[3] == req[3]) {
                matchedRecord[4]--;
                if (matchedRecord[4] < 0) {
                    matchedRecord[4] = 0;
                    result = false;
                } else {
                    result = true;
                }
            } else {
                records.setElementAt(req, i);
                result = true;
            }
            return result;
        }

        /**
         * Shows text above the head in the first free slot, with the given life; if no slot is
         * free the text is dropped. If the slot just before it sits less than 22 below the new
         * popup's posY, it is moved to exactly 22 above. Only that one neighbour is checked.
         */
        public final void showPopup(final String text, final int life) {
            for (byte i = 0; i < this.popups.length; ++i) {
                if (this.popups[i].life < 1) {
                    this.popups[i].text = text;
                    this.popups[i].type = 0;
                    this.popups[i].reset((byte)life, (byte)0, (byte)(-1), this.posX, this.groundY - this.posY - this.headHeight);
                    if (i > 0 && this.popups[i].posY - this.popups[i - 1].posY < 22) {
                        this.popups[i - 1].posY = (short)(this.popups[i].posY - 22);
                    }
                    break;
                }
            }
        }

        // 在空闲的弹出槽里显示伤害数字
        private void showDamage(final int amount, final boolean boosted) {
            // Damage numbers use type 1, sequence 0 and the same first reset argument that
            // showPopup uses for life, here 6. boosted comes from the critical flag and is stored
            // in the popup's active field. If all five slots are busy, nothing is shown.
            for (int i = 0; i < this.popups.length; ++i) {
                if (this.popups[i].life < 1) {
                    this.popups[i].text = null;
                    this.popups[i].active = boosted;
                    this.popups[i].digitCount = 1;
                    // Only the last four digits are shown. For example, 12345 becomes 2345, giving
                    // digitFrames[3..0] = 2,3,4,5.
                    final int shown = amount % 10000;
                    this.popups[i].digitFrames[3] = (byte)(shown / 1000);
                    this.popups[i].digitFrames[2] = (byte)(shown % 1000 / 100);
                    this.popups[i].digitFrames[1] = (byte)(shown % 100 / 10);
                    this.popups[i].digitFrames[0] = (byte)(shown % 10);
                    // digitCount ends as one more than the highest non-zero digit index. For example,
                    // 105 gives digits 0,1,0,5 and digitCount 3. An amount of 0 keeps digitCount at 1, so a
                    // single "0" is still drawn.
                    for (byte digit = 0; digit < this.popups[i].digitFrames.length; ++digit) {
                        if (this.popups[i].digitFrames[digit] > 0) {
                            this.popups[i].digitCount = (byte)(digit + 1);
                        }
                    }
                    this.popups[i].sequence = 0;
                    this.popups[i].step = 0;
                    this.popups[i].frameCounter = 0;
                    this.popups[i].type = 1;
                    this.popups[i].reset((byte)6, (byte)0, (byte)(-3), this.posX, this.groundY - this.posY - this.headHeight);
                    return;
                }
            }
        }

        // 增减血量，并限制在 0 到上限之间
        public final void addHp(final int amount) {
            // The sum is taken as an int and then clamped to 0..maxHp[0]. hp 30 plus -45 gives 0,
            // and plus 200 with a max of 100 gives 100. Bonus slot hp[1] plays no part.
            final int value = amount + this.hp[0];
            final int clamped = (value < 0) ? 0 : value;
            this.hp[0] = (short)((clamped > this.maxHp[0]) ? this.maxHp[0] : clamped);
        }

        public final void addMp(final int amount) {
            // Same clamping as addHp, for mp[0] against maxMp[0].
            final int value = amount + this.mp[0];
            final int clamped = (value < 0) ? 0 : value;
            this.mp[0] = (short)((clamped > this.maxMp[0]) ? this.maxMp[0] : clamped);
        }

        /**
         * Fires the events of row trigger whose column 2 equals the current frame, but only on
         * that frame's first tick, so each one fires once per pass; -1 means no row. Column 0
         * picks a plain effect (0) or a skill effect (1). For a skill effect, column 12 picks the
         * target: 0 is the unit itself, 1 is this.unit, 2 is every visible unit on its own side,
         * and 3 every visible unit on the other side.
         */
        private void triggerEvents(final byte trigger) {
            if (trigger > -1) {
                for (int i = 0; i < this.events[trigger].length; ++i) {
                    if (this.tickCount == 0 && this.events[trigger][i][2] == this.frameNo) {
                        switch (this.events[trigger][i][0]) {
                            case 0: {
                                this.game.battle.spawnEffect(this, this.events[trigger][i]);
                                break;
                            }
                            case 1: {
                                // Sides are decided by kind alone: a kind 0 unit treats partyUnits
                                // as its own side, and every other kind treats enemyUnits and
                                // bossUnits as its own. Target 3 cast from the party skips kind 5
                                // units.
                                switch (this.events[trigger][i][12]) {
                                    case 0: {
                                        this.game.battle.spawnSkillEffect(this, this, this.events[trigger][i]);
                                        break;
                                    }
                                    case 1: {
                                        this.game.battle.spawnSkillEffect(this, this.unit, this.events[trigger][i]);
                                        break;
                                    }
                                    case 2: {
                                        if (this.kind == 0) {
                                            for (int j = 0; j < this.game.battle.partyUnits.length; ++j) {
                                                if (this.game.battle.partyUnits[j].visibleState == 1) {
                                                    this.game.battle.spawnSkillEffect(this, this.game.battle.partyUnits[j], this.events[trigger][i]);
                                                }
                                            }
                                            break;
                                        }
                                        for (int j = 0; j < this.game.battle.enemyUnits.length; ++j) {
                                            if (this.game.battle.enemyUnits[j].visibleState == 1) {
                                                this.game.battle.spawnSkillEffect(this, this.game.battle.enemyUnits[j], this.events[trigger][i]);
                                            }
                                        }
                                        for (int j = 0; j < this.game.battle.bossUnits.length; ++j) {
                                            if (this.game.battle.bossUnits[j].visibleState == 1) {
                                                this.game.battle.spawnSkillEffect(this, this.game.battle.bossUnits[j], this.events[trigger][i]);
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (this.kind == 0) {
                                            for (int j = 0; j < this.game.battle.enemyUnits.length; ++j) {
                                                if (this.game.battle.enemyUnits[j].visibleState == 1 && this.game.battle.enemyUnits[j].kind != 5) {
                                                    this.game.battle.spawnSkillEffect(this, this.game.battle.enemyUnits[j], this.events[trigger][i]);
                                                }
                                            }
                                            for (int j = 0; j < this.game.battle.bossUnits.length; ++j) {
                                                if (this.game.battle.bossUnits[j].visibleState == 1 && this.game.battle.bossUnits[j].kind != 5) {
                                                    this.game.battle.spawnSkillEffect(this, this.game.battle.bossUnits[j], this.events[trigger][i]);
                                                }
                                            }
                                            break;
                                        }
                                        for (int j = 0; j < this.game.battle.partyUnits.length; ++j) {
                                            if (this.game.battle.partyUnits[j].visibleState == 1) {
                                                this.game.battle.spawnSkillEffect(this, this.game.battle.partyUnits[j], this.events[trigger][i]);
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 往实体身上贴指定的异常标签
        public final void applyBuff(final byte flagIdx) {
            // A dead unit only loses all of its flags. Otherwise bit flagIdx is set and its timer
            // is refilled from battle.valueTable, so applying a flag again resets the duration
            // rather than adding to it.
            if (this.isDead()) {
                this.statusFlags = 0;
                return;
            }
            if (flagIdx == -1) {
                return;
            }
            switch (flagIdx) {
                case 0: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    break;
                }
                case 1: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    // Applying slow again while walking halves the current speed again. For
                    // example, 8 becomes 4, then 2. Full speed comes back only through setMotion.
                    if ((this.statusFlags & 0x2) != 0x0 && this.spriteSet == 1) {
                        this.speedX = (short)(this.speedX * 50 / 100);
                        this.speedY = (short)(this.speedY * 50 / 100);
                        break;
                    }
                    break;
                }
                case 2: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    break;
                }
                case 3: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    break;
                }
                case 4: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    break;
                }
                case 5: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    break;
                }
                case 6: {
                    this.statusFlags |= (short)(1 << flagIdx);
                    this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                    // Flag 6 also sets behavior to 7 and restarts behaviorTimer. tickEffects
                    // clears behavior when the flag runs out, and update() keeps a getting-up unit
                    // waiting in tint 8 while this bit (0x40) is set.
                    this.behavior = 7;
                    this.behaviorTimer = 0;
                    break;
                }
                case 7: {
                    // Index 7 works differently by kind. A non-party unit gets flag 0x80, a stop
                    // and behavior 7, but only on the ground (posY 0); in the air nothing changes.
                    // A party unit instead gets the slow flag 0x2 with flag 1's duration.
                    if (this.kind != 0) {
                        if (this.posY == 0) {
                            this.statusFlags |= (short)(1 << flagIdx);
                            this.flagTimers[flagIdx] = this.game.battle.valueTable[flagIdx];
                            this.setMoveDirection((byte)0, (byte)0);
                            this.behavior = 7;
                            this.behaviorTimer = 0;
                            break;
                        }
                        break;
                    }
                    else {
                        this.statusFlags |= 2;
                        this.flagTimers[1] = this.game.battle.valueTable[1];
                        if ((this.statusFlags & 0x2) != 0x0 && this.spriteSet == 1) {
                            this.speedX = (short)(this.speedX * 50 / 100);
                            this.speedY = (short)(this.speedY * 50 / 100);
                            break;
                        }
                        break;
                    }
                }
            }
        }

        // 每帧推进状态效果计时（中毒掉血、到时解除等）
        public final void tickEffects() {
            // Each active flag advances by one: its timer is decremented and its bit is toggled
            // off on reaching 0. Flag 0x1 also costs 1% of maxHp[0], at least 1, whenever its
            // timer is a multiple of 10 before the decrement. With maxHp 250 and a timer of 30,
            // that is 2 at 30, 20 and 10, six in all.
            if ((this.statusFlags & 0x1) != 0x0) {
                if (this.flagTimers[0] % 10 == 0) {
                    this.damage = (short)(this.maxHp[0] / 100);
                    this.damage = ((this.damage < 1) ? 1 : this.damage);
                    this.addHp(-this.damage);
                    this.showDamage(this.damage, false);
                    // A death from this damage uses the same airborne reaction as a killing blow,
                    // so the unit reaches dying later through update()'s get-up check.
                    if (this.isDead()) {
                        this.attack[1] = 0;
                        this.defense[1] = 0;
                        this.setState((byte)3, (byte)0, (byte)0, 0);
                        this.animIndex = 5;
                        this.loadMotion(1);
                        this.tint = 5;
                    }
                }
                --this.flagTimers[0];
                if (this.flagTimers[0] == 0) {
                    this.statusFlags ^= 1;
                }
            }
            if ((this.statusFlags & 0x2) != 0x0) {
                --this.flagTimers[1];
                if (this.flagTimers[1] == 0) {
                    this.statusFlags ^= 2;
                    // When slow ends during a walk, setMotion restores full walking speed, undoing
                    // every halving applied by setState or applyBuff.
                    if (this.spriteSet == 1) {
                        this.setMotion(this.walkSpeedX, 0, 0, 0, this.walkSpeedY, 0);
                    }
                }
            }
            if ((this.statusFlags & 0x4) != 0x0) {
                --this.flagTimers[2];
                if (this.flagTimers[2] == 0) {
                    this.statusFlags ^= 4;
                    // When flag 0x4 runs out, handleHeld is called for this unit, as setState(0)
                    // does for the lead party unit.
                    this.game.battle.handleHeld(this);
                }
            }
            if ((this.statusFlags & 0x8) != 0x0) {
                --this.flagTimers[3];
                if (this.flagTimers[3] == 0) {
                    // When flag 0x8 runs out, it also clears the attack and defense bonus slots.
                    this.attack[1] = 0;
                    this.defense[1] = 0;
                    this.statusFlags ^= 8;
                }
            }
            // In this class, flag 0x10 is read only by receiveAttack to reflect damage, and flag
            // 0x20 is not read at all; here both only count down.
            if ((this.statusFlags & 0x10) != 0x0) {
                --this.flagTimers[4];
                if (this.flagTimers[4] == 0) {
                    this.statusFlags ^= 16;
                }
            }
            if ((this.statusFlags & 0x20) != 0x0) {
                --this.flagTimers[5];
                if (this.flagTimers[5] == 0) {
                    this.statusFlags ^= 32;
                }
            }
            // While 0x40 or 0x80 is set, behaviorTimer is held at 0 each tick. behavior is
            // cleared when either one expires.
            if ((this.statusFlags & 0x40) != 0x0) {
                this.behaviorTimer = 0;
                --this.flagTimers[6];
                if (this.flagTimers[6] == 0) {
                    this.statusFlags ^= 0x40;
                    this.behavior = 0;
                }
            }
            if ((this.statusFlags & 0x80) != 0x0) {
                this.behaviorTimer = 0;
                --this.flagTimers[7];
                if (this.flagTimers[7] == 0) {
                    this.statusFlags ^= 128;
                    this.behavior = 0;
                }
            }
        }

        /**
         * A unit is dead when hp[0] is below 1; the bonus slot hp[1] is not counted.
         */
        public final boolean isDead() {
            return this.hp[0] < 1;
        }
    }
