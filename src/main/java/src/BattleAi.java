/*
 * Makes per-tick movement and action decisions for battle units, and lets party units use items
 * from the shared inventory. updateNpc runs a small phase machine on a Hero. updateEnemy and
 * updatePartner run a behavior machine on a Unit: behavior 0 picks a target and a new behavior
 * from dice rolls, and the other values run until a timer or arrival calls resetBehavior. Both
 * update methods overwrite the shared target and params fields first, and every helper they call
 * reads those fields, so the helpers are only meaningful inside such a call. applyItems tries a
 * list of item ids in order until one is used, then shows a message and starts a cursor animation.
 */
package src;

public final class BattleAi
{
    /**
     * Row of unit.behaviorTable for the behavior being updated. It is replaced at the start of
     * every updateEnemy or updatePartner call and handed to runMove and keepDistance as their
     * values.
     */
    private short[] params;
    /**
     * Copy of unit.anchor taken at the start of each update, and refreshed after a new anchor is
     * picked. It may be null, and faceTarget, alignHorizontal, alignVertical and keepDistance
     * dereference it without a check.
     */
    private Unit target;

    /**
     * Inventory slot found for the current item id in applyItems, or -1 when no slot holds it.
     */
    private byte matchIndex;
    GameContext game;
    /**
     * Position in the itemIds array that applyItems is currently trying.
     */
    private byte index;
    /**
     * Last value drawn by rollDice. Callers compare it with < against running sums of weights, so
     * each weight acts as a share of the roll range.
     */
    private int roll;
    /**
     * Set to 10 by applyItems when no life-restoring item (kind 0) could be used; this class only
     * writes it.
     */
    byte hpItemDelay;
    byte mpItemDelay;
    /**
     * Result of the last useItem attempt as reported by game.party.actionBlocked. It starts at -1,
     * so an item list with no matching slot counts as a failure; 0 means an item was used and ends
     * the search.
     */
    byte status;

    /**
     * Rows are indexed by hero.phase. In row 0, [0] is the chance to leave idle, [2] and [3]
     * weight the vertical input and [4] and [5] weight the horizontal input. For example, a second
     * roll of 60 is not below 45 but is below 90, so the vertical input becomes +1, and a third
     * roll of 95 is not below 90, so the horizontal input is left as it was. Row 2 holds the phase
     * 2 wait.
     */
    private byte[][] weights = {
      {80, 20, 45, 45, 45, 45},
      {10},
      {10},
      {10},
    };
    /**
     * Ordered lists of item ids in the form applyItems takes as itemIds, where the earliest id
     * that is found and usable wins.
     */
    byte[][] itemIdLists = {
      {3, 4, 5, 6, 7},
      {2, 1, 0, 7, 6},
      {5, 4, 3, 7, 6},
      {0, 1, 2, 6, 7}
    };

    /**
     * Only stores the context; all battle, party and map state is reached through game on each
     * call.
     */
    public BattleAi(GameContext ctx)
    {
        game = ctx;
    }

    /**
     * 0x64 is 100, passed as the bound to ResourceLoader.randomInt; the result is kept in roll so
     * later branches of the same decision can reuse it.
     */
    private int rollDice()
    {
        roll = ResourceLoader.randomInt(0x64);
        return roll;
    }

    /**
     * Puts the hero back in phase 0 with a cleared timer, so the next updateNpc tick makes a fresh
     * idle decision.
     */
    private static void resetHero(Hero hero)
    {
        hero.phase = 0;
        hero.stateTimer = 0;
    }

    /**
     * Behavior 0 with a cleared timer makes the next updateEnemy or updatePartner call choose a
     * new target and behavior.
     */
    private static void resetBehavior(Unit unit)
    {
        unit.behavior = 0;
        unit.behaviorTimer = 0;
    }

    // Picks a random party unit with visibleState == 1; flag 0x20 prefers unit 1 when it qualifies.
    private static void pickRandomTarget(Unit unit)
    {
        // Candidates are indexes into partyUnits; count stays a byte, so more than 127 units would
        // overflow it.
        byte count = 0;
        // Sized for every party unit, but only the first count entries are filled and drawn from.
        byte[] candidates = new byte[unit.game.battle.partyUnits.length];
        for (byte i = 0; i < unit.game.battle.partyUnits.length; i++)
        {
            if (unit.game.battle.partyUnits[i].visibleState == 1)
                candidates[count++] = i;
        }
        if (count == 0)
        {
            // With no visible unit the anchor becomes null, which sends updateEnemy's behavior 0
            // into the wait behavior 7.
            unit.anchor = null;
        }
        else
        {
            byte pick;
            // Flag 0x20 bypasses the random draw whenever unit 1 is visible. For example, with
            // units 0 and 2 also visible, the pick is still 1.
            if ((unit.statusFlags & 0x20) != 0 && unit.game.battle.partyUnits[1].visibleState == 1)
                pick = 1;
            else
                pick = candidates[ResourceLoader.randomInt(count)];
            unit.anchor = unit.game.battle.partyUnits[pick];
        }
    }

    // Targets the horizontally closest enemy that is not dead, searching both enemy lists.
    private static void pickNearestTarget(Unit unit)
    {
        // Cleared first, so the anchor stays null when every enemy and boss is dead, or when both
        // lists are empty.
        unit.anchor = null;
        int best = -1;
        // Sentinel larger than any expected horizontal distance, so the first living unit always
        // replaces it.
        int bestDistance = 10000000;
        // Records which array best indexes: 0 for enemyUnits, 1 for bossUnits.
        int group = 0;
        for (int i = 0; i < unit.game.battle.enemyUnits.length; i++)
        {
            int distance;
            // A strict < keeps the first found at equal distance; for a tie between lists, the
            // common enemies (enemyUnits) win over the bosses (bossUnits).
            if (!unit.game.battle.enemyUnits[i].isDead()
                && (distance = Math.abs(unit.posX - unit.game.battle.enemyUnits[i].posX)) < bestDistance)
            {
                bestDistance = distance;
                best = i;
                group = 0;
            }
        }
        // Example: the unit is at x 100, an enemy is at 130 and a boss is at 70. Both distances
        // are 30, and the strict < keeps the enemy.
        for (int i = 0; i < unit.game.battle.bossUnits.length; i++)
        {
            int distance;
            if (!unit.game.battle.bossUnits[i].isDead()
                && (distance = Math.abs(unit.posX - unit.game.battle.bossUnits[i].posX)) < bestDistance)
            {
                bestDistance = distance;
                best = i;
                group = 1;
            }
        }
        // best stays -1 only when no unit in either list was alive.
        if (best > -1)
        {
            switch (group)
            {
                case 0:
                    unit.anchor = unit.game.battle.enemyUnits[best];
                    break;
                case 1:
                    unit.anchor = unit.game.battle.bossUnits[best];
                    break;
            }
        }
    }

    // True when a unit with hp left carries any of the status flags 1, 2 or 4.
    private boolean anyFlaggedUnit()
    {
        for (int i = 0; i < game.battle.partyUnits.length; i++)
        {
            // The three flag tests together amount to (statusFlags & 7) != 0.
            if (game.battle.partyUnits[i].hp[0] > 0
                && ((game.battle.partyUnits[i].statusFlags & 1) != 0
                    || (game.battle.partyUnits[i].statusFlags & 2) != 0
                    || (game.battle.partyUnits[i].statusFlags & 4) != 0))
                return true;
        }
        return false;
    }

    // True when a unit with hp left has mp below the given percentage of its maximum.
    private boolean anyLowManaUnit(int percent)
    {
        for (int i = 0; i < game.battle.partyUnits.length; i++)
        {
            // Integer division truncates. Mp 69 of 100 gives 69, which is below 70, while mp 7 of
            // 10 gives exactly 70, which is not. maxMp[0] must be nonzero, or the division throws
            // ArithmeticException.
            if (game.battle.partyUnits[i].hp[0] > 0
                && game.battle.partyUnits[i].mp[0] * 100 / game.battle.partyUnits[i].maxMp[0] < percent)
                return true;
        }
        return false;
    }

    public final void updateNpc(Hero hero)
    {
        // The roll is drawn every tick, even in phases that never read it, and phase 0 compares
        // against this first value.
        rollDice();
        // NPCs whose bounds hold the leader are forced into phase 3 once, and each frame they
        // are moved toward movers[0] until isColliding turns false.
        if (hero.phase != 3 && hero.isColliding())
        {
            hero.phase = 3;
            hero.stateTimer = 0;
            hero.setState((byte)1, (byte) 0, (byte) 0);
            hero.resetSpeed(4, 0, 0, 0, 4, 0);
            approachTarget(hero);
            return;
        }

        switch (hero.phase)
        {
            case 0:
                // hero.phase is 0 here, so every weights[hero.phase] read in this case uses row 0.
                if (roll < weights[hero.phase][0])
                {
                    hero.setState((byte)1, (byte) 0, (byte) 0);
                    rollDice();
                    // Example with row 0: a roll of 30 is below 45, so the vertical input becomes
                    // -1. A roll of 70 is below 90, so it becomes +1. A roll of 95 leaves the
                    // current input code unchanged.
                    if (roll < weights[hero.phase][2])
                        hero.setInput(hero.facing, (byte)-1);
                    else if (roll < weights[hero.phase][2] + weights[hero.phase][3])
                        hero.setInput(hero.facing, (byte) 1);

                    rollDice();
                    // The horizontal choice also sets direction: 2 when moving -1 and 3 when
                    // moving +1, which matches approachTarget.
                    if (roll < weights[hero.phase][4])
                    {
                        hero.setInput((byte)-1, hero.inputCode);
                        hero.direction = 2;
                    }
                    else if (roll < weights[hero.phase][4] + weights[hero.phase][5])
                    {
                        hero.setInput((byte) 1, hero.inputCode);
                        hero.direction = 3;
                    }

                    // Phase 2 is entered with the stateTimer that resetHero or the collision
                    // branch left at 0, so the wait counts from zero.
                    hero.phase = 2;
                }
                return;
            // Phase 1 is left as it is; updateNpc neither advances nor leaves it.
            case 1:
                return;
            case 2:
                // State 2 waits weights[2][0] ticks (10) before returning to idle, since
                // hero.phase indexes the weights rows.
                if (hero.stateTimer < weights[hero.phase][0])
                {
                    hero.stateTimer++;
                }
                else
                {
                    hero.setState((byte) 0, (byte) 0, (byte) 0);
                    resetHero(hero);
                }
                return;
            case 3:
                // Phase 3 lasts only while isColliding stays true, and each tick steps the hero
                // again toward movers[0].
                if (hero.isColliding())
                {
                    approachTarget(hero);
                }
                else
                {
                    hero.setState((byte) 0, (byte) 0, (byte) 0);
                    resetHero(hero);
                }
                return;
        }
    }

    /**
     * Steps one unit per axis toward movers[0] (the leader). Horizontal is set first and direction
     * follows the x direction; the vertical call then reuses the facing that was just set.
     */
    private void approachTarget(Hero hero)
    {
        // When the x values are equal, the horizontal input becomes 0 and direction keeps its
        // previous value.
        if (hero.posX < game.battle.movers[0].posX)
        {
            hero.setInput((byte) 1, hero.inputCode);
            hero.direction = 3;
        }
        else if (hero.posX > game.battle.movers[0].posX)
        {
            hero.setInput((byte)-1, hero.inputCode);
            hero.direction = 2;
        }
        else
            hero.setInput((byte) 0, hero.inputCode);

        if (hero.posY < game.battle.movers[0].posY)
            hero.setInput(hero.facing, (byte) 1);
        else if (hero.posY > game.battle.movers[0].posY)
            hero.setInput(hero.facing, (byte)-1);
        else
            hero.setInput(hero.facing, (byte) 0);
    }

    /**
     * Drives an enemy-side unit. Behavior 0 picks a random visible party unit and a new behavior;
     * 1 to 6 are moves run by runMove, 7 waits, 8 and 9 approach the target, and 12 keeps a
     * distance from it. Behaviors 10 and 11 are handled here as well, but this chooser never
     * assigns them.
     */
    public final void updateEnemy(Unit unit)
    {
        // Only states 0 and 1 (idle, walk) are driven by the AI, and any other state is left alone.
        if (unit.spriteSet != 0 && unit.spriteSet != 1)
            return;

        // The target is copied before any case runs, so the non-zero behaviors keep chasing the
        // anchor chosen when the behavior began.
        target = unit.anchor;
        // params is the behaviorTable row for the current effect, so every case reads its own
        // thresholds: [0] is the duration or chance, and [1]/[2] are x/y tolerances.
        params = unit.behaviorTable[unit.behavior];

        switch (unit.behavior)
        {
            case 0:
                // The first roll is split by running sums of params[0..3]. With 40, 20, 20 and 10
                // the sums are 40, 60, 80 and 90: a roll of 30 picks a move, 50 a wait, 70 an
                // approach, and 95 behavior 12. A roll of 85 matches no branch, so behavior stays
                // 0 and the next tick rolls again.
                rollDice();

                pickRandomTarget(unit);

                target = unit.anchor;

                if (unit.anchor == null)
                {
                    unit.behavior = 7;
                    unit.behaviorTimer = 0;
                }
                else if (roll < params[0])
                {
                    // Second roll: params[5..10] are running weights for moves 1 to 6, in the same
                    // cumulative style.
                    rollDice();
                    if (roll < params[5])
                        unit.behavior = 1;
                    else if (roll < params[5] + params[6])
                        unit.behavior = 2;
                    else if (roll < params[5] + params[6] + params[7])
                        unit.behavior = 3;
                    else if (roll < params[5] + params[6] + params[7] + params[8])
                        unit.behavior = 4;
                    else if (roll < params[5] + params[6] + params[7] + params[8] + params[9])
                        unit.behavior = 5;
                    else if (roll < params[5] + params[6] + params[7] + params[8] + params[9] + params[10])
                        unit.behavior = 6;
                    // A chosen move still on cooldown falls back to move 1, so moveCooldowns[0] is
                    // read as index 0 only after effect 1; if no branch above matched,
                    // behavior is still 0 and this reads moveCooldowns[-1], so the weights
                    // params[5..10] are expected to cover every roll below 100.
                    if (unit.moveCooldowns[unit.behavior - 1] > 0)
                        unit.behavior = 1;

                    // A fresh timer lets runMove's params[0] limit count from zero for the chosen
                    // move.
                    unit.behaviorTimer = 0;
                }
                else if (roll < params[0] + params[1])
                {
                    unit.behavior = 7;
                    unit.behaviorTimer = 0;
                }
                else if (roll < params[0] + params[1] + params[2])
                {
                    // params[11] is the share of approaches that go horizontal-first (8); the rest
                    // go vertical-first (9).
                    rollDice();
                    if (roll < params[11])
                        unit.behavior = 8;
                    else
                        unit.behavior = 9;

                    unit.behaviorTimer = 0;
                }
                else if (roll >= params[0] + params[1] + params[2] + params[3])
                {
                    // For behavior 12, active true means moving left. At this point params is
                    // still row 0, so the room needed comes from behaviorTable[12][1].
                    unit.behavior = 0xC;
                    unit.behaviorTimer = 0;
                    // hitBoxes[0][0] is the left x of the area and hitBoxes[0][2] its width. The
                    // target must sit at least behaviorTable[12][1] inside the edge on the side
                    // the unit will pass; otherwise the behavior is dropped at once.
                    if (unit.posX > target.posX && target.posX > game.mapScene.hitBoxes[0][0] + unit.behaviorTable[12][1])
                        unit.active = true;
                    else if (unit.posX <= target.posX && target.posX < game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2] - unit.behaviorTable[12][1])
                        unit.active = false;
                    else
                        resetBehavior(unit);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                runMove(unit, params);
                return;
            case 7:
                // Behavior 7 forces sprite state 0 while waiting.
                if (unit.spriteSet != 0)
                    unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                // Example: with params[0] = 20, the timer counts from 0 to 20, and the 21st tick
                // resets the behavior.
                if (unit.behaviorTimer < params[0])
                {
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
            case 8:
                // params[0] limits the approach in ticks. params[1] is the x tolerance and
                // params[2] the groundY tolerance for counting as arrived.
                if (unit.behaviorTimer < params[0])
                {
                    // Horizontal-first approach: y is corrected only once x is within params[1].
                    if (Math.abs(unit.posX - target.posX) > params[1])
                    {
                        alignHorizontal(unit);
                        faceTarget(unit);
                    }
                    else if (Math.abs(unit.groundY - target.groundY) > params[2])
                    {
                        alignVertical(unit);
                    }
                    else
                    {
                        unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
            case 9:
                // Vertical-first approach: the mirror of behavior 8, with groundY corrected before
                // x.
                if (unit.behaviorTimer < params[0])
                {
                    if (Math.abs(unit.groundY - target.groundY) > params[2])
                    {
                        alignVertical(unit);
                    }
                    else if (Math.abs(unit.posX - target.posX) > params[1])
                    {
                        alignHorizontal(unit);
                        faceTarget(unit);
                    }
                    else
                    {
                        unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
            case 10:
                // Behavior 10 sweeps horizontally to an edge of hitBoxes[0]; active true moves
                // left and false moves right.
                if (unit.behaviorTimer < params[0])
                {
                    if (unit.spriteSet != 1)
                        unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                    if (unit.active)
                    {
                        unit.setMoveDirection((byte) -1, (byte) 0);
                        unit.setDirection((byte) -1);
                        // The edge is detected by exact equality, so the switch to behavior 11
                        // happens only on a tick when posX lands exactly on the left edge.
                        if (unit.posX == game.mapScene.hitBoxes[0][0])
                        {
                            unit.behavior = 11;
                            // On reaching an edge, the vertical sweep heads down when the target
                            // is below (larger groundY), and up otherwise.
                            if (unit.groundY < target.groundY)
                            {
                                unit.active = false;
                                unit.setMoveDirection((byte) 0, (byte) 1);
                            }
                            else
                            {
                                unit.setMoveDirection((byte) -1, (byte) -1);
                                unit.active = true;
                            }
                        }
                    }
                    else if (!unit.active)
                    {
                        unit.setMoveDirection((byte) 1, (byte) 0);
                        unit.setDirection((byte) 1);
                        // The right edge is left x plus width, and it is also detected by exact
                        // equality.
                        if (unit.posX == game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2])
                        {
                            unit.behavior = 11;
                            if (unit.groundY < target.groundY)
                            {
                                unit.active = false;
                                unit.setMoveDirection((byte) 0, (byte) 1);
                            }
                            else
                            {
                                unit.setMoveDirection((byte) -1, (byte) -1);
                                unit.active = true;
                            }
                        }
                    }
                    // The timer is not reset when switching between 10 and 11. The combined patrol
                    // therefore ends when the running count reaches the [0] of whichever row is
                    // current.
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
            case 11:
                // Behavior 11 sweeps vertically between hitBoxes[0][1], the top, and [1] + [3],
                // the bottom; active true moves up.
                if (unit.behaviorTimer < params[0])
                {
                    if (unit.spriteSet != 1)
                        unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                    if (unit.active)
                    {
                        unit.setMoveDirection((byte) 0, (byte) -1);
                        if (unit.groundY == game.mapScene.hitBoxes[0][1])
                        {
                            // At the top edge, the sweep switches back to horizontal toward the
                            // target's side: right when the target's x is larger, left otherwise.
                            unit.behavior = 10;
                            if (unit.posX < target.posX)
                            {
                                unit.active = false;
                                unit.setMoveDirection((byte) 1, (byte) 0);
                                unit.setDirection((byte) 1);
                            }
                            else
                            {
                                unit.active = true;
                                unit.setMoveDirection((byte) -1, (byte) 0);
                                unit.setDirection((byte) -1);
                            }
                        }
                    }
                    else if (!unit.active)
                    {
                        unit.setMoveDirection((byte) 0, (byte) 1);
                        // The bottom edge is also matched exactly before switching back to
                        // behavior 10.
                        if (unit.groundY == game.mapScene.hitBoxes[0][1] + game.mapScene.hitBoxes[0][3])
                        {
                            unit.behavior = 10;
                            if (unit.posX < target.posX)
                            {
                                unit.active = false;
                                unit.setMoveDirection((byte) 1, (byte) 0);
                                unit.setDirection((byte) 1);
                            }
                            else
                            {
                                unit.active = true;
                                unit.setMoveDirection((byte) -1, (byte) 0);
                                unit.setDirection((byte) -1);
                            }
                        }
                    }
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
            case 12:
                // Behavior 12: params[0] limits the duration, params[1] is how far past the
                // target's x to travel, and params[2] is the vertical gap below which the unit
                // first steps away.
                if (unit.behaviorTimer < params[0])
                {
                    // While the rows are too close, keepDistance moves vertically and the
                    // horizontal pass waits. Once they are apart, the unit walks past the target
                    // in the active direction until it is params[1] beyond it or reaches the area
                    // edge, and then the behavior resets.
                    if (Math.abs(unit.groundY - target.groundY) < params[2])
                        keepDistance(unit, params);
                    else if (unit.posX < target.posX + params[1] && !unit.active && unit.posX < game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2])
                    {
                        if (unit.spriteSet != 1)
                            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                        unit.setMoveDirection((byte) 1, (byte) 0);
                        faceTarget(unit);
                    }
                    else if (unit.posX > target.posX - params[1] && unit.active && unit.posX > game.mapScene.hitBoxes[0][0])
                    {
                        if (unit.spriteSet != 1)
                            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                        unit.setMoveDirection((byte) -1, (byte) 0);
                        faceTarget(unit);
                    }
                    else
                    {
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                }
                else
                {
                    resetBehavior(unit);
                }
                return;
        }
    }

    /**
     * values is the move's row: [0] time limit, [1] script group, [2] minimum and [3] maximum x
     * distance, [4] groundY tolerance, [5] cooldown. Moves are checked in order: align rows, back
     * off if too close, approach if too far, otherwise fire. Example: with [2] = 20 and [3] = 60,
     * an x distance of 10 backs off, 80 approaches, and 40 fires.
     */
    private void runMove(Unit unit, short[] values)
    {
        // With no target the move fires on the spot. This is the path taken by partner skills
        // whose anchor was set to null.
        if (target == null)
        {
            startMove(unit, values[1]);
            // Move n uses moveCooldowns[n - 1]. The cooldown is set whenever the move fires,
            // including without a target.
            unit.moveCooldowns[unit.behavior - 1] = values[5];
            resetBehavior(unit);
            return;
        }
        // If the move cannot get into position within values[0] ticks, it is abandoned without
        // firing and without a cooldown.
        if (unit.behaviorTimer < values[0])
        {
            // The groundY alignment comes first, so the move never fires from a different row than
            // the target, and the unit keeps facing the target while it aligns.
            if (Math.abs(unit.groundY - target.groundY) > values[4])
            {
                alignVertical(unit);
                faceTarget(unit);
            }
            else if (Math.abs(unit.posX - target.posX) < values[2])
            {
                if (unit.spriteSet != 1)
                    unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                // When backing off near the left edge of the hitBoxes[0] span, the unit always
                // moves right, and near the right edge it always moves left. Otherwise it moves in
                // the direction set by the comparison below.
                if (target.posX >= game.mapScene.hitBoxes[0][0] + values[2])
                {
                    // Example: the area starts at x 0 with width 200, and values[2] = 20. A target
                    // at 10 makes the unit move right, one at 190 makes it move left, and one at
                    // 100 makes it move away from the target. faceTarget then keeps the unit
                    // facing the target while it backs off.
                    if (target.posX > game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2] - values[2])
                        unit.setMoveDirection((byte) -1, (byte) 0);
                    else if (unit.posX < target.posX)
                        unit.setMoveDirection((byte) -1, (byte) 0);
                    else
                        unit.setMoveDirection((byte) 1, (byte) 0);
                }
                else
                    unit.setMoveDirection((byte) 1, (byte) 0);
                faceTarget(unit);
            }
            else if (Math.abs(unit.posX - target.posX) > values[3])
            {
                // Too far away: the unit walks toward the target along x only, since the rows were
                // already aligned above.
                alignHorizontal(unit);
                faceTarget(unit);
            }
            else
            {
                // Facing is set before the script starts, so the move plays toward the target.
                faceTarget(unit);
                startMove(unit, values[1]);
                unit.moveCooldowns[unit.behavior - 1] = values[5];
                resetBehavior(unit);
            }
            unit.behaviorTimer++;
        }
        else
        {
            resetBehavior(unit);
        }
    }

    private void startMove(Unit unit, short group)
    {
        // values[1] doubles as the script group, and the same field minus 1 is what updatePartner
        // passes to hasSkill.
        unit.startScript(group, 0);

        // A skill move (script group above 0) of a party unit (kind 0) spends its mana through
        // useMana.
        if (unit.actionId > 0 && unit.kind == 0)
            game.battle.useMana(unit.slot, unit.side, unit.actionId);
    }

    private void faceTarget(Unit unit)
    {
        // A target at the same x counts as left (-1).
        unit.setDirection(target.posX - unit.posX > 0 ? (byte) 1 : (byte)-1);
    }

    /**
     * Also switches the sprite to the walking state 1, so every approach step animates.
     */
    private void alignVertical(Unit unit)
    {
        if (unit.spriteSet != 1)
            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
        // Compares groundY, the ground row, not posY, so height does not affect the row alignment.
        if (unit.groundY < target.groundY)
            unit.setMoveDirection((byte) 0, (byte) 1);
        else if (unit.groundY > target.groundY)
            unit.setMoveDirection((byte) 0, (byte) -1);
        else
            unit.setMoveDirection((byte) 0, (byte) 0);
    }

    /**
     * Only horizontal motion is set; any vertical component from an earlier step is replaced with
     * 0.
     */
    private void alignHorizontal(Unit unit)
    {
        if (unit.spriteSet != 1)
            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
        if (unit.posX < target.posX)
            unit.setMoveDirection((byte) 1, (byte) 0);
        else if (unit.posX > target.posX)
            unit.setMoveDirection((byte) -1, (byte) 0);
        else
            unit.setMoveDirection((byte) 0, (byte) 0);
    }

    /**
     * Example: the area top is 0 with height 100, and values[2] = 15. A target at groundY 10 sends
     * the unit down, one at 90 sends it up, and one at 50 with the unit at 40 sends it up, away
     * from the target.
     */
    private void keepDistance(Unit unit, short[] values)
    {
        if (unit.spriteSet != 1)
            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
        // Near the top or bottom edge of the hitBoxes[0] rows (within values[2]), the unit moves
        // inward. Otherwise it moves vertically away from the target.
        if (target.groundY < game.mapScene.hitBoxes[0][1] + values[2])
            unit.setMoveDirection((byte) 0, (byte) 1);
        else if (target.groundY > game.mapScene.hitBoxes[0][1] + game.mapScene.hitBoxes[0][3] - values[2])
            unit.setMoveDirection((byte) 0, (byte) -1);
        else if (unit.groundY < target.groundY)
            unit.setMoveDirection((byte) 0, (byte) -1);
        else
            unit.setMoveDirection((byte) 0, (byte) 1);
    }

    /**
     * Drives a partner-side unit. At behavior 0 it first tries skill moves in a priority order set
     * by unit.side; if none fires, it targets the nearest living enemy and picks a behavior from
     * weighted rolls, which here can also choose 10 or 11. Any other behavior is run exactly as in
     * updateEnemy.
     */
    public final void updatePartner(Unit unit)
    {
        if (unit.spriteSet != 0 && unit.spriteSet != 1)
            return;

        // params is row 0 whenever behavior is 0, and the random pick below still uses it even
        // after a skill check ran.
        target = unit.anchor;
        params = unit.behaviorTable[unit.behavior];

        if (unit.behavior == 0)
        {
            // In each skill check, behaviorTable[n][1] is the skill level of move n: hasSkill
            // receives it minus 1, and hasMana receives it as it is.
            switch (unit.side)
            {
                case 1:
                    // Each partner checks its moves in a fixed order, and the first one that passes
                    // wins. When the skill is learned but hasMana fails, the move gets a 50-tick
                    // cooldown so it is not retried on every frame.
                    if (game.battle.hasSkill(unit.side, unit.behaviorTable[4][1] - 1)
                        && unit.moveCooldowns[3] == 0 && game.battle.partyUnits[0].visibleState == 0)
                    {
                        // Only a move that is learned, off cooldown and has its trigger true
                        // reaches hasMana. A mana failure blocks the move for 50 ticks, and later
                        // checks in the chain are skipped this tick.
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[4][1]))
                        {
                            // This is the only scripted move that keeps a target; runMove walks to
                            // partyUnits[0] before firing. The other scripted moves clear the
                            // anchor so runMove fires at once.
                            unit.anchor = game.battle.partyUnits[0];
                            unit.behavior = 4;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[3] = 50;
                    }

                    else if (game.battle.hasSkill(unit.side, unit.behaviorTable[5][1] - 1)
                             && unit.moveCooldowns[4] == 0 && game.battle.anyUnitBelow(30))
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[5][1]))
                        {
                            // Move 5 fires when anyUnitBelow(30) holds, and move 2 further down
                            // only at the looser threshold of 60 or when a unit is flagged; that
                            // order checks the 30 test first.
                            unit.anchor = null;
                            unit.behavior = 5;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[4] = 50;
                    }

                    else if (game.battle.hasSkill(unit.side, unit.behaviorTable[2][1] - 1)
                             && unit.moveCooldowns[1] == 0
                             && (game.battle.anyUnitBelow(60) || anyFlaggedUnit()))
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[2][1]))
                        {
                            unit.anchor = null;
                            unit.behavior = 2;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[1] = 50;
                    }
                    else if (game.battle.hasSkill(unit.side, unit.behaviorTable[3][1] - 1)
                             && unit.moveCooldowns[2] == 0)
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[3][1]))
                        {
                            unit.anchor = null;
                            unit.behavior = 3;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[2] = 50;
                    }
                    break;
                // Side 2 prefers move 2 and then move 4, with no trigger condition beyond being
                // learned and off cooldown.
                case 2:
                    if (game.battle.hasSkill(unit.side, unit.behaviorTable[2][1] - 1)
                        && unit.moveCooldowns[1] == 0)
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[2][1]))
                        {
                            unit.anchor = null;
                            unit.behavior = 2;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[1] = 50;
                    }
                    else if (game.battle.hasSkill(unit.side, unit.behaviorTable[4][1] - 1)
                             && unit.moveCooldowns[3] == 0)
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[4][1]))
                        {
                            unit.anchor = null;
                            unit.behavior = 4;
                            unit.behaviorTimer = 0;
                        }
                        else
                            unit.moveCooldowns[3] = 50;
                    }
                    break;
                // Side 3 has one scripted move, move 4, and only when some living party unit has
                // under 70 percent mana.
                case 3:
                    if (game.battle.hasSkill(unit.side, unit.behaviorTable[4][1] - 1)
                        && unit.moveCooldowns[3] == 0
                        && anyLowManaUnit(70))
                    {
                        if (game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[4][1]))
                        {
                            unit.anchor = null;
                            unit.behavior = 4;
                        }
                        else
                            unit.moveCooldowns[3] = 50;
                    }
                    break;
            }

            // The scripted moves above leave behavior nonzero when they fire; the weighted
            // random pick runs only when none of them did.
            if (unit.behavior == 0)
            {
                // Partners aim at the horizontally nearest living enemy or boss, not at a random
                // party unit.
                rollDice();
                pickNearestTarget(unit);
                target = unit.anchor;

                if (unit.anchor == null)
                {
                    unit.behavior = 7;
                    unit.behaviorTimer = 0;
                }
                else if (roll < params[0])
                {
                    // Same cumulative pick over params[5..10] as in updateEnemy.
                    rollDice();
                    if (roll < params[5]) {
                        unit.behavior = 1;
                    } else if (roll < params[5] + params[6]) {
                        unit.behavior = 2;
                    } else if (roll < params[5] + params[6] + params[7]) {
                        unit.behavior = 3;
                    } else if (roll < params[5] + params[6] + params[7] + params[8]) {
                        unit.behavior = 4;
                    } else if (roll < params[5] + params[6] + params[7] + params[8] + params[9]) {
                        unit.behavior = 5;
                    } else if (roll < params[5] + params[6] + params[7] + params[8] + params[9] + params[10]) {
                        unit.behavior = 6;
                    }

                    // Same fallback as updateEnemy plus a skill check: a move with a nonzero
                    // level in behaviorTable[n][1] must be learned (hasSkill) and have mana (hasMana),
                    // otherwise move 1 is used. hasMana runs only when the skill is learned and the
                    // move is off cooldown, because of short-circuit evaluation.
                    if (unit.moveCooldowns[unit.behavior - 1] > 0
                        || (unit.behaviorTable[unit.behavior][1] > 0
                            && (!game.battle.hasSkill(unit.side, unit.behaviorTable[unit.behavior][1] - 1)
                                || !game.battle.hasMana(unit.slot, unit.side, unit.behaviorTable[unit.behavior][1]))))
                        unit.behavior = 1;

                    unit.behaviorTimer = 0;
                }
                else if (roll < params[0] + params[1]) {
                    unit.behavior = 7;
                    unit.behaviorTimer = 0;
                } else if (roll < params[0] + params[1] + params[2]) {
                    // params[11] splits approaches into horizontal-first (8) and vertical-first
                    // (9).
                    rollDice();
                    if (roll < params[11])
                        unit.behavior = 8;
                    else
                        unit.behavior = 9;

                    unit.behaviorTimer = 0;
                } else if (roll < params[0] + params[1] + params[2] + params[3]) {
                    // params[12] is the share of patrols that start horizontally (10); the rest
                    // start vertically (11).
                    rollDice();
                    if (roll < params[12]) {
                        // For behavior 10, active true moves left, so a target to the right makes
                        // the sweep start away from it. Behavior 11 below does the same
                        // vertically.
                        unit.behavior = 10;
                        if (unit.posX < target.posX)
                            unit.active = true;
                        else
                            unit.active = false;
                    } else {
                        unit.behavior = 11;
                        if (unit.groundY < target.groundY)
                            unit.active = true;
                        else
                            unit.active = false;
                    }
                    // Returns without resetting behaviorTimer, so effects 10 and 11 keep whatever
                    // timer value was already there, unlike every other branch.
                    return;
                } else {
                    unit.behavior = 12;
                    // Effect 12 direction: active means moving left, toward the target from its
                    // right side. This needs room of behaviorTable[12][1] inside the hitBoxes[0]
                    // horizontal span; otherwise the unit goes back to idle immediately.
                    if (unit.posX > target.posX && target.posX > game.mapScene.hitBoxes[0][0] + unit.behaviorTable[12][1])
                        unit.active = true;
                    else if (unit.posX <= target.posX && target.posX < game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2] - unit.behaviorTable[12][1])
                        unit.active = false;
                    else
                        resetBehavior(unit);
                }

                // Reached after the move, wait, approach and behavior 12 choices, so each of them
                // starts with a cleared timer.
                unit.behaviorTimer = 0;
                return;
            }
            return;
        }

        // Ongoing behaviors 1 to 12 run the same logic as updateEnemy, and they read the shared
        // target and params fields that were set above.
        switch (unit.behavior)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                runMove(unit, params);
                return;
            // The wait forces idle state 0 and lasts params[0] + 1 ticks before a new decision.
            case 7:
                if (unit.spriteSet != 0)
                    unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                if (unit.behaviorTimer < params[0]) {
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
                return;
            case 8:
                if (unit.behaviorTimer < params[0]) {
                    if (Math.abs(unit.posX - target.posX) > params[1]) {
                        alignHorizontal(unit);
                        faceTarget(unit);
                    } else if (Math.abs(unit.groundY - target.groundY) > params[2]) {
                        alignVertical(unit);
                    } else {
                        unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
                return;
            case 9:
                if (unit.behaviorTimer < params[0]) {
                    if (Math.abs(unit.groundY - target.groundY) > params[2]) {
                        alignVertical(unit);
                    } else if (Math.abs(unit.posX - target.posX) > params[1]) {
                        alignHorizontal(unit);
                        faceTarget(unit);
                    } else {
                        unit.setState((byte) 0, (byte) 0, (byte) 0, 0);
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
                return;
            // Horizontal sweep: the same exact-equality edge switch into behavior 11 as in
            // updateEnemy.
            case 10:
                if (unit.behaviorTimer < params[0]) {
                    if (unit.spriteSet != 1)
                        unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                    if (unit.active) {
                        unit.setMoveDirection((byte) -1, (byte) 0);
                        unit.setDirection((byte)-1);
                        if (unit.posX == game.mapScene.hitBoxes[0][0])
                        {
                            unit.behavior = 11;
                            if (unit.groundY < target.groundY) {
                                unit.active = false;
                                unit.setMoveDirection((byte) 0, (byte) 1);
                            } else {
                                unit.setMoveDirection((byte) -1, (byte) -1);
                                unit.active = true;
                            }
                        }
                    } else if (!unit.active) {
                        unit.setMoveDirection((byte) 1, (byte) 0);
                        unit.setDirection((byte) 1);
                        if (unit.posX == game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2]) {
                            unit.behavior = 11;
                            if (unit.groundY < target.groundY) {
                                unit.active = false;
                                unit.setMoveDirection((byte) 0, (byte) 1);
                            } else {
                                unit.setMoveDirection((byte) -1, (byte) -1);
                                unit.active = true;
                            }
                        }
                    }
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
                return;
            // Vertical sweep: the same exact-equality edge switch back into behavior 10 as in
            // updateEnemy.
            case 11:
                if (unit.behaviorTimer < params[0]) {
                    if (unit.spriteSet != 1)
                        unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                    if (unit.active) {
                        unit.setMoveDirection((byte) 0, (byte) -1);
                        if (unit.groundY == game.mapScene.hitBoxes[0][1]) {
                            unit.behavior = 10;
                            if (unit.posX < target.posX) {
                                unit.active = false;
                                unit.setMoveDirection((byte) 1, (byte) 0);
                                unit.setDirection((byte) 1);
                            } else {
                                unit.active = true;
                                unit.setMoveDirection((byte) -1, (byte) 0);
                                unit.setDirection((byte)-1);
                            }
                        }
                    } else if (!unit.active) {
                        unit.setMoveDirection((byte) 0, (byte) 1);
                        if (unit.groundY == game.mapScene.hitBoxes[0][1] + game.mapScene.hitBoxes[0][3]) {
                            unit.behavior = 10;
                            if (unit.posX < target.posX) {
                                unit.active = false;
                                unit.setMoveDirection((byte) 1, (byte) 0);
                                unit.setDirection((byte) 1);
                            } else {
                                unit.active = true;
                                unit.setMoveDirection((byte) -1, (byte) 0);
                                unit.setDirection((byte)-1);
                            }
                        }
                    }
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
                return;
            // Keeps a distance from the target and then passes it by params[1], bounded by the
            // area edges, as in updateEnemy.
            case 12:
                if (unit.behaviorTimer < params[0]) {
                    if (Math.abs(unit.groundY - target.groundY) < params[2])
                        keepDistance(unit, params);
                    else if (unit.posX < target.posX + params[1] && !unit.active && unit.posX < game.mapScene.hitBoxes[0][0] + game.mapScene.hitBoxes[0][2]) {
                        if (unit.spriteSet != 1)
                            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                        unit.setMoveDirection((byte) 1, (byte) 0);
                        faceTarget(unit);
                    } else if (unit.posX > target.posX - params[1] && unit.active && unit.posX > game.mapScene.hitBoxes[0][0]) {
                        if (unit.spriteSet != 1)
                            unit.setState((byte) 1, (byte) 0, (byte) 0, 0);
                        unit.setMoveDirection((byte) -1, (byte) 0);
                        faceTarget(unit);
                    } else {
                        resetBehavior(unit);
                    }
                    unit.behaviorTimer++;
                } else {
                    resetBehavior(unit);
                }
        }
    }

    /**
     * Tries itemIds in order, and the first id that is both in the inventory and accepted by
     * useItem ends the search. Example: with itemIds {3, 4, 5} and only item 4 held, 3 is skipped,
     * 4 is used, and 5 is never tried. When nothing is used, the message chosen by kind is shown,
     * and for kinds 0 and 1 the matching delay is set.
     */
    public final void applyItems(Unit user, Unit receiver, byte[] itemIds, int kind)
    {
        // status starts nonzero so the loop runs. If no listed id is found at all, it stays -1 and
        // counts as a failure at the end.
        status = -1;
        index = 0;
        String text = "";
        while (status != 0 && index < itemIds.length)
        {
            // Find the inventory slot holding this item id, or -1.
            matchIndex = -1;
            // Linear search over the inventory slots; the first slot holding the id is used even
            // if later slots hold it too.
            for (byte slot = 0; slot < game.party.itemSlots.length; slot++)
            {
                // A slot whose first entry is -1 or lower counts as empty and is skipped.
                if (game.party.itemSlots[slot][0] > -1 && game.party.itemSlots[slot][0] == itemIds[index])
                {
                    matchIndex = slot;
                    break;
                }
            }
            if (matchIndex > -1)
            {
                // receiver.slot chooses who gets the effect. useItem reports the outcome through
                // actionBlocked rather than a return value.
                game.party.useItem(matchIndex, receiver.slot);
                // A nonzero status means this id was refused, and the loop goes on to the next id.
                status = game.party.actionBlocked;
                if (status == 0)
                {
                    // Starts the item cursor at the user's position, showing the used item's icon
                    // and moving it toward receiver.slot; cursorState 0 starts its sequence again.
                    game.battle.cursorVisible = true;
                    game.battle.cursorIcon = itemIds[index];
                    game.battle.cursorX = user.posX;
                    // Cursor start is the user's screen position: groundY lifted by posY (height)
                    // and headHeight, cast to short because the sum is an int.
                    game.battle.cursorY = (short)(user.groundY - user.posY - user.headHeight);
                    game.battle.cursorTarget = receiver.slot;
                    game.battle.cursorState = 0;
                    // The item name comes from column 0 of itemNames, indexed by the item id, and
                    // the unit name is put before it below.
                    text = new StringBuffer().append("Được sử dụng").append(game.party.itemNames[itemIds[index]][0]).toString();
                    // Use on itself is credited to the user's name, use on the other party slot to
                    // the receiver's name, so the message names whoever ends up affected.
                    if (user.slot == receiver.slot)
                        text = new StringBuffer().append(game.battle.unitNames[user.side]).append(text).toString();
                    else
                        text = new StringBuffer().append(game.battle.unitNames[receiver.side]).append(text).toString();
                    game.battle.showMessage(text);
                }
            }
            // index also moves on after a success, but status 0 ends the loop before the next id
            // is read.
            index++;
        }

        // A nonzero status here means no listed id was used, so text still holds its empty start
        // value until a kind-specific message replaces it.
        if (status != 0)
        {
            switch (kind)
            {
                case 0:
                    text = "Không khôi phục lại cuộc sống đạo cụ";
                    // A 10-tick delay is recorded for life-restoring items (kind 0); this class
                    // does not read it.
                    hpItemDelay = 10;
                    break;
                case 1:
                    text = "Không có đạo cụ để phục hồi mana";
                    // The same 10-tick delay is recorded for mana items (kind 1).
                    mpItemDelay = 10;
                    break;
            }
            game.battle.showMessage(text);
        }
    }
}
