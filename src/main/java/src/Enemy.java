package src;

import javax.microedition.lcdui.Image;

/**
 * Enemy runs a timed effect driven by animTable rows. flags bits: 1 disables it past the view
 * margin, 2 disables it at ground height, 4 disables it once an event is pending, 8 disables it
 * when the target leaves state 5, 16 disables it outside the Z bounds, and 32 clamps X and Z to
 * the level bounds.
 */
public final class Enemy extends Sprite2 {
    private byte flags;
    private byte cooldown;
    byte animFlags;
    byte moveFlags;
    byte effectFlags;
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
	 * This always sets up with type 4 and re-enables the effect.
	 */
	public final void reload(byte type, byte direction, int sprIdx, Image[] animSprites, short[][] imageInfo, short[][] animData, short[][] frameData, short[][][] imageData, byte[][][] animAttrs, byte[][][] frameTypes, byte[][][] eventData) {
	    this.setup((byte) 4, direction, sprIdx, animSprites, imageInfo, animData, frameData, imageData, animAttrs, frameTypes, eventData);
	    this.setEnabled(1);
	}

    /**
     * Bit 8 of animFlags, moveFlags and effectFlags makes the effect follow the unit's X and
     * facing, Y, and Z respectively. A cooldown of 0 means no countdown.
     */
    public final void setFlags(byte flags, byte cooldown, byte animFlags, byte moveFlags, byte effectFlags) {
        this.flags = flags;
        this.cooldown = cooldown;
        this.animFlags = animFlags;
        this.moveFlags = moveFlags;
        this.effectFlags = effectFlags;
    }

    /**
     * Type 0 is a plain timed state that disables itself when finished. Type 5 plays animation
     * item from frame 0. Any type resets the trigger fields.
     */
    public final void setAction(byte type, int item) {
        switch (type) {
            case 0:
                this.actionId = 10;
                this.state = 0;
                this.duration = (byte) item;
                break;
            case 5:
                this.playFrame(item, 0);
        }

        this.triggerId = 0;
        this.lockTimer = 0;
        this.finished = false;
    }

    public final void updateFrame() {
        // When the countdown expires, kinds 22 and 23 jump 2 and 1 frames ahead and skip the rest
        // of this update. Any other kind disables the effect.
        if (this.cooldown > 0) {
            --this.cooldown;
            if (this.cooldown == 0) {
                switch (actionKind) {
	                case 22:
                        this.playFrame(this.animId, this.frameNo + 2);
                        this.triggerId = 0;
                        this.lockTimer = 0;
                        this.finished = false;
                        return;
	                case 23:
                        this.playFrame(this.animId, this.frameNo + 1);
                        this.triggerId = 0;
                        this.lockTimer = 0;
                        this.finished = false;
                        return;	
                    default:
                        this.setEnabled(0);
	                    return;	
                }
            }
        }

        if (0 != (animFlags & 8)) {
            this.setDirection(this.unit.facing);
            this.setPosition(this.unit.posX, this.posY, this.posZ);
        }

        if (0 != (moveFlags & 8)) {
            this.setPosition(this.posX, this.unit.posY, this.posZ);
            switch (actionKind) {
                case 20:
                    // Kind 20 sits above the unit, offset by unit.baseX.
                    this.posY += this.unit.baseX;
                default:
            }
        }

        if (0 != (effectFlags & 8)) {
            this.setPosition(this.posX, this.posY, this.unit.posZ);
        }

        switch (this.state) {
            case 0:
                if (this.finished) {
                    this.setEnabled(0);
                }
                break;
            case 5:
                if (this.finished) {
                    switch (this.actionKind) {
                        case -1:
                            this.setEnabled(0);
                            break;
                        case 0:
                            // Kind 0 loops: with 4 frames it plays 0, 1, 2, 3, then 0 again.
                            if (this.frameNo < this.animTable[this.animId].length - 1) {
                                ++this.frameNo;
                            } else {
                                this.frameNo = 0;
                            }
                            this.playFrame(this.animId, this.frameNo);
                            break;
                        case 1:
                            // Stepping frames assumes animTable has a row at the new index,
                            // because playFrame reads it without a check.
                            this.playFrame(this.animId, this.frameNo + 1);
                            break;
	                    case 9:
	                        this.playFrame(this.animId, this.frameNo + 1);
	                        break;	
                        case 10:
                            this.setEnabled(0);
                            break;
	                    case 23:
	                        this.playFrame(this.animId, this.frameNo - 1);
	                        break;	
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                            this.setEnabled(0);	
                    }
                }

                if (this.dirX != 0) {
                    // Position moves by the current speed and the acceleration applies from the
                    // next tick. With speedX 4 and accelX -1 the steps are 4, 3, 2, 1, 0.
                    this.posX = (short) (this.posX + this.dirX * this.speedX);
                    this.speedX = (short) (this.speedX + (short) this.accelX);
                    if (0 != (this.flags & 32)) {
                        // bounds[0] is used as x, z, width and depth, and X is kept within x and x
                        // + width.
                        this.posX = (short) (this.posX > this.game.level.bounds[0][0] + this.game.level.bounds[0][2] ? this.game.level.bounds[0][0] + this.game.level.bounds[0][2] : this.posX);
                        this.posX = (short) (this.posX < this.game.level.bounds[0][0] ? this.game.level.bounds[0][0] : this.posX);
                    }
                }
	
                if (this.dirZ != 0) {
                    this.posZ = (short) (this.posZ + this.dirZ * this.speedZ);
                    this.speedZ = (short) (this.speedZ + (short) this.accelZ);
                    if (0 != (this.flags & 32)) {
                        this.posZ = (short) (this.posZ > this.game.level.bounds[0][1] + this.game.level.bounds[0][3] ? this.game.level.bounds[0][1] + this.game.level.bounds[0][3] : this.posZ);
                        this.posZ = (short) (this.posZ < this.game.level.bounds[0][1] ? this.game.level.bounds[0][1] : this.posZ);
                    }
                }


                this.posY = (short) (this.posY + this.speedY);
                // When braking, speed is floored at 0 so deceleration never reverses the direction
                // of travel.
                if (this.accelX < 0) {
                    this.speedX = (short) (this.speedX < 0 ? 0 : this.speedX);
                }

                this.speedY = (short) (this.speedY + this.accelY);
                // The landing snap applies only while falling below 0, and it stops all vertical
                // motion.
                if (this.speedY < 0 && this.posY < 0) {
                    this.posY = 0;
                    this.speedY = 0;
                    this.accelY = 0;
                }

                // Disable once the effect leaves the visible area horizontally
                if (0 != (this.flags & 1)) {
                    // The 50-pixel margin is checked only on the side the effect is moving toward.
                    if (this.speedX > 0 && this.posX > this.game.view.x + this.game.view.width + 50) {
                        this.setEnabled(0);
                    } else if (this.speedX < 0 && this.posX < this.game.view.x - 50) {
                        this.setEnabled(0);
                    }
                }

                // This runs after the landing snap, so landing on this tick counts.
                if (0 != (this.flags & 2) && this.posY == 0) {
                    this.setEnabled(0);
                }
	
                if (0 != (this.flags & 16)) {
                    if (this.speedZ > 0 && this.posZ > this.game.level.bounds[0][1] + this.game.level.bounds[0][3]) {
                        this.setEnabled(0);
                    } else if (this.speedZ < 0 && this.posZ < this.game.level.bounds[0][1]) {
                        this.setEnabled(0);
                    }
                }
	
                if (this.looping == 1) {
                    if (this.state == 5) {
                        this.game.heroes.processEffect(this);
	                    // Column 0 of the current row indexes eventTable, and -1 means there are
	                    // no events. Only event type 0 whose column 2 matches triggerId fires, and
	                    // only while lockTimer is 0.
	                    byte i = this.animTable[this.animId][this.frameNo][0];
                        if (i > -1) {
                            for (byte j = 0; j < this.eventTable[i].length; ++j) {
                                if (this.lockTimer == 0 && this.eventTable[i][j][2] == this.triggerId) {
                                    switch (this.eventTable[i][j][0]) {
                                        case 0:
                                            this.game.heroes.handleEffectEvent(this, this.eventTable[i][j]);
	                                }
                                }
                            }
                        }
	
	                    // playFrame resets pendingEvent to -1, so this fires only after an event
	                    // set it during this frame.
	                    if (this.pendingEvent != -1 && 0 != (this.flags & 4)) {
	                        this.setEnabled(0);	
                        }	
                    }

                    if (0 != (this.flags & 8) && this.target.state != 5) {
                        this.setEnabled(0);
                    }

                    // Status-linked kinds end as soon as the unit loses the matching bit: 9 → 2,
                    // 17 → 64, 18 → 16, 19 → 128, 20 → 32.
                    switch (this.actionKind) {
                        case 9:
                            if (0 == (this.unit.statusFlags & 2)) {
                                this.setEnabled(0);
                            }
                            break;
                        case 17:
                            if (0 == (this.unit.statusFlags & 64)) {
                                this.setEnabled(0);
                            }
                            break;
	                    case 18:
	                        if (0 == (this.unit.statusFlags & 16)) {
	                            this.setEnabled(0);
	                        }
	                        break;
	                    case 19:
	                        if (0 == (this.unit.statusFlags & 128)) {
	                            this.setEnabled(0);
	                        }
	                        break;
	                    case 20:
	                        if (0 == (this.unit.statusFlags & 32)) {
	                            this.setEnabled(0);
	                        }
	                        break;
	                    case 22:
	                        // Kind 22 advances once checkEffectTarget succeeds. Until then it
	                        // wanders, re-rolling each axis to -1, 0 or 1 whenever cooldown is a
	                        // multiple of 10, which includes 0.
	                        if (this.game.heroes.checkEffectTarget(this, this.arg8)) {
	                            this.playFrame(this.animId, this.frameNo + 1);
	                            this.triggerId = 0;
	                            this.lockTimer = 0;
	                            this.finished = false;	
	                        } else {
	                            if (this.cooldown % 10 == 0) {
		                            this.dirX = (byte) (ResourceLoader.randomInt(3) - 1);
		                            this.dirZ = (byte) (ResourceLoader.randomInt(3) - 1);
		                            this.facing = this.dirX;
	                            }	
	                        }
	                        break;	
	                    case 24:
	                        // The bounce tests exact equality with the edge, so it relies on the
	                        // flag-32 clamp to land exactly on the bound.
	                        if (this.dirX == 1 && this.posX == this.game.level.bounds[0][0] + this.game.level.bounds[0][2]) {
	                            this.dirX = -1;
	                        } else if (this.dirX == -1 && this.posX == this.game.level.bounds[0][0]) {
	                            this.dirX = 1;
	                        }
	
	                        if (this.dirZ == -1 && this.posZ == this.game.level.bounds[0][1]) {
	                            this.dirZ = 1;
	                        } else if (this.dirZ == 1 && this.posZ == this.game.level.bounds[0][1] + this.game.level.bounds[0][3]) {
	                            this.dirZ = -1;	
	                        }	
                    }
                }
        }

        // finished is cleared every update, so a finished signal is acted on in one update only.
        this.finished = false;
    }

	/**
	 * Row layout: 1 duration, 2–7 box values, 8 arg8, 9 actionKind, 10–12 extra arguments, 13
	 * damage percent in tens, 14 spawnId, 15 statType.
	 */
	private void playFrame(int action, int frame) {
        this.actionId = 12;
        this.state = 5;
        this.animId = (byte) action;
        this.frameNo = (byte) frame;
        this.duration = this.animTable[this.animId][this.frameNo][1];
        this.hitDx = (short) this.animTable[this.animId][this.frameNo][2];
        this.hitDy = (short) this.animTable[this.animId][this.frameNo][3];
        this.hitWidth = (short) this.animTable[this.animId][this.frameNo][4];
        this.hitHeight = (short) this.animTable[this.animId][this.frameNo][5];
        this.hitOffsetX = (short) this.animTable[this.animId][this.frameNo][6];
        this.hitOffsetY = (short) this.animTable[this.animId][this.frameNo][7];
        // The sign of the table value gives the direction, the magnitude is kept separately
        if (this.hitDx < 0) {
            this.facingX = -1;
            this.hitDx = (short) (-this.hitDx);
        } else if (this.hitDx > 0) {
            this.facingX = 1;
        } else {
            this.facingX = 0;
        }

        this.facingX = (byte) (this.facingX * this.facing);
        if (this.hitOffsetX < 0) {
            this.facingY = -1;
            this.hitOffsetX = (short) (-this.hitOffsetX);
        } else if (this.hitOffsetX > 0) {
            this.facingY = 1;
        } else {
            this.facingY = 0;
        }

        this.setBounds(this.hitDx, this.hitDy, this.hitWidth, this.hitHeight, this.hitOffsetX, this.hitOffsetY);
        this.setDirs(this.facingX, this.facingY);
        this.arg8 = this.animTable[this.animId][this.frameNo][8];
        this.actionKind = this.animTable[this.animId][this.frameNo][9];
        this.arg10 = this.animTable[this.animId][this.frameNo][10];
        this.arg11 = this.animTable[this.animId][this.frameNo][11];
        this.arg12 = this.animTable[this.animId][this.frameNo][12];
        // The table holds tenths of 100%: 15 becomes 150.
        this.damagePercent = (short) (this.animTable[this.animId][this.frameNo][13] * 10);
        this.spawnId = this.animTable[this.animId][this.frameNo][14];
        this.statType = this.animTable[this.animId][this.frameNo][15];
        this.pendingEvent = -1;
        // These entry actions run once each time a frame is loaded, not on every tick.
        switch (this.actionKind) {
            case 9:
                if (!this.unit.isDead()) {
                    this.unit.applyBuff((byte) 1);
                }
                break;
            case 10:
                if (!this.unit.isDead()) {
                    // Kind 10 heals 2% of max HP, at least 1. With maxHp 30 that gives 60 / 100 =
                    // 0, raised to 1; with maxHp 500 it gives 10.
                    short hpGain = (short) ((this.unit.maxHp[0] << 1) / 100);
                    hpGain = (short) (hpGain < 1 ? 1 : hpGain);
                    this.unit.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
                    this.unit.addHp(hpGain);    
                }
                break;
            case 11:
                if (!this.unit.isDead()) {
                    // The mask clears the low three status bits before the 20% heal.
                    this.unit.statusFlags &= 0x7ff8;
                    short hpGain = (short) (this.unit.maxHp[0] * 20 / 100);
                    hpGain = (short) (hpGain < 1 ? 1 : hpGain);
                    this.unit.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
                    this.unit.addHp(hpGain);    
                }
                break;
	        case 12:
	            if (!this.unit.isDead()) {
	                short hpGain = (short) (this.unit.maxHp[0] * 50 / 100);
		            hpGain = (short) (hpGain < 1 ? 1 : hpGain);
		            this.unit.showPopup("Cu\u1ed9c s\u1ed1ng +" + hpGain, 10);
		            this.unit.addHp(hpGain);    
	            }
	            break;	
	        // Revival skips the isDead check. It restores 30% HP and MP with no minimum of 1, sets
	        // cooldown to 10, and makes the unit active when it has controlType 0 and partyIndex
	        // 0.
	        case 13:
	            this.unit.showPopup("S\u1ef1 Ph\u1ee5c Sinh", 10);
	            this.unit.setEnabled(1);
	            this.unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
	            short hpGain = (short) (this.unit.maxHp[0] * 30 / 100);
	            this.unit.addHp(hpGain);
	            short mpGain = (short) (this.unit.maxMp[0] * 30 / 100);
	            this.unit.addMp(mpGain);
	            this.unit.cooldown = 10;
	            this.game.heroes.markRevived(this.unit.slotIndex);
	            if (this.unit.controlType == 0 && this.unit.partyIndex == 0) {
		            this.game.heroes.activeUnit = this.unit;
	            }
	            break;	
                default:
	            switch (this.actionKind) {
	                case 14:
	                    if (!this.unit.isDead()) {
	                        this.unit.showPopup("L t\u1ea5n c\u00f4ng", 10);
	                        this.unit.applyBuff((byte) 3);
		                    // The bonus slots [1] are overwritten with 10% of the base values in
		                    // [0], not added to, so repeating this does not stack.
		                    this.unit.attack[1] = (short) (this.unit.attack[0] * 10 / 100);
		                    this.unit.speed[1] = (short) (this.unit.speed[0] * 10 / 100);
		                    this.unit.defense[1] = (short) (this.unit.defense[0] * 10 / 100);	
	                    }
	                    break;
			        case 15:
			            break;
			        case 16:
				        if (!this.unit.isDead()) {
					        short mp = (short) (this.unit.maxMp[0] * 15 / 100);
					        mp = (short) (mp < 1 ? 1 : mp);
					        this.unit.showPopup("Mana +" + mp, 10);
					        this.unit.addMp(mp);			
				        }
			            break;
			        case 17:
				        if (!this.unit.isDead()) {
					        this.unit.applyBuff((byte) 6);
				        }
				        break;
			        case 18:
			            this.unit.applyBuff((byte) 4);
			            break;
			        case 19:
				        break;
			        case 20:
				        if (!this.unit.isDead()) {
					        this.unit.applyBuff((byte) 5);
					        this.unit.unit = this.game.heroes.units[1];
				        }
				        break;
			        case 22:
				        if (this.cooldown % 10 == 0) {
					        this.dirX = (byte) (ResourceLoader.randomInt(3) - 1);
					        this.dirZ = (byte) (ResourceLoader.randomInt(3) - 1);
					        this.facing = this.dirX;
				        }

				        break;	
                    }
                }
        }
        
	public final void rollCritical() {
        // A statType other than 0 or 1 keeps the previous damage as the base.
        switch (this.statType) {
            case 0:
                this.damage = this.target.attack[0];
                this.damage = (short) (this.damage + this.target.attack[1]);
                break;
            case 1:
                this.damage = this.target.speed[0];
                this.damage = (short) (this.damage + this.target.speed[1]);
        }

        // Damage is (base + bonus) × percent / 100 plus random jitter. For example, attack 40 + 4
        // at 150% gives 66 before jitter.
        this.damage = (short) (this.damage * this.damagePercent / 100);
        this.damage += ResourceLoader.randomSigned(6);
        this.spawnResult = this.game.heroes.getSpawn(this.spawnId);
        // triggered is set when the roll falls under the target's combined evade chance.
        if (ResourceLoader.randomInt(100) < this.target.evadeChance[0] + this.target.evadeChance[1]) {
            this.triggered = true;
        } else {
            this.triggered = false;
        }
    }
}
