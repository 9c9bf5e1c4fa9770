/*
 * Runs a short-lived effect sprite tied to an anchor unit. reload sets it up as kind 4 and shows
 * it, setFlags sets the behaviour masks and a countdown, and setAction starts either a plain
 * animation (spriteSet 0) or an action row through playFrame (spriteSet 5). Each updateFrame call
 * counts the cooldown down, follows the anchor as the bit-8 masks ask, advances or ends the action
 * when its animation finishes, moves the sprite, and hides it (visible state 0) when a flag
 * condition holds. playFrame loads one actionSteps row into the motion, layer and damage fields
 * and applies that row's effect to the anchor, and rollCritical turns those fields into
 * attackPower and the critical flag.
 */
package src;

import javax.microedition.lcdui.Image;

/**
 * Enemy runs a timed effect driven by actionSteps rows. flags bits: 1 disables it past the view
 * margin, 2 disables it at ground height, 4 disables it once an event is pending, 8 disables it
 * when the owner unit leaves state 5, 16 disables it outside the Z bounds, and 32 clamps X and Z to
 * the level bounds.
 */
public final class Enemy extends Sprite2 {
    /**
     * Set by setFlags and read only inside updateFrame's spriteSet 5 branch.
     */
    private byte flags;
    /**
     * Ticks left before a timed switch; a value of 0 turns the countdown off. Once it reaches 0 it
     * stays 0, so the cooldown % 10 tests for kind 22 then pass on every tick.
     */
    private byte cooldown;
    byte animFlags;
    byte moveFlags;
    byte effectFlags;
    /**
     * Row columns 2 to 7, which playFrame passes to setMotion; hitDx and hitOffsetX hold
     * magnitudes only, with their signs moved into facingX and facingY.
     */
    private short hitDx;
    private short hitDy;
    private short hitWidth;
    private short hitHeight;
    private short hitOffsetX;
    private short hitOffsetY;
    private byte facingX;
    private byte facingY;

    public Enemy(GameContext game) {
        super(game);
    }

	/**
	 * Initialises through init with kind 4 and marks the effect visible (state 1), which the
	 * active-only steps in updateFrame need.
	 */
	public final void reload(byte type, byte side, int slot, Image[] images, short[][] clips, short[][] attackBoxes, short[][] bodyBoxes, short[][][] frameParts, byte[][][] animFrames, byte[][][] actionSteps, byte[][][] events) {
	    this.init((byte) 4, side, slot, images, clips, attackBoxes, bodyBoxes, frameParts, animFrames, actionSteps, events);
	    this.setVisibleState(1);
	}

    /**
     * Until this is called, every mask and the cooldown are 0, so no follow, clamp or disable rule
     * applies.
     */
    public final void setFlags(byte flags, byte cooldown, byte animFlags, byte moveFlags, byte effectFlags) {
        this.flags = flags;
        this.cooldown = cooldown;
        this.animFlags = animFlags;
        this.moveFlags = moveFlags;
        this.effectFlags = effectFlags;
    }

    /**
     * Type 0 plays animation item as a plain sprite that hides when it finishes; type 5 starts
     * action item at row 0 through playFrame; other types only reset the counters. The reset after
     * the switch restarts the animation in every case.
     */
    public final void setAction(byte type, int item) {
        switch (type) {
            case 0:
                this.mouthIndex = 10;
                this.spriteSet = 0;
                this.animIndex = (byte) item;
                break;
            case 5:
                this.playFrame(item, 0);
        }

        this.frameNo = 0;
        this.tickCount = 0;
        this.finished = false;
    }

    public final void updateFrame() {
        // When the countdown ends, kind 22 jumps two rows ahead, kind 23 one row ahead, and any
        // other kind hides the effect; the tick then ends early. Example: cooldown 3 on kind 22 at
        // row 1 reaches 0 on the third call and plays row 3.
        if (this.cooldown > 0) {
            --this.cooldown;
            if (this.cooldown == 0) {
                switch (this.actionKind) {
	                case 22:
                        this.playFrame(this.actionId, this.actionStep + 2);
                        this.frameNo = 0;
                        this.tickCount = 0;
                        this.finished = false;
                        return;
	                case 23:
                        this.playFrame(this.actionId, this.actionStep + 1);
                        this.frameNo = 0;
                        this.tickCount = 0;
                        this.finished = false;
                        return;	
                    default:
                        this.setVisibleState(0);
	                    return;	
                }
            }
        }

        // Bit 8 of animFlags copies the anchor's direction and X while keeping this sprite's own
        // posY and groundY.
        if (0 != (animFlags & 8)) {
            this.setDirection(this.anchor.direction);
            this.setPosition(this.anchor.posX, this.posY, this.groundY);
        }

        // Bit 8 of moveFlags copies the anchor's height each tick.
        if (0 != (moveFlags & 8)) {
            this.setPosition(this.posX, this.anchor.posY, this.groundY);
            switch (this.actionKind) {
                case 20:
                    // Kind 20 sits above the unit, offset by anchor.headHeight.
                    this.posY += this.anchor.headHeight;
                default:
            }
        }

        // Bit 8 of effectFlags copies the anchor's groundY.
        if (0 != (effectFlags & 8)) {
            this.setPosition(this.posX, this.posY, this.anchor.groundY);
        }

        // spriteSet 0 is a plain animation that hides once it finishes; spriteSet 5 runs the
        // action-row logic.
        switch (this.spriteSet) {
            case 0:
                if (this.finished) {
                    this.setVisibleState(0);
                }
                break;
            case 5:
                // When the row's animation finishes, actionKind picks the next step: kind 0 loops
                // through every row of the action (3 rows give 0, 1, 2, 0...), kinds 1 and 9 go
                // one row forward, kind 23 one row back, and kinds -1, 10 to 14 and 16 hide the
                // effect. Other kinds keep the same row.
                if (this.finished) {
                    switch (this.actionKind) {
                        case -1:
                            this.setVisibleState(0);
                            break;
                        case 0:
                            if (this.actionStep < this.actionSteps[this.actionId].length - 1) {
                                ++this.actionStep;
                            } else {
                                this.actionStep = 0;
                            }
                            this.playFrame(this.actionId, this.actionStep);
                            break;
                        case 1:
                            // Stepping frames assumes actionSteps has a row at the new index,
                            // because playFrame reads it without a check.
                            this.playFrame(this.actionId, this.actionStep + 1);
                            break;
	                    case 9:
	                        this.playFrame(this.actionId, this.actionStep + 1);
	                        break;	
                        case 10:
                            this.setVisibleState(0);
                            break;
	                    case 23:
	                        this.playFrame(this.actionId, this.actionStep - 1);
	                        break;	
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                            this.setVisibleState(0);	
                    }
                }

                // posX moves by dirX * speedX before accelX is added, so a new acceleration first
                // shows on the next tick. With flags bit 32, a box at X 100 with width 400 turns
                // posX 520 into 500 and posX 80 into 100.
                if (this.dirX != 0) {
                    this.posX = (short) (this.posX + this.dirX * this.speedX);
                    this.speedX = (short) (this.speedX + this.accelX);
                    if (0 != (this.flags & 32)) {
                        this.posX = (short) (this.posX > this.game.mapScene.hitBoxes[0][0] + this.game.mapScene.hitBoxes[0][2] ? this.game.mapScene.hitBoxes[0][0] + this.game.mapScene.hitBoxes[0][2] : this.posX);
                        this.posX = this.posX < this.game.mapScene.hitBoxes[0][0] ? this.game.mapScene.hitBoxes[0][0] : this.posX;
                    }
                }
	
                // Same stepping for groundY, clamped with bit 32 between hitBoxes[0][1] and that
                // value plus hitBoxes[0][3].
                if (this.dirY != 0) {
                    this.groundY = (short) (this.groundY + this.dirY * this.speedY);
                    this.speedY = (short) (this.speedY + this.accelY);
                    if (0 != (this.flags & 32)) {
                        this.groundY = (short) (this.groundY > this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3] ? this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3] : this.groundY);
                        this.groundY = this.groundY < this.game.mapScene.hitBoxes[0][1] ? this.game.mapScene.hitBoxes[0][1] : this.groundY;
                    }
                }


                // posY moves by liftSpeed before liftAccel is added, as on the X axis.
                this.posY = (short) (this.posY + this.liftSpeed);
                // A negative accelX works as friction: speedX stops at 0 rather than going
                // negative.
                if (this.accelX < 0) {
                    this.speedX = this.speedX < 0 ? 0 : this.speedX;
                }

                this.liftSpeed = (short) (this.liftSpeed + this.liftAccel);
                // Only a falling sprite that drops below 0 snaps back to 0 and stops lifting,
                // which lets flags bit 2 hide it on the same tick.
                if (this.liftSpeed < 0 && this.posY < 0) {
                    this.posY = 0;
                    this.liftSpeed = 0;
                    this.liftAccel = 0;
                }

                // Disable once the effect leaves the visible area horizontally
                if (0 != (this.flags & 1)) {
                    // The sign of dirX * speedX picks which edge is tested, so only the edge the
                    // effect is heading toward counts, with a margin of 50 units past the camera's
                    // active range.
                    if (this.dirX * this.speedX > 0 && this.posX > this.game.camera.activeX + this.game.camera.activeWidth + 50) {
                        this.setVisibleState(0);
                    } else if (this.dirX * this.speedX < 0 && this.posX < this.game.camera.activeX - 50) {
                        this.setVisibleState(0);
                    }
                }

                if (0 != (this.flags & 2) && this.posY == 0) {
                    this.setVisibleState(0);
                }
	
                // Same edge test for groundY against the Z range of hitBoxes[0]. With bit 32 also
                // set, the clamp keeps groundY inside the range, so this test cannot fire.
                if (0 != (this.flags & 16)) {
                    if (this.dirY * this.speedY > 0 && this.groundY > this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3]) {
                        this.setVisibleState(0);
                    } else if (this.dirY * this.speedY < 0 && this.groundY < this.game.mapScene.hitBoxes[0][1]) {
                        this.setVisibleState(0);
                    }
                }
	
                // A setVisibleState(0) from an earlier rule on this tick skips hit checks, events
                // and the kind rules below.
                if (this.visibleState == 1) {
                    if (this.spriteSet == 5) {
                        this.game.battle.checkHits(this);
	                    // Column 0 of the current row indexes events, and -1 means there are
	                    // no events. Only event type 0 whose column 2 matches frameNo fires, and
	                    // only while tickCount is 0.
	                    byte eventSet = this.actionSteps[this.actionId][this.actionStep][0];
                        if (eventSet > -1) {
                            for (byte j = 0; j < super.events[eventSet].length; ++j) {
                                if (this.tickCount == 0 && super.events[eventSet][j][2] == this.frameNo) {
                                    switch (super.events[eventSet][j][0]) {
                                        case 0:
                                            this.game.battle.spawnEffect(this, super.events[eventSet][j]);
	                                }
                                }
                            }
                        }
	
	                    // playFrame resets blend to -1, so this fires only after an event
	                    // set it during this frame.
	                    if (this.blend != -1 && 0 != (this.flags & 4)) {
	                        this.setVisibleState(0);	
                        }	
                    }

                    if (0 != (this.flags & 8) && this.unit.spriteSet != 5) {
                        this.setVisibleState(0);
                    }

                    // Kinds 9 and 17 to 20 live only while the anchor keeps the matching status
                    // bit (2, 64, 16, 128, 32); once that bit is cleared the effect hides.
                    switch (this.actionKind) {
                        case 9:
                            if (0 == (this.anchor.statusFlags & 2)) {
                                this.setVisibleState(0);
                            }
                            break;
                        case 17:
                            if (0 == (this.anchor.statusFlags & 64)) {
                                this.setVisibleState(0);
                            }
                            break;
	                    case 18:
	                        if (0 == (this.anchor.statusFlags & 16)) {
	                            this.setVisibleState(0);
	                        }
	                        break;
	                    case 19:
	                        if (0 == (this.anchor.statusFlags & 128)) {
	                            this.setVisibleState(0);
	                        }
	                        break;
	                    case 20:
	                        if (0 == (this.anchor.statusFlags & 32)) {
	                            this.setVisibleState(0);
	                        }
	                        break;
	                    // Kind 22 wanders until isNearParty reports a party unit near its layer,
	                    // then moves to the next row and restarts it. While wandering it draws new
	                    // dirX and dirY from randomInt(3) - 1 whenever cooldown is a multiple of
	                    // 10, and direction copies dirX.
	                    case 22:
	                        if (this.game.battle.isNearParty(this, this.layer)) {
	                            this.playFrame(this.actionId, this.actionStep + 1);
	                            this.frameNo = 0;
	                            this.tickCount = 0;
	                            this.finished = false;	
	                        } else {
	                            if (this.cooldown % 10 == 0) {
		                            this.dirX = (byte) (ResourceLoader.randomInt(3) - 1);
		                            this.dirY = (byte) (ResourceLoader.randomInt(3) - 1);
		                            this.direction = this.dirX;
	                            }	
	                        }
	                        break;	
	                    // Kind 24 bounces by reversing dirX or dirY when the position equals a
	                    // bound exactly. The equality test relies on the bit 32 clamp to pin the
	                    // position onto that bound.
	                    case 24:
	                        if (this.dirX == 1 && this.posX == this.game.mapScene.hitBoxes[0][0] + this.game.mapScene.hitBoxes[0][2]) {
	                            this.dirX = -1;
	                        } else if (this.dirX == -1 && this.posX == this.game.mapScene.hitBoxes[0][0]) {
	                            this.dirX = 1;
	                        }
	
	                        if (this.dirY == -1 && this.groundY == this.game.mapScene.hitBoxes[0][1]) {
	                            this.dirY = 1;
	                        } else if (this.dirY == 1 && this.groundY == this.game.mapScene.hitBoxes[0][1] + this.game.mapScene.hitBoxes[0][3]) {
	                            this.dirY = -1;	
	                        }	
                    }
                }
        }

        // finished is cleared at the end of every tick, so a finish is acted on only on the tick
        // it is seen.
        this.finished = false;
    }

	/**
	 * Row layout: 1 animIndex, 2–7 box values, 8 layer, 9 actionKind, 10–12 extra arguments, 13
	 * damage percent in tens (damagePercent), 14 slotA, 15 slotB.
	 */
	private void playFrame(int action, int frame) {
        // mouthIndex 12 with spriteSet 5 marks the action-row mode handled by updateFrame's case
        // 5.
        this.mouthIndex = 12;
        this.spriteSet = 5;
        this.actionId = (byte) action;
        this.actionStep = (byte) frame;
        this.animIndex = this.actionSteps[this.actionId][this.actionStep][1];
        this.hitDx = this.actionSteps[this.actionId][this.actionStep][2];
        this.hitDy = this.actionSteps[this.actionId][this.actionStep][3];
        this.hitWidth = this.actionSteps[this.actionId][this.actionStep][4];
        this.hitHeight = this.actionSteps[this.actionId][this.actionStep][5];
        this.hitOffsetX = this.actionSteps[this.actionId][this.actionStep][6];
        this.hitOffsetY = this.actionSteps[this.actionId][this.actionStep][7];
        // The sign of the table value gives the direction, the magnitude is kept separately
        if (this.hitDx < 0) {
            this.facingX = -1;
            this.hitDx = (short) (-this.hitDx);
        } else if (this.hitDx > 0) {
            this.facingX = 1;
        } else {
            this.facingX = 0;
        }

        // The X sign is mirrored by direction: a row value of -5 with direction -1 gives hitDx 5
        // and facingX 1.
        this.facingX = (byte) (this.facingX * this.direction);
        // The Y facing comes from the sign of column 6, not of hitDy, and direction does not
        // mirror it.
        if (this.hitOffsetX < 0) {
            this.facingY = -1;
            this.hitOffsetX = (short) (-this.hitOffsetX);
        } else if (this.hitOffsetX > 0) {
            this.facingY = 1;
        } else {
            this.facingY = 0;
        }

        this.setMotion(this.hitDx, this.hitDy, this.hitWidth, this.hitHeight, this.hitOffsetX, this.hitOffsetY);
        this.setMoveDirection(this.facingX, this.facingY);
        this.layer = this.actionSteps[this.actionId][this.actionStep][8];
        this.actionKind = this.actionSteps[this.actionId][this.actionStep][9];
        this.mirror = this.actionSteps[this.actionId][this.actionStep][10];
        this.flip = this.actionSteps[this.actionId][this.actionStep][11];
        this.index = this.actionSteps[this.actionId][this.actionStep][12];
        // A column value of 15 gives damagePercent 150, which rollCritical later applies as a
        // percentage.
        this.damagePercent = (short) (this.actionSteps[this.actionId][this.actionStep][13] * 10);
        this.slotA = this.actionSteps[this.actionId][this.actionStep][14];
        this.slotB = this.actionSteps[this.actionId][this.actionStep][15];
        this.blend = -1;
        // The row's kind acts on the anchor once, when the row starts. Kinds 13 and 18 skip the
        // isDead check, and kinds 9 to 12, 14, 16, 17 and 20 apply only to a living anchor.
        switch (this.actionKind) {
            case 9:
                if (!this.anchor.isDead()) {
                    this.anchor.applyBuff((byte) 1);
                }
                break;
            case 10:
                if (!this.anchor.isDead()) {
                    // Kind 10 heals 2% of max HP with a floor of 1: max 240 gives 480 / 100 = 4,
                    // and max 30 gives 0, raised to 1.
                    short hpGain = (short) ((this.anchor.maxHp[0] << 1) / 100);
                    hpGain = hpGain < 1 ? 1 : hpGain;
                    this.anchor.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
                    this.anchor.addHp(hpGain);    
                }
                break;
            case 11:
                if (!this.anchor.isDead()) {
                    // Masking with 0x7ff8 clears status bits 0 to 2 and any bit above 14 before
                    // the 20% heal; max 240 gives 48.
                    this.anchor.statusFlags &= 0x7ff8;
                    short hpGain = (short) (this.anchor.maxHp[0] * 20 / 100);
                    hpGain = hpGain < 1 ? 1 : hpGain;
                    this.anchor.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
                    this.anchor.addHp(hpGain);    
                }
                break;
	        case 12:
	            if (!this.anchor.isDead()) {
	                // Kind 12 heals half of max HP with a floor of 1: max 7 gives 3.
	                short hpGain = (short) (this.anchor.maxHp[0] * 50 / 100);
		            hpGain = hpGain < 1 ? 1 : hpGain;
		            this.anchor.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
		            this.anchor.addHp(hpGain);    
	            }
	            break;	
	        // Revival skips the isDead check. It restores 30% HP and MP with no minimum of 1, sets
	        // invulnerableTimer to 10, and makes the unit active when it has kind 0 and slot
	        // 0.
	        case 13:
	            this.anchor.showPopup("S\u1ef1 Ph\u1ee5c Sinh", 10);
	            this.anchor.setVisibleState(1);
	            this.anchor.setState((byte) 0, (byte) 0, (byte) 0, 0);
	            short hpGain = (short) (this.anchor.maxHp[0] * 30 / 100);
	            this.anchor.addHp(hpGain);
	            short mpGain = (short) (this.anchor.maxMp[0] * 30 / 100);
	            this.anchor.addMp(mpGain);
	            this.anchor.invulnerableTimer = 10;
	            this.game.battle.showRevive(this.anchor.side);
	            if (this.anchor.kind == 0 && this.anchor.slot == 0) {
		            this.game.battle.mainUnit = this.anchor;
	            }
	            break;	
                // Kinds 15, 19 and any kind not listed have no effect when the row starts.
                default:
	            switch (this.actionKind) {
	                case 14:
	                    if (!this.anchor.isDead()) {
	                        this.anchor.showPopup("L t\u1ea5n c\u00f4ng", 10);
	                        this.anchor.applyBuff((byte) 3);
		                    // Bonus slot [1] of attack, speed and defense becomes 10% of base slot
		                    // [0]: base 85 gives 8, which rollCritical adds to the base.
		                    this.anchor.attack[1] = (short) (this.anchor.attack[0] * 10 / 100);
		                    this.anchor.speed[1] = (short) (this.anchor.speed[0] * 10 / 100);
		                    this.anchor.defense[1] = (short) (this.anchor.defense[0] * 10 / 100);	
	                    }
	                    break;
			        case 15:
			            break;
			        case 16:
				        if (!this.anchor.isDead()) {
					        short mp = (short) (this.anchor.maxMp[0] * 15 / 100);
					        mp = mp < 1 ? 1 : mp;
					        this.anchor.showPopup("Mana +" + mp, 10);
					        this.anchor.addMp(mp);			
				        }
			            break;
			        case 17:
				        if (!this.anchor.isDead()) {
					        this.anchor.applyBuff((byte) 6);
				        }
				        break;
			        case 18:
			            // Kind 18 applies its buff even to a dead anchor.
			            this.anchor.applyBuff((byte) 4);
			            break;
			        case 19:
				        break;
			        case 20:
				        if (!this.anchor.isDead()) {
					        this.anchor.applyBuff((byte) 5);
					        // Kind 20 also rebinds the anchor's unit to partyUnits[1].
					        this.anchor.unit = this.game.battle.partyUnits[1];
				        }
				        break;
			        case 22:
				        // Picks the first wander direction as soon as the row starts, with the
				        // same cooldown gate that updateFrame uses.
				        if (this.cooldown % 10 == 0) {
					        this.dirX = (byte) (ResourceLoader.randomInt(3) - 1);
					        this.dirY = (byte) (ResourceLoader.randomInt(3) - 1);
					        this.direction = this.dirX;
				        }

				        break;	
                    }
                }
        }
        
	/**
	 * Base is attack for slotB 0 or speed for slotB 1, base slot plus bonus slot, scaled by
	 * damagePercent, then ResourceLoader.randomSigned(6) is added. Example: attack 80 + 8 at 150%
	 * gives 132 before that. The product is computed as int, so only the cast to short can wrap.
	 * countC comes from rollDrop(slotA).
	 */
	public final void rollCritical() {
        // A slotB other than 0 or 1 keeps the previous damage as the base.
        switch (this.slotB) {
            case 0:
                this.attackPower = this.unit.attack[0];
                this.attackPower = (short) (this.attackPower + this.unit.attack[1]);
                break;
            case 1:
                this.attackPower = this.unit.speed[0];
                this.attackPower = (short) (this.attackPower + this.unit.speed[1]);
        }

        this.attackPower = (short) (this.attackPower * this.damagePercent / 100);
        this.attackPower += ResourceLoader.randomSigned(6);
        this.countC = this.game.battle.rollDrop(this.slotA);
        // critical is set when the roll falls under the owner's combined evade chance.
        if (ResourceLoader.randomInt(100) < this.unit.evadeChance[0] + this.unit.evadeChance[1]) {
            this.critical = true;
        } else {
            this.critical = false;
        }
    }
}
