/*
 * Moves this sprite on the map and carries its battle stats. updateMovement is the per-tick entry
 * point: it dispatches on frameCount, which setState sets together with dirX, dirY, direction, the
 * animation and the fixed step sizes. Walking in state 1 goes through move, which probes map
 * passability ahead of the box and may slide the mover around a corner, then commits each
 * single-axis step through tryMove's battle checks. States 22 and 23 use step, which moves with no
 * checks. Held-key walking and state 22 push the position and direction being left into two-slot
 * histories first, and the stat arrays can be swapped for a Unit's arrays so both share them.
 */
package src;

public final class Mover extends Sprite {
    /**
     * Each stat array has two entries. setStats fills index 0 and mirrors the max and base values
     * into index 1. shareStats replaces all of these arrays with a Unit's own arrays.
     */
    short[] maxHp;
    short[] hp;
    short[] maxMp;
    short[] mp;
    short[] maxRage;
    short[] rage;
    short[] baseDefense;
    short[] defense;
    short[] baseAttack;
    short[] attack;
    short[] baseSpeed;
    short[] speed;
    short[] baseEvade;
    short[] evadeChance;
    /**
     * Two entries of three values each: posX, lift and posY, newest in slot 0; resetHistory
     * fills every slot with the current values.
     */
    short[][] positionHistory = new short[2][3];
    /**
     * Same layout as positionHistory, but holding direction, dirX and dirY, with the newest in
     * slot 0.
     */
    byte[][] directionHistory = new byte[2][3];
    /**
     * Axis inputs from setMoveDirection. move acts only on -1 and 1, while step multiplies the
     * step size by whatever value is stored.
     */
    byte dirX;
    byte dirY;
    /**
     * Step sizes stay 0 until resetSpeed first sets 12, so before a setState with state 1, 22 or
     * 23, move and step leave the position unchanged. accelX and accelY are only ever set to 0, so
     * after that the step size stays 12.
     */
    private short stepX;
    private short accelX;
    private short liftSpeed;
    private short liftAccel;
    private short stepY;
    private short accelY;
    /**
     * Step size last applied on each axis, by step or by an accepted tryMove; a rejected tryMove
     * leaves it unchanged.
     */
    short lastStepX;
    short lastStepY;

    /**
     * The stat arrays start as two zero entries owned by this mover until shareStats swaps them
     * out.
     */
    public Mover(GameContext game) {
        super(game);
        this.maxHp = new short[2];
        this.hp = new short[2];
        this.maxMp = new short[2];
        this.mp = new short[2];
        this.maxRage = new short[2];
        this.rage = new short[2];
        this.baseDefense = new short[2];
        this.defense = new short[2];
        this.baseAttack = new short[2];
        this.attack = new short[2];
        this.baseSpeed = new short[2];
        this.speed = new short[2];
        this.baseEvade = new short[2];
        this.evadeChance = new short[2];
    }

    /**
     * finished is cleared on each call, whichever branch ran.
     */
    public final void updateMovement() {
        // State 1 walks under player control, 22 records history and then steps, 23 steps without
        // recording; any other state only clears finished.
        switch (this.frameCount) {
            case 1: {
                // While a scene script is running the mover keeps walking whether or not the
                // key is held and without recording history.
                if (this.game.mapScene.scriptRunning) {
                    this.move();
                    break;
                }
                // History is pushed before move, so slot 0 holds the position the mover is
                // leaving. Walking with both axes at 0 drops to the stop branch below.
                if (KeyState.isHeld(61780) && (this.dirX != 0 || this.dirY != 0)) {
                    this.pushPosition(this.posX, this.lift, this.posY);
                    this.pushDirection(this.direction, this.dirX, this.dirY);
                    this.move();
                    break;
                }
                // Key released or no direction: switch to state 0 with both axes cleared. This
                // keeps the facing and shows the state-0 animation for it.
                this.setState((byte)0, (byte)0, (byte)0);
                break;
            }
            case 22: {
                // records the position, then falls through to take the step
                this.pushPosition(this.posX, this.lift, this.posY);
                this.pushDirection(this.direction, this.dirX, this.dirY);
            }
            case 23: {
                this.step();
                break;
            }
        }
        this.finished = false;
    }

    /**
     * Facing is chosen from dx before dy, so dx 1 with dy -1 faces 3, and it stays unchanged when
     * both are 0. updateAnimation runs after frameCount is assigned because it picks the animation
     * from frameCount. Any other state value keeps frameCount and facing but still restarts the
     * frame counters below.
     */
    public final void setState(byte state, byte dx, byte dy) {
        switch (state) {
            case 1: {
                this.setMoveDirection(dx, dy);
                this.frameCount = 1;
                if (dx == -1) {
                    this.direction = 2;
                } else if (dx == 1) {
                    this.direction = 3;
                } else if (dy == -1) {
                    this.direction = 0;
                } else if (dy == 1) {
                    this.direction = 1;
                }
                this.updateAnimation();
                // The arguments are ignored: step sizes always reset to 12 with no acceleration or
                // lift.
                this.resetSpeed(12, 0, 0, 0, 12, 0);
                break;
            }
            // Stopping keeps the current facing; only the axes and frameCount change.
            case 0: {
                this.setMoveDirection(dx, dy);
                this.frameCount = 0;
                this.updateAnimation();
                break;
            }
            case 22: {
                this.setMoveDirection(dx, dy);
                this.frameCount = 22;
                if (dx == -1) {
                    this.direction = 2;
                } else if (dx == 1) {
                    this.direction = 3;
                } else if (dy == -1) {
                    this.direction = 0;
                } else if (dy == 1) {
                    this.direction = 1;
                }
                this.updateAnimation();
                this.resetSpeed(12, 0, 0, 0, 12, 0);
                break;
            }
            case 23: {
                this.setMoveDirection(dx, dy);
                this.frameCount = 23;
                if (dx == -1) {
                    this.direction = 2;
                } else if (dx == 1) {
                    this.direction = 3;
                } else if (dy == -1) {
                    this.direction = 0;
                } else if (dy == 1) {
                    this.direction = 1;
                }
                this.updateAnimation();
                this.resetSpeed(12, 0, 0, 0, 12, 0);
                break;
            }
        }
        // Each call restarts the animation at its first frame, even when the state is unchanged.
        this.frameIndex = 0;
        this.frameTick = 0;
        this.finished = false;
    }

    // Moves along the pressed directions; when the way ahead is blocked, tries to slide around the corner.
    private void move() {
        // The horizontal and vertical axes are handled one after the other in the same call, so a
        // diagonal input may move on both. When dirY is nonzero, the facing left at the end is the
        // one set by the vertical branch.
        switch (this.dirX) {
            case -1: {
                // nextX is only a probe, and tryMove makes the real move. The box is treated as 20
                // units across, so the probe points are 1 and 21 units past posX or posY: y is the
                // top edge and bottomY the bottom edge.
                short nextX = (short)(this.posX - this.stepX);
                int y = this.posY + 1;
                int bottomY = this.posY + 20 + 1;
                short tileSize = this.game.mapScene.tileSize;
                this.direction = 2;
                this.updateAnimation();
                // Both edges are in one tile row. For example, with tileSize 24, posY 24 gives
                // 25/24 and 45/24, both 1. posY 30 gives 31 and 51, rows 1 and 2, which takes the
                // two-row branches below.
                if (y / tileSize == bottomY / tileSize) {
                    // The flag passed with each probe depends on the heading: 8 going left, 4
                    // right, 2 up and 1 down.
                    if (!this.game.mapScene.isPassable(nextX + 1, y, (byte)8)) {
                        // When blocked, nextX returns to posX and the mover tries to slide down,
                        // then up, by one tile row. Each slide needs the target row open both at
                        // the current column and one tile further left.
                        nextX += this.stepX;
                        if (this.game.mapScene.isPassable(nextX + 1, bottomY + tileSize, (byte)1) && this.game.mapScene.isPassable(nextX + 1 - tileSize, bottomY + tileSize, (byte)8)) {
                            this.tryMove((byte)1);
                            break;
                        }
                        // If neither slide fits, nothing moves on this axis this tick.
                        if (!this.game.mapScene.isPassable(nextX + 1, y - tileSize, (byte)2) || !this.game.mapScene.isPassable(nextX + 1 - tileSize, y - tileSize, (byte)8)) break;
                        this.tryMove((byte)0);
                        break;
                    }
                    this.tryMove((byte)2);
                    break;
                }
                // When the box spans two rows, a blocked top probe can only slide down and a
                // blocked bottom probe only up. Each needs the row past that edge open here and
                // one tile to the left.
                if (!this.game.mapScene.isPassable(nextX + 1, y, (byte)8)) {
                    nextX += this.stepX;
                    if (!this.game.mapScene.isPassable(nextX + 1, y + tileSize, (byte)1) || !this.game.mapScene.isPassable(nextX + 1 - tileSize, y + tileSize, (byte)8)) break;
                    this.tryMove((byte)1);
                    break;
                }
                if (!this.game.mapScene.isPassable(nextX + 1, bottomY, (byte)8)) {
                    nextX += this.stepX;
                    if (!this.game.mapScene.isPassable(nextX + 1, bottomY - tileSize, (byte)2) || !this.game.mapScene.isPassable(nextX + 1 - tileSize, bottomY - tileSize, (byte)8)) break;
                    this.tryMove((byte)0);
                    break;
                }
                this.tryMove((byte)2);
                break;
            }
            case 1: {
                short nextX = (short)(this.posX + this.stepX);
                int y = this.posY + 1;
                int bottomY = this.posY + 20 + 1;
                short tileSize = this.game.mapScene.tileSize;
                this.direction = 3;
                this.updateAnimation();
                if (y / tileSize == bottomY / tileSize) {
                    // The leading probe is the right edge at nextX + 21. When it is blocked in a
                    // single row, this side tries up before down, the reverse of the left-hand
                    // order.
                    if (!this.game.mapScene.isPassable(nextX + 20 + 1, y, (byte)4)) {
                        nextX -= this.stepX;
                        if (this.game.mapScene.isPassable(nextX + 20 + 1, y - tileSize, (byte)2) && this.game.mapScene.isPassable(nextX + 20 + 1 + tileSize, y - tileSize, (byte)4)) {
                            this.tryMove((byte)0);
                            break;
                        }
                        if (!this.game.mapScene.isPassable(nextX + 20 + 1, bottomY + tileSize, (byte)1) || !this.game.mapScene.isPassable(nextX + 20 + 1 + tileSize, bottomY + tileSize, (byte)4)) break;
                        this.tryMove((byte)1);
                        break;
                    }
                    this.tryMove((byte)3);
                    break;
                }
                if (!this.game.mapScene.isPassable(nextX + 20 + 1, y, (byte)4)) {
                    nextX -= this.stepX;
                    if (!this.game.mapScene.isPassable(nextX + 20 + 1, y + tileSize, (byte)1) || !this.game.mapScene.isPassable(nextX + 20 + 1 + tileSize, y + tileSize, (byte)4)) break;
                    this.tryMove((byte)1);
                    break;
                }
                if (!this.game.mapScene.isPassable(nextX + 20 + 1, bottomY, (byte)4)) {
                    nextX -= this.stepX;
                    if (!this.game.mapScene.isPassable(nextX + 20 + 1, bottomY - tileSize, (byte)2) || !this.game.mapScene.isPassable(nextX + 20 + 1 + tileSize, bottomY - tileSize, (byte)4)) break;
                    this.tryMove((byte)0);
                    break;
                }
                this.tryMove((byte)3);
                break;
            }
        }
        switch (this.dirY) {
            case -1: {
                // Vertical probes work by columns: left and right are posX + 1 and posX + 21, and
                // edgeY is the top edge at the probed position.
                short nextY = (short)(this.posY - this.stepY);
                int left = this.posX + 1;
                int right = this.posX + 20 + 1;
                int edgeY = nextY + 1;
                short tileSize = this.game.mapScene.tileSize;
                this.direction = 0;
                this.updateAnimation();
                // When both edges share a tile column, one probe at the right edge stands for
                // both. If it is blocked, the mover slides left first, then right, each time
                // checking the neighbouring column at the current row and at the row ahead.
                if (left / tileSize == right / tileSize) {
                    if (!this.game.mapScene.isPassable(right, edgeY, (byte)2)) {
                        nextY += this.stepY;
                        if (this.game.mapScene.isPassable(left - tileSize, nextY + 1, (byte)8) && this.game.mapScene.isPassable(left - tileSize, nextY + 1 - tileSize, (byte)2)) {
                            this.tryMove((byte)2);
                            break;
                        }
                        if (!this.game.mapScene.isPassable(left + tileSize, nextY + 1, (byte)4) || !this.game.mapScene.isPassable(left + tileSize, nextY + 1 - tileSize, (byte)2)) break;
                        this.tryMove((byte)3);
                        break;
                    }
                    this.tryMove((byte)0);
                    break;
                }
                if (!this.game.mapScene.isPassable(left, edgeY, (byte)2)) {
                    nextY += this.stepY;
                    if (!this.game.mapScene.isPassable(left + tileSize, nextY + 1, (byte)4) || !this.game.mapScene.isPassable(left + tileSize, nextY + 1 - tileSize, (byte)2)) break;
                    this.tryMove((byte)3);
                    break;
                }
                if (!this.game.mapScene.isPassable(right, edgeY, (byte)2)) {
                    nextY += this.stepY;
                    if (!this.game.mapScene.isPassable(right - tileSize, nextY + 1, (byte)8) || !this.game.mapScene.isPassable(right - tileSize, nextY + 1 - tileSize, (byte)2)) break;
                    this.tryMove((byte)2);
                    break;
                }
                this.tryMove((byte)0);
                break;
            }
            case 1: {
                // Moving down, the leading edge is the bottom one, nextY + 21.
                short nextY = (short)(this.posY + this.stepY);
                int left = this.posX + 1;
                int right = this.posX + 20 + 1;
                int edgeY = nextY + 20 + 1;
                short tileSize = this.game.mapScene.tileSize;
                this.direction = 1;
                this.updateAnimation();
                // When blocked in a single column going down, the mover tries right before left,
                // the reverse of the upward order.
                if (left / tileSize == right / tileSize) {
                    if (!this.game.mapScene.isPassable(right, edgeY, (byte)1)) {
                        nextY -= this.stepY;
                        if (this.game.mapScene.isPassable(left + tileSize, nextY + 20 + 1, (byte)4) && this.game.mapScene.isPassable(left + tileSize, nextY + 20 + 1 + tileSize, (byte)1)) {
                            this.tryMove((byte)3);
                            break;
                        }
                        if (!this.game.mapScene.isPassable(left - tileSize, nextY + 20 + 1, (byte)8) || !this.game.mapScene.isPassable(left - tileSize, nextY + 20 + 1 + tileSize, (byte)1)) break;
                        this.tryMove((byte)2);
                        break;
                    }
                    this.tryMove((byte)1);
                    break;
                }
                if (!this.game.mapScene.isPassable(left, edgeY, (byte)1)) {
                    nextY -= this.stepY;
                    if (!this.game.mapScene.isPassable(left + tileSize, nextY + 20 + 1, (byte)4) || !this.game.mapScene.isPassable(left + tileSize, nextY + 20 + 1 + tileSize, (byte)1)) break;
                    this.tryMove((byte)3);
                    break;
                }
                if (!this.game.mapScene.isPassable(right, edgeY, (byte)1)) {
                    nextY -= this.stepY;
                    if (!this.game.mapScene.isPassable(right - tileSize, nextY + 20 + 1, (byte)8) || !this.game.mapScene.isPassable(right - tileSize, nextY + 20 + 1 + tileSize, (byte)1)) break;
                    this.tryMove((byte)2);
                    break;
                }
                this.tryMove((byte)1);
                break;
            }
        }
        // lift drifts by liftSpeed each move; after resetSpeed both are zero, so it stays put.
        this.lift += this.liftSpeed;
        this.liftSpeed += this.liftAccel;
    }

    public final void setMoveDirection(byte dirX, byte dirY) {
        this.dirY = dirY;
        this.dirX = dirX;
    }

    /**
     * Because accelX, accelY and liftAccel are zero, the "+= accel" lines in step, tryMove and
     * move keep the values set here.
     */
    private void resetSpeed(int speedX, int accelX, int liftSpeed, int liftAccel, int speedY, int accelY) {
        this.stepX = 12;
        this.accelX = 0;
        this.liftSpeed = 0;
        this.liftAccel = 0;
        this.stepY = 12;
        this.accelY = 0;
    }

    /**
     * Afterwards both slots hold the present position and direction, so reading slot 1 gives those
     * instead of the arrays' initial zeros until two pushes have happened.
     */
    public final void resetHistory() {
        int i = 0;
        while (i < this.positionHistory.length) {
            this.positionHistory[i][0] = this.posX;
            this.positionHistory[i][1] = this.lift;
            this.positionHistory[i][2] = this.posY;
            this.directionHistory[i][0] = this.direction;
            this.directionHistory[i][1] = this.dirX;
            this.directionHistory[i][2] = this.dirY;
            ++i;
        }
    }

    /**
     * Shifts entries back by one and drops the oldest; callers pass posX, lift and posY.
     */
    public final void pushPosition(short x, short lift, short y) {
        int i = this.positionHistory.length - 1;
        while (i > 0) {
            this.positionHistory[i][0] = this.positionHistory[i - 1][0];
            this.positionHistory[i][1] = this.positionHistory[i - 1][1];
            this.positionHistory[i][2] = this.positionHistory[i - 1][2];
            --i;
        }
        this.positionHistory[0][0] = x;
        this.positionHistory[0][1] = lift;
        this.positionHistory[0][2] = y;
    }

    /**
     * Same shift as pushPosition. When both histories are pushed together, as updateMovement does,
     * index i of each describes the same moment.
     */
    public final void pushDirection(byte dir, byte dx, byte dy) {
        int i = this.directionHistory.length - 1;
        while (i > 0) {
            this.directionHistory[i][0] = this.directionHistory[i - 1][0];
            this.directionHistory[i][1] = this.directionHistory[i - 1][1];
            this.directionHistory[i][2] = this.directionHistory[i - 1][2];
            --i;
        }
        this.directionHistory[0][0] = dir;
        this.directionHistory[0][1] = dx;
        this.directionHistory[0][2] = dy;
    }

    /**
     * Moves on both axes at once with no passability or battle check. For example, dirX -1, dirY 0
     * and stepX 12 take posX from 100 to 88 and leave posY as it is.
     */
    private void step() {
        this.posX = (short)(this.posX + this.dirX * this.stepX);
        this.lastStepX = this.stepX;
        this.stepX += this.accelX;
        this.posY = (short)(this.posY + this.dirY * this.stepY);
        this.lastStepY = this.stepY;
        this.stepY += this.accelY;
        this.lift += this.liftSpeed;
        this.liftSpeed += this.liftAccel;
    }

    /**
     * States 0 and 22 use 0 for facing 0, 1 for facing 1, and 2 for facings 2 and 3. States 1 and
     * 23 use 3, 4 and 5 the same way. Any other state or facing leaves animIndex unchanged.
     */
    public final void updateAnimation() {
        block2 : switch (this.frameCount) {
            case 0:
            case 22: {
                switch (this.direction) {
                    case 0: {
                        this.animIndex = 0;
                        break block2;
                    }
                    case 3: {
                        this.animIndex = 2;
                        break block2;
                    }
                    case 2: {
                        this.animIndex = 2;
                        break block2;
                    }
                    case 1: {
                        this.animIndex = 1;
                    }
                }
                break;
            }
            case 1:
            case 23: {
                switch (this.direction) {
                    case 0: {
                        this.animIndex = 3;
                        return;
                    }
                    case 3: {
                        this.animIndex = 5;
                        return;
                    }
                    case 2: {
                        this.animIndex = 5;
                        return;
                    }
                    case 1: {
                        this.animIndex = 4;
                    }
                }
            }
        }
    }

    /**
     * values needs at least seven entries, in the order maxHp, maxMp, baseAttack, baseSpeed,
     * maxRage, baseDefense, baseEvade. After shareStats, these writes land in the Unit's arrays.
     */
    public final void setStats(short[] values) {
        this.maxHp[0] = values[0];
        this.maxMp[0] = values[1];
        this.baseAttack[0] = values[2];
        this.baseSpeed[0] = values[3];
        this.maxRage[0] = values[4];
        this.baseDefense[0] = values[5];
        this.baseEvade[0] = values[6];
        this.maxHp[1] = this.maxHp[0];
        this.maxMp[1] = this.maxMp[0];
        this.baseAttack[1] = this.baseAttack[0];
        this.baseSpeed[1] = this.baseSpeed[0];
        this.maxRage[1] = this.maxRage[0];
        this.baseDefense[1] = this.baseDefense[0];
        this.baseEvade[1] = this.baseEvade[0];
        // Current values start full at index 0, and index 1 of each current array is reset to 0.
        this.hp[0] = this.maxHp[0];
        this.mp[0] = this.maxMp[0];
        this.attack[0] = this.baseAttack[0];
        this.speed[0] = this.baseSpeed[0];
        this.rage[0] = this.maxRage[0];
        this.defense[0] = this.baseDefense[0];
        this.evadeChance[0] = this.baseEvade[0];
        this.hp[1] = 0;
        this.mp[1] = 0;
        this.attack[1] = 0;
        this.speed[1] = 0;
        this.rage[1] = 0;
        this.defense[1] = 0;
        this.evadeChance[1] = 0;
    }

    /**
     * Stores the Unit's array references, not copies, so from here on this mover and the unit read
     * and write the same values. The arrays made in the constructor are no longer referenced here.
     */
    public final void shareStats(Unit unit) {
        this.maxHp = unit.maxHp;
        this.hp = unit.hp;
        this.maxMp = unit.maxMp;
        this.mp = unit.mp;
        this.baseAttack = unit.baseAttack;
        this.attack = unit.attack;
        this.baseSpeed = unit.baseSpeed;
        this.speed = unit.speed;
        this.maxRage = unit.maxRage;
        this.rage = unit.rage;
        this.baseDefense = unit.baseDefense;
        this.defense = unit.defense;
        this.baseEvade = unit.baseEvade;
        this.evadeChance = unit.evadeChance;
    }

    /**
     * Refills only index 0 of each current stat from its max or base value; index 1 is left as it
     * is.
     */
    public final void restoreStats() {
        this.hp[0] = this.maxHp[0];
        this.mp[0] = this.maxMp[0];
        this.attack[0] = this.baseAttack[0];
        this.speed[0] = this.baseSpeed[0];
        this.rage[0] = this.maxRage[0];
        this.defense[0] = this.baseDefense[0];
        this.evadeChance[0] = this.baseEvade[0];
    }

    /**
     * Adds, then clamps to 0..maxHp[0]. With hp 50 and max 80, -70 gives 0 and +40 gives 80. The
     * sum is narrowed to short before the clamp, so the clamp sees the narrowed value.
     */
    public final void addHp(int amount) {
        this.hp[0] = (short)(this.hp[0] + amount);
        this.hp[0] = this.hp[0] < 0 ? 0 : this.hp[0];
        this.hp[0] = this.hp[0] > this.maxHp[0] ? this.maxHp[0] : this.hp[0];
    }

    /**
     * Same clamping as addHp, to the range 0..maxMp[0].
     */
    public final void addMp(int amount) {
        this.mp[0] = (short)(this.mp[0] + amount);
        this.mp[0] = this.mp[0] < 0 ? 0 : this.mp[0];
        this.mp[0] = this.mp[0] > this.maxMp[0] ? this.maxMp[0] : this.mp[0];
    }

    // Takes one step in the given direction and undoes it when the new position is not allowed.
    private void tryMove(byte dir) {
        // dir uses the facing codes: 0 up (posY falls), 1 down, 3 right, 2 left. The step is
        // applied first and this mover is passed to both checks, so they are given the moved
        // position. isChestClear is only asked when isPathClear passes. On success the facing
        // becomes dir and the step is recorded in lastStep.
        switch (dir) {
            case 0: {
                this.posY = (short)(this.posY - this.stepY);
                if (!this.game.battle.isPathClear(this) || !this.game.battle.isChestClear(this)) {
                    this.posY = (short)(this.posY + this.stepY);
                    return;
                }
                this.lastStepY = this.stepY;
                this.stepY += this.accelY;
                this.direction = dir;
                this.updateAnimation();
                return;
            }
            case 1: {
                this.posY = (short)(this.posY + this.stepY);
                if (!this.game.battle.isPathClear(this) || !this.game.battle.isChestClear(this)) {
                    this.posY = (short)(this.posY - this.stepY);
                    return;
                }
                this.lastStepY = this.stepY;
                this.stepY += this.accelY;
                this.direction = dir;
                this.updateAnimation();
                return;
            }
            case 3: {
                this.posX = (short)(this.posX + this.stepX);
                if (!this.game.battle.isPathClear(this) || !this.game.battle.isChestClear(this)) {
                    this.posX = (short)(this.posX - this.stepX);
                    return;
                }
                this.lastStepX = this.stepX;
                this.stepX += this.accelX;
                this.direction = dir;
                this.updateAnimation();
                return;
            }
            case 2: {
                this.posX = (short)(this.posX - this.stepX);
                if (!this.game.battle.isPathClear(this) || !this.game.battle.isChestClear(this)) {
                    this.posX = (short)(this.posX + this.stepX);
                    return;
                }
                this.lastStepX = this.stepX;
                this.stepX += this.accelX;
                this.direction = dir;
                this.updateAnimation();
                return;
            }
        }
    }
}
