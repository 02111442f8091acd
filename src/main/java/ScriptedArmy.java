/**
 * The campaign's second army, played by the program on its turn through the same states that
 * the player's input drives. slotUnits keeps the unit of each slot, so a unit's orders stay with
 * it when sortFrom reorders the block.
 *
 * Orders (actionTypes): 1 holds; 3 walks to its target cell, then hunts; 4 walks to its target
 * cell and holds there; 5 holds for A more rounds, then acts as 3; 6 walks to its target cell
 * and holds there for B more rounds, then hunts; any other value hunts: it walks toward the
 * nearest enemy it can see, and holds while it sees none. C is an alert radius for 5 and 6: a
 * seen enemy within C cells makes the unit hunt at once. Every unit attacks what it can hit.
 */
public class ScriptedArmy extends SideController {

    /**
     * Slot s of every order array belongs to slotUnits[s]. A unit's slot is unrelated to its
     * position in world.units.
     */
    public Unit[] slotUnits = new Unit[20];
    public int[] actionTypes = new int[20];
    public int[] actionA = new int[20];
    public int[] actionB = new int[20];
    public int[] actionC = new int[20];
    public int[][] actionTargets = new int[20][2];
    // the cell this army's air strikes aim at
    public int strikeX;
    public int strikeY;

    private Unit acting;
    /**
     * Allows one air-strike check per turn; beginTurn clears it.
     */
    private boolean strikeChecked;

    /**
     * Resets the army as SideController.reset does and clears its orders.
     */
    public final void place(int first, int count, short team) {
        this.reset(first, count, team, true);
        // All 20 slots are emptied, so any orders written before place are lost.
        for (int s = 0; s < this.slotUnits.length; ++s) {
            this.slotUnits[s] = null;
            this.actionTypes[s] = this.actionA[s] = this.actionB[s] = this.actionC[s] = 0;
            this.actionTargets[s][0] = this.actionTargets[s][1] = 0;
        }
    }

    /**
     * Gives every unit of the block a slot; a recruited unit takes the first free one.
     */
    public final void initSlots() {
        for (int i = this.firstIndex; i < this.firstIndex + this.unitCount; ++i) {
            this.slotOf(this.world.units[i]);
        }
    }

    public final void prepareSave() {
        this.initSlots();
    }

    private int slotOf(Unit u) {
        int free = -1;
        // Scans from the top down, so free ends as the lowest empty slot. A unit that already has
        // a slot gets that slot back unchanged.
        for (int s = this.slotUnits.length - 1; s >= 0; --s) {
            if (this.slotUnits[s] == u) {
                return s;
            }
            if (this.slotUnits[s] == null) {
                free = s;
            }
        }
        this.slotUnits[free] = u;
        return free;
    }

    /**
     * Counts down the rounds of units that wait (5) or hold at their target (6).
     */
    public int beginTurn() {
        for (int s = 0; s < this.slotUnits.length; ++s) {
            final Unit u = this.slotUnits[s];
            if (u != null && !u.dead) {
                // Only these two orders count down: 5 on every turn the unit lives, 6 only on
                // turns it starts on its target cell. Example: order 6 with B 2 holds on arrival;
                // the next turn B becomes 1 and it still holds; the turn after, B is 0 and goalOf
                // makes it hunt.
                if (this.actionTypes[s] == 5 && this.actionA[s] > 0) {
                    --this.actionA[s];
                } else if (this.actionTypes[s] == 6 && this.actionB[s] > 0 && this.atTarget(s, u)) {
                    --this.actionB[s];
                }
            }
        }
        // Clearing acting makes act pick the first unit that can still act.
        this.acting = null;
        this.strikeChecked = false;
        return super.beginTurn();
    }

    /**
     * Acts whenever the shared states are idle (state 10) and the camera has arrived. A message
     * (state 33) is drawn only for the player's army, so this army does not wait on one.
     */
    public void update() {
        if (this.state == 10 && !this.finished) {
            this.act();
        }
        if (this.state == 33) {
            // A zero deadline closes the message at once, so this army's turn is not held up by
            // state 33.
            this.deadline = 0L;
        }
        super.update();
    }

    // Keys pressed during this army's turn only close a message.
    public void handleKey(short keyCode) {
        if (this.state == 32 || this.state == 33) {
            this.deadline = 0L;
        }
    }

    public void setInputMode(short inputState) {
    }

    private void act() {
        if (!this.strikeChecked) {
            this.strikeChecked = true;
            // Checked once per turn, before any unit moves. active[2] is preferred when both are
            // set, and the strike cell is converted to pixels for startPath.
            if ((this.active[1] || this.active[2]) && this.attackType < 0 && this.cooldown <= 0) {
                this.startPath(this.world.pixelXOf(this.strikeX), this.world.pixelYOf(this.strikeY), this.active[2] ? 2 : 1);
                return;
            }
        }
        final Unit u = this.acting;
        // A new unit is needed when none has been picked this turn, the last one died, or it has
        // used up its turn.
        if (u == null || u.dead || !u.canAct) {
            // The next unit is chosen; the camera goes to it first.
            for (int i = this.firstIndex; i < this.firstIndex + this.unitCount; ++i) {
                if (!this.world.units[i].dead && this.world.units[i].canAct) {
                    this.acting = this.world.units[i];
                    this.selectedIndex = i;
                    // Setting finished stops act until it is cleared again, which gives the camera
                    // time to reach the unit; acting stays set, so the same unit is played next.
                    this.finished = true;
                    return;
                }
            }
            this.world.endTurn();
            return;
        }
        // Attacking comes before moving, so a unit with a target in reach fires from where it
        // stands. A unit that has just walked is checked for a target again the next time act
        // runs.
        final Unit target = this.targetOf(u);
        if (target != null) {
            this.current = u;
            this.lastTarget = target;
            this.world.clearPathing();
            u.turnTo(Unit.directionBetween(u.tileX, u.tileY, target.tileX, target.tileY));
            // State 11 and then nextState 12 are the same state sequence that the player's input
            // drives for an attack.
            this.nextState = 12;
            this.state = 11;
            this.world.cursorMode = 2;
            return;
        }
        // Walking is tried only while movesLeft equals movePoints. Otherwise, or when there is no
        // goal or no closer cell, canAct is cleared and the unit is done for the turn.
        if (u.movesLeft == u.movePoints) {
            final int[] goal = this.goalOf(this.slotOf(u), u);
            if (goal != null && this.walkTowards(u, goal[0], goal[1])) {
                return;
            }
        }
        u.canAct = false;
    }

    /**
     * Starts the walk to the reachable cell nearest the goal; false when the unit is already
     * there.
     */
    private boolean walkTowards(Unit u, int goalX, int goalY) {
        this.world.clearPathing();
        this.world.selectUnitAt(this.selectedIndex, true);
        int bestX = u.tileX;
        int bestY = u.tileY;
        int best = this.distanceSq(u.tileX, u.tileY, goalX, goalY);
        for (int x = 0; x < this.world.mapWidth; ++x) {
            for (int y = 0; y < this.world.mapHeight; ++y) {
                final int d = this.distanceSq(x, y, goalX, goalY);
                // Starting from the unit's own cell, a reachable cell wins when it is strictly
                // closer to the goal, or equally close with a larger distanceMap value. Example:
                // unit at (2,2), goal (6,2), cells (3,2) and (4,2) reachable: the squared
                // distances are 16, 9 and 4, so (4,2) is chosen.
                if (this.world.distanceMap[x][y] >= 0 && (d < best || d == best && this.world.distanceMap[x][y] > this.world.distanceMap[bestX][bestY])) {
                    best = d;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        if (bestX == u.tileX && bestY == u.tileY) {
            return false;
        }
        this.world.selectTile(bestX, bestY);
        // After the decrement, path[pathLength] is the cell the unit turns toward before state 11
        // moves it. nextState 10 returns the army to idle, so act runs again for the same unit.
        --this.world.pathLength;
        this.current = u;
        u.turnTo(Unit.directionBetween(u.tileX, u.tileY, this.world.path[this.world.pathLength][0], this.world.path[this.world.pathLength][1]));
        this.nextState = 10;
        this.state = 11;
        this.world.cursorMode = 0;
        return true;
    }

    private int distanceSq(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    private boolean atTarget(int s, Unit u) {
        return u.tileX == this.actionTargets[s][0] && u.tileY == this.actionTargets[s][1];
    }

    /**
     * The cell the unit walks toward under its orders, or null to hold. Orders that are done
     * change into the ones that follow them.
     */
    private int[] goalOf(int s, Unit u) {
        final Unit enemy = this.nearestEnemy(u);
        // The alert check runs first, so a waiting or holding unit that sees an enemy within C
        // cells hunts even with rounds left. Example: with C 3, an enemy 2 across and 2 down gives
        // 8, which is within 9, so the order becomes 0.
        if ((this.actionTypes[s] == 5 || this.actionTypes[s] == 6) && enemy != null
                && u.distanceSq(enemy.tileX, enemy.tileY) <= this.actionC[s] * this.actionC[s]) {
            this.actionTypes[s] = 0;
        }
        // These changes are written back into actionTypes and last until place clears them: 5
        // becomes 3 when A runs out, 6 becomes hunting when B does, and 3 becomes hunting at its
        // target.
        if (this.actionTypes[s] == 5 && this.actionA[s] <= 0) {
            this.actionTypes[s] = 3;
        }
        if (this.actionTypes[s] == 6 && this.actionB[s] <= 0) {
            this.actionTypes[s] = 0;
        }
        if (this.actionTypes[s] == 3 && this.atTarget(s, u)) {
            this.actionTypes[s] = 0;
        }
        switch (this.actionTypes[s]) {
            case 1:
            case 5:
                return null;
            case 3:
            case 4:
            case 6:
                // Order 4 has no follow-up, so a unit under it stays at its target.
                return this.atTarget(s, u) ? null : this.actionTargets[s];
            default:
                return enemy == null ? null : new int[]{enemy.tileX, enemy.tileY};
        }
    }

    /**
     * The nearest living enemy on a cell this army can see.
     */
    private Unit nearestEnemy(Unit u) {
        final SideController opp = this.getOpponent();
        Unit nearest = null;
        for (int i = opp.firstIndex; i < opp.firstIndex + opp.unitCount; ++i) {
            final Unit e = this.world.units[i];
            // A cell counts as seen when unvisited is false. Ties in distance keep the earlier
            // unit in the block.
            if (!e.dead && !this.unvisited[e.tileX][e.tileY] && (nearest == null || u.distanceSq(e.tileX, e.tileY) < u.distanceSq(nearest.tileX, nearest.tileY))) {
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * The weakest enemy on a cell this army can see that the unit can hit.
     */
    private Unit targetOf(Unit u) {
        final SideController opp = this.getOpponent();
        Unit target = null;
        for (int i = opp.firstIndex; i < opp.firstIndex + opp.unitCount; ++i) {
            final Unit e = this.world.units[i];
            // Dead enemies are not tested here, but canHit rejects them. Among hittable enemies
            // the lowest health wins, and ties keep the earlier unit.
            if (!this.unvisited[e.tileX][e.tileY] && u.canHit(e) && (target == null || e.health < target.health)) {
                target = e;
            }
        }
        return target;
    }
}
