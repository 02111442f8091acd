/**
 * A unit on the map: its cell and pixel position, facing, health and the stats of its kind.
 * Sides are 0 and 1 for the two armies and 2 for neutral units.
 */
public final class Unit {

    /**
     * The 8 facings as {dx, dy}, clockwise from up. Even entries are the four orthogonal steps.
     */
    public static final int[][] DIRECTIONS = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

    // type 4 lays, clears and exposes mines, drains water, and never attacks
    public static final int SAPPER = 4;
    /**
     * Compared against kind, not type; it is row 8 of KINDS.
     */
    public static final int MEDIC = 8;
    // sprite frames 0-7 are the facings; frame 8 is the wreck
    public static final int WRECK = 8;
    // pixels walked per update
    public static final int SPEED = 2;

    /**
     * One row per kind: type, movePoints, viewRange, range, ammo (shots per attack), weapons
     * against types 0, 1 and 2+, mobility, maxHp, imageBase, actionPoints, stealth. A kind with
     * range 0 never attacks.
     */
    private static final int[][] KINDS = {
        {0, 30, 3, 1, 3, 20, 8, 12, 10, 200, 90, 10, 0},    // 0 infantry
        {0, 30, 3, 1, 2, 15, 30, 25, 10, 200, 90, 10, 0},   // 1 rocket infantry
        {1, 60, 5, 1, 4, 15, 5, 10, 0, 250, 111, 10, 0},    // 2 scout car
        {1, 50, 3, 1, 2, 30, 30, 30, 0, 350, 122, 10, 0},   // 3 light tank
        {1, 40, 3, 1, 2, 40, 45, 40, 0, 500, 122, 10, 0},   // 4 heavy tank
        {2, 40, 3, 3, 2, 40, 30, 40, 0, 250, 131, 10, 0},   // 5 self-propelled gun
        {2, 40, 3, 4, 3, 35, 25, 35, 0, 200, 131, 10, 0},   // 6 rocket artillery
        {4, 40, 4, 0, 0, 0, 0, 0, 10, 200, 140, 10, 0},     // 7 sapper
        {3, 50, 3, 0, 0, 0, 0, 0, 0, 250, 140, 10, 0},      // 8 medic
        {3, 30, 4, 2, 4, 10, 10, 15, 0, 250, 158, 10, 0},   // 9 AA gun
        {3, 40, 5, 3, 2, 10, 15, 20, 0, 250, 158, 10, 0},   // 10 SAM vehicle
        {1, 50, 4, 1, 2, 30, 30, 30, 0, 300, 169, 10, 1},   // 11 stealth tank
        {1, 50, 6, 1, 2, 15, 10, 10, 0, 300, 111, 10, 0},   // 12 command car
    };

    public int id;
    public int kind;
    /**
     * kind indexes a KINDS row, and type is that row's first column. In the table, type 4 belongs
     * only to kind 7, so the SAPPER tests select exactly that kind.
     */
    public int type;
    /**
     * Holds the rank given to place; attack scales damage by (10 + xp) / 10.
     */
    public int xp;
    public int tileX;
    public int tileY;
    public byte side;
    /**
     * attack can drive health below zero, and it never sets dead; only remove does.
     */
    public int health;
    public int maxHp;
    public boolean canAct;
    public int movesLeft;
    public int movePoints;
    public int viewRange;
    public int range;
    public int ammo;
    public int[] weapons = new int[3];
    public int mobility;
    public int actionPoints;
    public int imageBase;
    public boolean stealth;
    /**
     * Turns left in which a stealth unit stays shown. attack sets it to 2, and resetTurn lowers it
     * by one.
     */
    public int stealthTimer;
    public int flashTimer;
    public int pixelX;
    public int pixelY;
    public boolean moving;
    public boolean turning;
    public int targetX;
    public int targetY;
    public int frame;
    public int targetFacing;
    public boolean dead;

    /**
     * Puts a unit from the level file on its cell, alive, at full health and able to act. rank is
     * kept in xp and adds 10% damage per step.
     */
    public void place(int col, int row, int id, int kind, byte side, int rank) {
        this.id = id;
        this.side = side;
        this.xp = rank;
        // setKind must come before health is set, because health starts at the maxHp that setKind
        // copies. resetTurn likewise takes movesLeft from the new movePoints.
        setKind(kind);
        GameCanvas world = GameCanvas.getInstance();
        setPosition(world.pixelXOf(col), world.pixelYOf(row));
        setFacing(0);
        this.health = this.maxHp;
        this.dead = false;
        this.moving = false;
        // stealthTimer is zeroed before resetTurn, so a placed unit starts with no turns of being
        // shown.
        this.stealthTimer = 0;
        this.flashTimer = 0;
        resetTurn();
    }

    public void setKind(int kind) {
        final int[] stats = KINDS[kind];
        this.kind = kind;
        this.type = stats[0];
        this.movePoints = stats[1];
        this.viewRange = stats[2];
        this.range = stats[3];
        this.ammo = stats[4];
        this.weapons[0] = stats[5];
        this.weapons[1] = stats[6];
        this.weapons[2] = stats[7];
        this.mobility = stats[8];
        this.maxHp = stats[9];
        this.imageBase = stats[10];
        this.actionPoints = stats[11];
        this.stealth = stats[12] != 0;
    }

    public void resetTurn() {
        this.canAct = true;
        this.movesLeft = this.movePoints;
        if (this.stealthTimer > 0) {
            --this.stealthTimer;
        }
    }

    /**
     * Squared tile distance, which callers compare with a squared radius. Example: from (1,1) to
     * (3,2) it is 4 + 1 = 5.
     */
    public int distanceSq(int x, int y) {
        return (this.tileX - x) * (this.tileX - x) + (this.tileY - y) * (this.tileY - y);
    }

    public boolean canHit(Unit t) {
        // Reach is a circle of radius range cells. Example: range 3 reaches an offset of (2,2),
        // since 8 <= 9, but not (3,1), since 10 > 9. Neutral units on side 2 differ from both
        // armies and so can be hit.
        return !this.dead && !t.dead && t.side != this.side && this.range > 0
                && distanceSq(t.tileX, t.tileY) <= this.range * this.range;
    }

    /**
     * Each shot does the weapon's value against the target's type, scaled by the attacker's
     * health and rank. A stealth unit shows itself for two turns after it fires.
     */
    public int attack(Unit t) {
        // Evaluated left to right in integer arithmetic, so each division truncates. Example:
        // infantry (ammo 3, weapon 20 against type 0) at 100 of 200 health with xp 2: 3*20*100 =
        // 6000, /200 = 30, *12 = 360, /10 = 36. Types 2 and above all use weapons[2].
        int damage = this.ammo * this.weapons[Math.min(t.type, 2)] * this.health / this.maxHp * (10 + this.xp) / 10;
        if (damage < 1) {
            damage = 1;
        }
        t.health -= damage;
        if (this.stealth) {
            this.stealthTimer = 2;
        }
        return damage;
    }

    public int heal(Unit t) {
        // Heals at most 100 per call and never past maxHp; a unit at full health gets 0.
        final int amount = Math.min(100, t.maxHp - t.health);
        t.health += amount;
        return amount;
    }

    public void remove() {
        this.dead = true;
        this.canAct = false;
        this.moving = false;
        this.turning = false;
        this.frame = WRECK;
    }

    public void fireAt(int x1, int y1, int x2, int y2) {
        setFacing(directionBetween(x1, y1, x2, y2));
    }

    public void moveTowards(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.moving = true;
    }

    public void stepMove() {
        // Each axis closes at most SPEED pixels per call, so a diagonal target is approached on
        // both axes at once. tileX and tileY keep the starting cell until the target is reached.
        this.pixelX += Math.max(-SPEED, Math.min(SPEED, this.targetX - this.pixelX));
        this.pixelY += Math.max(-SPEED, Math.min(SPEED, this.targetY - this.pixelY));
        if (this.pixelX == this.targetX && this.pixelY == this.targetY) {
            setPosition(this.targetX, this.targetY);
            this.moving = false;
        }
    }

    public void setPosition(int x, int y) {
        GameCanvas world = GameCanvas.getInstance();
        this.pixelX = x;
        this.pixelY = y;
        this.tileX = world.toTileX(x);
        this.tileY = world.toTileY(y);
    }

    public void turnTo(int facing) {
        this.targetFacing = facing;
        // turning is compared with the current frame, so asking for the facing already shown
        // starts no turn.
        this.turning = facing != this.frame;
    }

    /**
     * One eighth of a turn, the short way round.
     */
    public void stepTurn() {
        // diff is the clockwise distance in eighths, 0-7. Up to 4 it steps clockwise; otherwise it
        // steps back, since adding 7 is subtracting 1 mod 8. Example: frame 1 to facing 6 gives
        // diff 5, so the frames go 1, 0, 7, 6: three steps instead of five.
        final int diff = (this.targetFacing - this.frame + 8) % 8;
        if (diff != 0) {
            this.frame = (this.frame + (diff <= 4 ? 1 : 7)) % 8;
        }
        this.turning = this.frame != this.targetFacing;
    }

    public void setFacing(int facing) {
        this.frame = facing;
        this.targetFacing = facing;
    }

    /**
     * The facing whose step has the signs of the way from (x1, y1) to (x2, y2); 0 for one cell.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        // Only the signs count, so any offset maps to one of the 8 facings. Example: (2,2) to
        // (5,3) gives (1,1), which is index 3.
        final int dx = x2 > x1 ? 1 : x2 < x1 ? -1 : 0;
        final int dy = y2 > y1 ? 1 : y2 < y1 ? -1 : 0;
        for (int i = 0; i < DIRECTIONS.length; ++i) {
            if (DIRECTIONS[i][0] == dx && DIRECTIONS[i][1] == dy) {
                return i;
            }
        }
        return 0;
    }

    private boolean isNeighbour(int x, int y) {
        // Manhattan distance 1: the four orthogonal cells, never diagonals.
        return Math.abs(x - this.tileX) + Math.abs(y - this.tileY) == 1;
    }

    // lay a mine: sappers, on an empty passable neighbour
    public boolean canLayMineAt(int x, int y) {
        return this.type == SAPPER && isNeighbour(x, y) && GameCanvas.getInstance().tileMoveCost(x, y, true) < 100;
    }

    // clear a mine of either army that this side knows of
    public boolean canClearMineAt(int x, int y) {
        final SideController army = GameCanvas.getInstance().armies[this.side];
        // Mines of both armies are looked up with this army's team, so only mines that team knows
        // of can be cleared.
        return isNeighbour(x, y) && (army.mineKnownAt(x, y, army.team) || army.getOpponent().mineKnownAt(x, y, army.team));
    }

    // drain flooded water: sappers
    public boolean canDrainAt(int x, int y) {
        return this.type == SAPPER && isNeighbour(x, y) && GameCanvas.getInstance().terrainType(x, y) == 5;
    }

    public void drainAt(int x, int y) {
        GameCanvas.getInstance().drain(x, y);
    }

    // heal a damaged unit of this side: medics
    public boolean canHealAt(int x, int y) {
        final Unit t = GameCanvas.getInstance().unitAt(x, y);
        // The target must be a neighbour on the same side with health below maxHp.
        return this.kind == MEDIC && isNeighbour(x, y) && t != null && t.side == this.side && t.health < t.maxHp;
    }

    public boolean canClearMine() {
        return onNeighbour(0);
    }

    public boolean canLayMine() {
        return onNeighbour(1);
    }

    public boolean canHeal() {
        return onNeighbour(2);
    }

    public boolean canDrain() {
        return onNeighbour(3);
    }

    /**
     * Whether a command holds on one of the four neighbours: 0 clear a mine, 1 lay a mine,
     * 2 heal, 3 drain.
     */
    private boolean onNeighbour(int command) {
        // Stepping by 2 visits only the orthogonal entries, clockwise from up, and stops at the
        // first neighbour where the command holds.
        for (int i = 0; i < DIRECTIONS.length; i += 2) {
            final int x = this.tileX + DIRECTIONS[i][0];
            final int y = this.tileY + DIRECTIONS[i][1];
            if (command == 0 ? canClearMineAt(x, y) : command == 1 ? canLayMineAt(x, y) : command == 2 ? canHealAt(x, y) : canDrainAt(x, y)) {
                return true;
            }
        }
        return false;
    }
}
