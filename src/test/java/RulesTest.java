/*
 * Checks the game's rules on a live GameCanvas. Each test first builds a position by loading a
 * level and overwriting terrain, units, mines and fog through fields. It then either calls canvas
 * and army methods directly or fires on cells in mode 5 and waits for army 0 to settle. All tests
 * share g and the two armies a and b; level() re-reads a and b, and park() holds the loop in mode
 * 15 whenever fields are changed. call() reaches private GameCanvas methods by reflection.
 * random() pins GameCanvas.random, which is what makes every damage number below exact.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the campaign rests on, checked in a loaded level of the running game. Each test reloads
 * a level file with the game loop parked (mode 15); walks and fights are then played in mode 5
 * with the fire key, as a player does.
 */
public class RulesTest extends GameHarness {

    /**
     * Shared by every test. a and b are only set by level(), so a test must load a level before
     * using them.
     */
    static GameCanvas g;
    static SideController a;
    static SideController b;

    @BeforeClass
    public static void boot() throws Exception {
        g = bootGame();
        g.musicOn = false;
        g.vibrateOn = false;
        // Three FIRE presses, then one more on each poll until mode 5 appears. This walks past the
        // opening screens within 20 seconds.
        press(FIRE, FIRE, FIRE);
        waitFor(() -> {
            if (g.mode != 5) {
                press(FIRE);
            }
            return g.mode == 5;
        }, 20000);
        park();
    }

    // ---- helpers --------------------------------------------------------------------------

    static Object call(String name, Object... args) throws Exception {
        // Matches on name and parameter count only, so the first declared method with that count
        // is used. setAccessible opens private methods, and invoke unboxes arguments for primitive
        // parameters.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(g, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void park() throws Exception {
        // Pauses only when the loop is not already in mode 15. The 150 ms sleep gives the game
        // thread time to stop before any field is written.
        if (g.mode != 15) {
            g.pause();
        }
        Thread.sleep(150);
    }

    /** Loads a level file as leaving mode 4 does and starts army 0's turn, loop parked. */
    static void level(String file) throws Exception {
        park();
        // Both byte arguments are 22. The loaded level replaces units, terrain, mines and the
        // script.
        call("loadLevel", file, (byte) 22, (byte) 22);
        g.multiplayer = false;
        g.activeArmy = 0;
        g.playerArmy = 0;
        // The turn count starts at 0 and pathLength -1 leaves no path selected.
        g.turnIndex = 0;
        g.pathLength = -1;
        a = g.armies[0];
        b = g.armies[1];
        // Experience is cleared so every xp assertion starts from zero. finished is reset after
        // beginTurn, so army 0 still takes input.
        a.clearExperience();
        a.beginTurn();
        a.finished = false;
        random(Integer.MAX_VALUE / 2);
    }

    /** nextInt() fixed; MAX/2 makes randomInt(90) 45, randomInt(4) 2 and randomInt(2) 1. */
    static void random(final int v) {
        // Only the no-argument nextInt() is replaced. The Random's other methods still draw from
        // its own seed.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    static Unit u(int id) {
        return g.units[g.unitIndexById(id)];
    }

    static int idx(Unit x) {
        // Finds the unit's slot by identity among the first unitCount entries, or returns -1.
        for (int i = 0; i < g.unitCount; ++i) {
            if (g.units[i] == x) {
                return i;
            }
        }
        return -1;
    }

    /** Gives unit id a new kind and cell, keeping its side. */
    static Unit put(int id, int kind, int x, int y) {
        Unit x0 = u(id);
        // The unit keeps its own id and side, so the tests can retype and move it in place without
        // adding a unit.
        x0.place(x, y, id, kind, x0.side, 0);
        return x0;
    }

    static void fill(int tile) {
        for (int x = 0; x < g.mapWidth; ++x) {
            for (int y = 0; y < g.mapHeight; ++y) {
                // Sets every cell to the same tile id; the tests use 22 as plain.
                g.terrain[x][y] = (byte) tile;
            }
        }
    }

    static void fog(SideController s, boolean on) {
        for (int x = 0; x < g.mapWidth; ++x) {
            for (int y = 0; y < g.mapHeight; ++y) {
                // true marks a cell as unseen by that side and false as seen, over the whole map.
                s.unvisited[x][y] = on;
            }
        }
    }

    static void select(Unit x) {
        // The old path is cleared before selectUnitAt computes reach, and the tests read that
        // reach with getDistance. If selecting opened the command menu (mode 20), the mode is set
        // back to 15 so the loop stays parked.
        a.selectedIndex = idx(x);
        g.clearPathing();
        g.selectUnitAt(a.selectedIndex, true);
        if (g.mode == 20) {
            g.mode = 15;
        }
    }

    /** Selects the unit and presses fire on the cell in play mode, then waits for army 0 to idle. */
    static void order(Unit x, int col, int row) throws Exception {
        select(x);
        fireOn(col, row);
        waitFor(() -> {
            // Army states 32 and 33 wait for FIRE, so it is pressed through them. The order is
            // done when play mode is left, or when army 0 is back in state 10 with no path and the
            // unit has stopped moving.
            if (a.state == 32 || a.state == 33) {
                press(FIRE);
            }
            return g.mode != 5 || a.state == 10 && g.pathLength < 0 && !x.moving;
        }, 20000);
        park();
    }

    /** Puts the cursor on the cell in play mode and presses fire there. */
    static void fireOn(int col, int row) throws Exception {
        g.cursorPixelX = g.pixelXOf(col);
        g.cursorPixelY = g.pixelYOf(row);
        // Scrolling, target directions and finished are all reset before mode 5 is set. This makes
        // each press start from the same state.
        g.scrollDirection = 0;
        g.targetDirections = 0;
        a.finished = false;
        g.mode = 5;
        press(FIRE);
    }

    static void attack(Unit att, Unit def) throws Exception {
        // The target cell is uncovered for army 0 first, so the fire lands on a seen enemy.
        a.unvisited[def.tileX][def.tileY] = false;
        order(att, def.tileX, def.tileY);
    }

    /** Runs one step of a strike as a turn start does, until it flies, bombs or is stopped. */
    static void fly(SideController s) throws Exception {
        // Works the way a turn start does: one advancePath, then updates every 2 ms while the
        // state is 24 or 22. The loop fails if that takes more than 10 seconds.
        s.advancePath();
        final long end = System.currentTimeMillis() + 10000;
        while (s.state == 24 || s.state == 22) {
            s.update();
            Thread.sleep(2);
            assertTrue("strike never settled", System.currentTimeMillis() < end);
        }
    }

    /** Ends army 0's turn from the unit menu; army 1 plays until army 0's turn, loop parked. */
    static void endTurn() throws Exception {
        g.mode = 5;
        // SOFT1 opens the unit menu (mode 22) and item 16 ends the turn. While army 1 plays, FIRE
        // answers mode 29 and army 0's states 32 and 33, until army 0 is active in mode 5, for at
        // most 30 seconds.
        press(SOFT1);
        waitMode(22, 3000);
        choose(g.unitMenu, 16);
        waitFor(() -> g.activeArmy == 1, 5000);
        waitFor(() -> {
            if (g.mode == 29 || g.mode == 5 && (a.state == 32 || a.state == 33)) {
                press(FIRE);
            }
            return g.activeArmy == 0 && g.mode == 5;
        }, 30000);
        park();
    }

    static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    // ---- reach, path and terrain ----------------------------------------------------------

    @Test
    public void reachFollowsMovePointsTerrainCostsAndBlockers() throws Exception {
        level("/level10");
        fill(22);
        Unit tank = put(3, 3, 3, 5);
        select(tank);
        // 50 points on plain (20 a cell for mobility 0): two cells out, never three
        for (int x = 0; x < g.mapWidth; ++x) {
            for (int y = 0; y < g.mapHeight; ++y) {
                int d = manhattan(x, y, 3, 5);
                // For example, one cell away reads 50 - 20 = 30, two away reads 10, and three away
                // reads -1.
                assertEquals("reach at " + x + "," + y, d <= 2 ? 50 - 20 * d : -1, g.getDistance(x, y));
            }
        }
        // terrain class of the cell entered: tile id -> points left for the tank, for infantry
        int[][] table = {{22, 30, 20}, {39, 40, 20}, {63, 20, 10}, {19, 35, 20}, {50, -1, -1}, {16, -1, -1},
            {35, -1, -1}, {75, -1, -1}, {74, -1, -1}, {76, -1, -1}};
        for (int[] row : table) {
            // Only the cell east of the unit, (4,5), gets the tile. The unit is re-put and
            // reselected as tank (kind 3) and infantry (kind 0), so reach is recomputed each time.
            // Tile 63 costs the tank 30 and infantry 20, and -1 means the cell cannot be entered.
            g.terrain[4][5] = (byte) row[0];
            put(3, 3, 3, 5);
            select(tank);
            assertEquals("tank onto tile " + row[0], row[1], g.getDistance(4, 5));
            put(3, 0, 3, 5);
            select(tank);
            assertEquals("infantry onto tile " + row[0], row[2], g.getDistance(4, 5));
        }
        // Puts the test cell back to plain.
        g.terrain[4][5] = 22;
        // a road north: 10 a cell, so five cells; the path climbs back to the unit one cell a step
        for (int y = 0; y < 5; ++y) {
            g.terrain[3][y] = 39;
        }
        put(3, 3, 3, 5);
        select(tank);
        // Each of the five road cells costs 10, so (3,0) is reached with 50 - 5 x 10 = 0 points
        // left.
        assertEquals(0, g.getDistance(3, 0));
        g.selectTile(3, 0);
        assertEquals(5, g.pathLength);
        // Entry 0 is the target (3,0) and entry 5 is the unit's own cell (3,5). Each entry's reach
        // is 10 times its index.
        for (int i = 0; i <= 5; ++i) {
            assertEquals(3, g.path[i][0]);
            assertEquals(i, g.path[i][1]);
            assertEquals(10 * i, g.getDistance(g.path[i][0], g.path[i][1]));
        }
        g.selectTile(0, 0);
        assertEquals("no path to a cell out of reach", -1, g.pathLength);
        // units, own mines and exposed enemy mines block; a hidden enemy mine does not
        put(10, 0, 3, 2);
        // Army 0's own mine sits at (2,5) and army 1's mines at (3,6) and (4,5). exposed[1]
        // expects b's second mine, at (4,5), to be in slot 1.
        a.layMine(2, 5);
        b.layMine(3, 6);
        b.layMine(4, 5);
        b.exposed[1] = true;
        select(tank);
        assertEquals(-1, g.getDistance(3, 2));
        assertEquals("no way past the blocking unit", -1, g.getDistance(3, 1));
        assertEquals(-1, g.getDistance(2, 5));
        assertEquals(-1, g.getDistance(4, 5));
        // The hidden mine at (3,6) is costed as plain: 50 - 20 = 30.
        assertEquals(30, g.getDistance(3, 6));
        g.selectTile(3, 1);
        assertEquals(-1, g.pathLength);
    }

    // ---- fog and mines --------------------------------------------------------------------

    @Test
    public void walkingClearsFogMinesStopAndSappersExpose() throws Exception {
        level("/level10");
        fill(22);
        Unit walker = put(1, 0, 1, 7);
        // Everything is fogged, then floodFill clears every cell within 3 of the start at (1,7).
        fog(a, true);
        a.floodFill(1, 7, 3);
        order(walker, 1, 4);
        assertEquals(1, walker.tileX);
        assertEquals(4, walker.tileY);
        // Three plain cells at 10 each use all 30 points.
        assertEquals("all 30 points spent", 0, walker.movesLeft);
        for (int x = 0; x < g.mapWidth; ++x) {
            for (int y = 0; y < g.mapHeight; ++y) {
                boolean seen = false;
                for (int r = 4; r <= 7; ++r) {
                    // A cell counts as seen if it lies within 3 steps of any cell the walker stood
                    // on, from (1,7) to (1,4).
                    seen |= manhattan(x, y, 1, r) <= 3;
                }
                assertEquals("fog at " + x + "," + y, !seen, a.unvisited[x][y]);
            }
        }

        // a hidden enemy mine on the way: the walk ends on it, 90 + randomInt(90) damage, mine gone
        level("/level10");
        fill(22);
        walker = put(1, 0, 1, 7);
        b.layMine(1, 5);
        order(walker, 1, 4);
        // The fixed random gives randomInt(90) = 45, so the mine deals 90 + 45 = 135 and leaves
        // 200 - 135 = 65. The walk stops on the mine's cell.
        assertEquals(5, walker.tileY);
        assertEquals(200 - 135, walker.health);
        assertFalse(walker.dead);
        // Two plain cells cost 20 of the 30 points.
        assertEquals("points left where it stopped", 10, walker.movesLeft);
        assertFalse(b.mineKnownAt(1, 5, 1));
        Unit weak = put(2, 0, 5, 7);
        // With health exactly equal to the 135 damage, the unit is left at 0.
        weak.health = 135;
        b.layMine(5, 6);
        order(weak, 5, 5);
        assertEquals(6, weak.tileY);
        assertTrue("a mine that takes all its health leaves a wreck", weak.dead);
        assertEquals(Unit.WRECK, weak.frame);

        // a sapper exposes enemy mines on cleared cells within its view, at turn start
        level("/level10");
        fill(22);
        fog(a, true);
        Unit sapper = put(3, 0, 3, 6);
        // floodFill clears 4 around the unit, and (3,1), five away, is cleared by hand.
        a.floodFill(3, 6, 4);
        a.unvisited[3][1] = false;
        b.layMine(3, 2); // cleared, 4 away: just in view
        b.layMine(6, 4); // in view (3, 2 away) but fogged
        b.layMine(3, 1); // cleared but 5 away
        // The first turn start, with the unit still kind 0, exposes nothing. Putting it back as
        // kind 7 makes it a sapper, and the second turn start exposes only (3,2).
        a.beginTurn();
        assertFalse("only a sapper exposes", b.mineKnownAt(3, 2, 0));
        assertEquals("a hidden mine does not block", 10, g.tileMoveCost(3, 2, true));
        put(3, 7, 3, 6);
        assertEquals(Unit.SAPPER, sapper.type);
        a.beginTurn();
        assertTrue(b.mineKnownAt(3, 2, 0));
        // 1000 is the cost that makes the reach search treat the cell as blocked.
        assertEquals("an exposed mine blocks", 1000, g.tileMoveCost(3, 2, true));
        assertFalse(b.mineKnownAt(6, 4, 0));
        assertFalse(b.mineKnownAt(3, 1, 0));
    }

    // ---- strikes --------------------------------------------------------------------------

    @Test
    public void strikesFlyBombAndAreIntercepted() throws Exception {
        // bomber: warns the other side, flies up 8 rows to row 1, bombs around (2, 1)
        level("/level10");
        Unit target = u(10);
        b.layMine(2, 1);
        // Type 2 is the bomber aimed at (2,1). Starting the strike sets army 1 to state 31.
        a.startPath(g.pixelXOf(2), g.pixelYOf(1), 2);
        assertEquals("the other side is warned", 31, b.state);
        fly(a);
        assertEquals(1, a.currentRow);
        assertEquals(10, a.state);
        assertTrue("the unit on the bombed cell is a wreck", target.dead);
        assertFalse("the mine on the bombed cell is gone", b.mineKnownAt(2, 1, 1));
        // (5,0) is 3 + 1 = 4 steps from (2,1) and is cleared; (7,0), 5 + 1 = 6 steps away, stays
        // fogged.
        assertFalse("fog cleared 4 around the target", a.unvisited[5][0]);
        assertTrue(a.unvisited[7][0]);
        fly(a); // next turn: no shots left, so it heads home to its edge row
        assertEquals(g.mapHeight - 1, a.currentRow);
        // One more step on the edge row ends the strike with attackType -1.
        a.advancePath();
        assertEquals("the strike ends at its edge", -1, a.attackType);

        // recon: at most 8 rows a turn, clearing fog 4 around every row it enters
        level("/level10");
        fog(a, true);
        a.startPath(g.pixelXOf(6), g.pixelYOf(0), 0);
        fly(a);
        assertEquals(0, a.attackType);
        assertEquals(1, a.currentRow);
        // The flight is in column 6. Column 2, four columns away, is clear on rows 1 to 8, while
        // column 1, five away, stays fogged.
        for (int y = 1; y < 9; ++y) {
            assertFalse(a.unvisited[2][y]);
            assertTrue(a.unvisited[1][y]);
        }

        // anti-air: kind 9 reaches 2 cells, kind 10 reaches 3; any other kind lets it pass
        int[][] cases = {{9, 6, 1}, {9, 7, 0}, {10, 7, 1}};
        for (int[] c : cases) {
            level("/level10");
            Unit aa = put(11, c[0], c[1], 4);
            a.startPath(g.pixelXOf(4), g.pixelYOf(1), 2);
            fly(a);
            if (c[2] == 1) {
                assertEquals(-1, a.attackType);
                // The gun stands on row 4, the first row of the flight that it reaches.
                assertEquals("stopped on the first row in reach", 4, a.currentRow);
                assertEquals("bad news for the striker", 23, a.state);
                assertEquals(4, a.cooldown);
                assertFalse("the gun's cell is seen", a.unvisited[aa.tileX][aa.tileY]);
                assertEquals("good news for the gunner", 26, b.state);
                assertEquals(2, b.effectType);
            } else {
                assertEquals(1, a.currentRow);
                assertEquals(2, a.attackType);
            }
        }

        // the other side's fighter in flight shoots it down within 88 pixels, not at 88
        for (int col = 4; col >= 0; col -= 4) {
            level("/level10");
            // Army 1's fighter (type 1) is parked on row 4. In column 4 it is in line with the
            // bomber; in column 0 it is four columns off.
            b.startPath(g.pixelXOf(col), g.pixelYOf(8), 1);
            b.currentRow = 4;
            b.posY = g.pixelYOf(4) + 20; // level with the bomber where it enters row 4
            // Starting b's fighter warns army 0 the way a's bomber warned army 1 above. a's state
            // is therefore set back to 10 before its own strike starts.
            a.state = 10;
            a.startPath(g.pixelXOf(4), g.pixelYOf(1), 2);
            fly(a);
            if (col == 4) {
                assertEquals(-1, a.attackType);
                assertEquals(23, a.state);
                assertEquals(26, b.state);
                assertEquals(1, b.attackType);
            } else {
                assertEquals(2, a.attackType);
                assertEquals(1, a.currentRow);
            }
        }
    }

    // ---- flood and drain ------------------------------------------------------------------

    @Test
    public void floodingDrownsAndDrainingRestores() throws Exception {
        level("/level10");
        fill(22);
        // Each entry is column, row and tile. Tiles 19 to 21 form one bed from (1,3) to (3,4);
        // (6,3) also has tile 20 but is not joined to it.
        int[][] bed = {{1, 3, 19}, {2, 3, 20}, {3, 3, 21}, {3, 4, 19}};
        for (int[] c : bed) {
            g.terrain[c[0]][c[1]] = (byte) c[2];
        }
        g.terrain[6][3] = 20;
        Unit drowned = put(11, 0, 2, 3);
        Unit dry = put(1, 0, 1, 4);
        b.layMine(3, 4);
        int slot = 0;
        // Finds the slot army 1 used for the mine at (3,4), so it can be marked exposed and the
        // mark checked again after the flood.
        while (b.slotFree[slot] || b.mineCells[slot][0] != 3 || b.mineCells[slot][1] != 4) {
            ++slot;
        }
        b.exposed[slot] = true;
        a.layMine(6, 3);
        // Flooding from (2,3) spreads over the joined bed, lowering each tile id by 3 and giving
        // terrain type 5.
        g.floodAt(2, 3);
        for (int[] c : bed) {
            assertEquals("flooded " + c[0] + "," + c[1], c[2] - 3, g.terrain[c[0]][c[1]]);
            assertEquals(5, g.terrainType(c[0], c[1]));
        }
        assertEquals("a bed not joined stays dry", 20, g.terrain[6][3]);
        assertTrue(drowned.dead);
        assertFalse(dry.dead);
        assertFalse("a mine under water is gone", b.mineKnownAt(3, 4, 1));
        assertFalse("its slot keeps no exposed mark for the next mine laid in it", b.exposed[slot]);
        // Army 0's mine on the dry cell (6,3) survives.
        assertTrue(a.mineKnownAt(6, 3, 0));
        select(dry);
        assertEquals("water is out of reach", -1, g.getDistance(1, 3));
        // (0,4) is plain, so infantry reaches it with 30 - 10 = 20.
        assertEquals(20, g.getDistance(0, 4));

        // Draining from any cell of the bed, here (3,4), restores every original tile.
        g.drain(3, 4);
        for (int[] c : bed) {
            assertEquals(c[2], g.terrain[c[0]][c[1]]);
        }
        select(dry);
        assertEquals(20, g.getDistance(1, 3));

        // a sapper drains water next to it by its command; other units cannot
        g.floodAt(2, 3);
        // dry, at (1,4), is next to water but is not a sapper. The sapper at (0,3) is next to
        // (0,4), which is plain, and to (1,3), which is water.
        Unit sapper = put(2, 7, 0, 3);
        assertFalse(dry.canDrainAt(1, 3));
        assertFalse(sapper.canDrainAt(0, 4));
        assertTrue(sapper.canDrainAt(1, 3));
        a.current = sapper;
        // beginMove(29, 1, 3) starts the drain directly, and up to 40 updates bring army 0 back to
        // state 10.
        a.beginMove(29, 1, 3);
        for (int i = 0; i < 40 && a.state != 10; ++i) {
            a.update();
        }
        for (int[] c : bed) {
            assertEquals(c[2], g.terrain[c[0]][c[1]]);
        }
        assertFalse(sapper.canAct);
        assertEquals(0, sapper.movesLeft);
    }

    /** Fire on the unit, pick the command in its menu, then fire on the cell it applies to. */
    static void command(Unit x, int item, int col, int row) throws Exception {
        // With no selection, fire on the unit's own cell selects it and opens its command menu in
        // mode 20.
        a.selectedIndex = -1;
        fireOn(x.tileX, x.tileY);
        waitMode(20, 3000);
        choose(g.unitCommandMenu, item);
        waitMode(5, 3000);
        park();
        fireOn(col, row);
        // The command is done once army 0 is back in state 10 and the unit can no longer act.
        waitFor(() -> a.state == 10 && !x.canAct, 5000);
        park();
    }

    @Test
    public void commandsHealAndClearMines() throws Exception {
        level("/level10");
        fill(22);
        Unit medic = put(1, 8, 3, 6);
        Unit hurt = put(2, 0, 3, 5);
        // A medic (kind 8) stands next to infantry at 150 health; item 34 on that cell heals it.
        hurt.health = 150;
        Unit sapper = put(3, 7, 6, 6);
        // An own mine at (6,5) sits next to the sapper at (6,6); item 37 on that cell clears it.
        a.layMine(6, 5);
        assertTrue(medic.canHeal());
        assertFalse("a medic lays no mines", medic.canLayMine());
        command(medic, 34, 3, 5);
        assertEquals("healed up to full health", 200, hurt.health);

        assertTrue(sapper.canClearMine());
        command(sapper, 37, 6, 5);
        assertFalse("the mine is cleared", a.mineKnownAt(6, 5, 0));
        assertEquals("a sapper clears it unharmed", 200, sapper.health);
    }

    @Test
    public void scriptedArmyStrikesAndAttacksOnItsTurn() throws Exception {
        level("/level10");
        fill(22);
        Unit ours = put(1, 0, 3, 6);
        Unit theirs = put(11, 0, 3, 5);
        fog(b, false);
        // Only active[2] is left on, and the strike position (5,7) is set on the ScriptedArmy.
        b.active[0] = b.active[1] = false;
        b.active[2] = true;
        ((ScriptedArmy) b).strikeX = 5;
        ((ScriptedArmy) b).strikeY = 7;
        endTurn();
        assertEquals("its bomber is out", 2, b.attackType);
        assertEquals("aimed at its strike position", 5, b.column);
        // targetRow is in pixels, so it is turned back into a tile row before comparing.
        assertEquals(7, g.toTileY(b.targetRow));
        assertTrue("it attacked the unit it could hit", ours.health < 200);
        assertFalse(theirs.canAct);
    }

    @Test
    public void scriptedArmyWalksEachUnitWithinItsOwnReach() throws Exception {
        // level 2: the infantry's walk leaves reach cells that overlap the second army's units
        level("/level9");
        // Walks army 0's unit 2 first, so army 1 plays from the position that walk leaves.
        order(u(2), 6, 7);
        endTurn();
        // Every pair of living units must sit on different cells.
        for (int i = 0; i < g.unitCount; ++i) {
            for (int k = i + 1; k < g.unitCount; ++k) {
                assertFalse("two units on one cell", !g.units[i].dead && !g.units[k].dead
                        && g.units[i].tileX == g.units[k].tileX && g.units[i].tileY == g.units[k].tileY);
            }
        }
    }

    // ---- combat and experience ------------------------------------------------------------

    @Test
    public void attacksDamageCounterWreckAndTrainArmyZero() throws Exception {
        level("/level10");
        fill(22);
        // self-propelled gun, rank 1, half health, 2 cells away: 2 shots x 40 x 1/2 x 1.1 = 44;
        // infantry cannot answer at that range
        Unit gun = put(3, 5, 3, 5);
        // Rank 1 multiplies the damage by 1.1 and half health by 1/2, which gives the 44 in the
        // comment above.
        gun.xp = 1;
        gun.health = 125;
        Unit foot = put(10, 0, 3, 3);
        // 970 + 44 = 1014 crosses 1000, giving level 1 with 14 left over.
        a.xp[2] = 970;
        attack(gun, foot);
        assertEquals(200 - 44, foot.health);
        assertEquals("out of range, no counterattack", 125, gun.health);
        assertFalse(gun.canAct);
        assertEquals("level reached at 1000", 1, a.levels[2]);
        assertEquals(14, a.xp[2]);

        // adjacent infantry: 3 x 20 x 30/200 = 9; the answer 3 x 20 x 191/200 = 57 wrecks it
        Unit weak = put(1, 0, 1, 6);
        weak.health = 30;
        Unit enemy = put(11, 0, 1, 5);
        attack(weak, enemy);
        assertEquals(191, enemy.health);
        assertTrue("countered to a wreck", weak.dead);
        assertEquals(Unit.WRECK, weak.frame);
        assertFalse("the defender's side now sees the attacker", b.unvisited[1][6]);
        // The 9 that weak dealt counts for army 0; the 57 it took does not.
        assertEquals("only army 0's own hits count", 9, a.xp[0]);

        // a hit to exactly 0 leaves a wreck and no answer; at level 5 experience is not kept
        Unit killer = put(2, 0, 5, 6);
        Unit car = put(12, 2, 5, 5);
        car.health = 24; // 3 x 8 against type 1
        // At level 5 the 24 dealt is not added, and the 40 already held drops to 0.
        a.levels[0] = 5;
        a.xp[0] = 40;
        attack(killer, car);
        assertTrue(car.dead);
        assertEquals(200, killer.health);
        assertEquals(5, a.levels[0]);
        assertEquals(0, a.xp[0]);

        // one answer ends the exchange: 3 x 20 = 60, answered 3 x 20 x 140/200 = 42
        level("/level10");
        fill(22);
        Unit left = put(1, 0, 1, 6);
        Unit right = put(11, 0, 1, 5);
        attack(left, right);
        assertEquals(140, right.health);
        assertEquals(158, left.health);
    }

    // ---- win and loss types ---------------------------------------------------------------

    static boolean won() throws Exception {
        // isWon and isLost are private, so they are reached through call() and unboxed.
        return (Boolean) call("isWon");
    }

    static boolean lost() throws Exception {
        return (Boolean) call("isLost");
    }

    static void move(Unit x, int col, int row) {
        // Moves the unit by the pixel position of the cell.
        x.setPosition(g.pixelXOf(col), g.pixelYOf(row));
    }

    @Test
    public void everyWinAndLossType() throws Exception {
        // every campaign level loads both armies and a script with its victory text
        for (String file : new String[] {"/level1", "/level2", "/level3", "/level4", "/level5", "/level6",
                "/level7", "/level8", "/level9", "/level10"}) {
            level(file);
            assertTrue(file, a.unitCount > 0 && b.unitCount > 0 && won() == false && lost() == false);
            boolean victory = false;
            for (int[] entry : g.script) {
                // An entry starting with -2 must point, through entry[2] + 124, at a text that
                // exists.
                victory |= entry[0] == -2 && TextData.texts[entry[2] + 124] != null;
            }
            assertTrue(file + " victory text", victory);
        }

        // win 0: every enemy unit dead; loss 0: only losing every own unit
        level("/level10");
        assertEquals(0, g.winType);
        assertEquals(0, g.lossType);
        u(10).remove();
        u(11).remove();
        assertFalse(won());
        u(12).remove();
        assertTrue(won());
        u(1).remove();
        u(2).remove();
        assertFalse(lost());
        u(3).remove();
        assertTrue(lost());

        // win 1: 3 of units 100-102 dead; loss 1: unit 1 dead
        level("/level1");
        assertEquals(1, g.winType);
        assertEquals(1, g.lossType);
        u(100).remove();
        u(102).remove();
        assertFalse(won());
        assertFalse(lost());
        u(101).remove();
        assertTrue(won());
        u(1).remove();
        assertTrue(lost());
        // With both a win and a loss true, endTurn goes to mode 40; with only the loss it goes to
        // mode 41.
        g.endTurn();
        assertEquals("a win is checked before a loss", 40, g.mode);
        level("/level1");
        u(1).remove();
        g.endTurn();
        assertEquals(41, g.mode);

        // win 2: 2 of units 1-3 inside columns 4-7, rows 1-3, edges included;
        // loss 2: 2 of enemy units 63-65 inside columns 4-7, rows 12-14
        level("/level2");
        assertEquals(2, g.winType);
        assertEquals(2, g.lossType);
        // (7,3) and (4,1) lie on the edges of the area and count; (8,3) lies outside it.
        move(u(1), 7, 3);
        move(u(2), 8, 3);
        assertFalse(won());
        move(u(3), 4, 1);
        assertTrue(won());
        // (7,12) and (5,14) count, while (3,13) is one column left of the area.
        move(u(63), 7, 12);
        move(u(64), 3, 13);
        assertFalse(lost());
        move(u(65), 5, 14);
        assertTrue(lost());

        // win 3: one of the player's own mines inside columns 4-7, rows 2-3
        level("/level3");
        assertEquals(3, g.winType);
        // Army 1's mine inside the area does not count, and neither does army 0's mine in column
        // 8.
        b.layMine(5, 2);
        a.layMine(8, 3);
        assertFalse(won());
        a.layMine(4, 2);
        assertTrue(won());
        a.clearMine(4, 2);
        assertFalse("a cleared mine no longer counts", won());
        // Parks the loop again after the direct endTurn calls above.
        park();
    }

    // ---- save and load --------------------------------------------------------------------

    static String snapshot() {
        // Dumps everything a save must restore as one string: each unit by array slot, both
        // armies' strike fields, all 15 mine slots and the fog, army 1's script actions, army 0's
        // xp and levels, the terrain, the turn and the cursor. Comparing two dumps shows whether
        // the states match exactly.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.unitCount; ++i) {
            Unit x = g.units[i];
            s.append(i).append(':').append(x.id).append(',').append(x.tileX).append(',').append(x.tileY).append(',')
                .append(x.pixelX).append(',').append(x.pixelY).append(',').append(x.kind).append(',').append(x.health)
                .append(',').append(x.dead).append(',').append(x.canAct).append(',').append(x.movesLeft).append(',')
                .append(x.side).append(',').append(x.frame).append('\n');
        }
        for (SideController s0 : g.armies) {
            s.append(s0.firstIndex + " " + s0.unitCount + " " + s0.selectedIndex + " " + s0.attackType + " " + s0.column
                + " " + s0.currentRow + " " + s0.posX + " " + s0.posY + " " + s0.startX + " " + s0.targetRow + " "
                + s0.direction + " " + s0.cooldown + " " + s0.state + " " + s0.nextState + " " + s0.shotCount + "\n");
            for (int i = 0; i < 15; ++i) {
                s.append(s0.mineCells[i][0] + "," + s0.mineCells[i][1] + s0.slotFree[i] + s0.exposed[i] + ";");
            }
            for (int x = 0; x < g.mapWidth; ++x) {
                for (int y = 0; y < g.mapHeight; ++y) {
                    s.append(s0.unvisited[x][y] ? '1' : '0');
                }
            }
            s.append('\n');
        }
        // Casts the second army to ScriptedArmy.
        ScriptedArmy sa = (ScriptedArmy) b;
        for (int i = 0; i < sa.unitCount; ++i) {
            s.append(sa.actionTypes[i] + "/" + sa.actionA[i] + "/" + sa.actionB[i] + "/" + sa.actionTargets[i][0] + ","
                + sa.actionTargets[i][1] + " ");
        }
        for (int i = 0; i < 4; ++i) {
            s.append(a.xp[i] + "/" + a.levels[i] + " ");
        }
        for (int x = 0; x < g.mapWidth; ++x) {
            for (int y = 0; y < g.mapHeight; ++y) {
                s.append(g.terrain[x][y]).append(',');
            }
        }
        return s.append(g.turnIndex + " " + g.cursorPixelX + " " + g.cursorPixelY).toString();
    }

    @Test
    public void saveThenLoadRestoresTheBattle() throws Exception {
        level("/level10");
        // Tile 19 at (3,5) is flooded, so the saved terrain holds water.
        g.terrain[3][5] = 19;
        g.floodAt(3, 5);
        move(u(1), 1, 7);
        u(1).health = 77;
        u(11).remove();
        u(3).canAct = false;
        u(3).movesLeft = 20;
        u(12).frame = 5;
        a.layMine(4, 4);
        b.layMine(6, 6);
        b.exposed[0] = true;
        a.floodFill(4, 4, 2);
        // A fighter is started and stepped twice, so the save holds a strike in flight.
        a.startPath(g.pixelXOf(3), g.pixelYOf(2), 1);
        a.advancePath();
        a.update();
        a.update();
        a.xp[0] = 123;
        a.levels[0] = 2;
        a.xp[3] = 7;
        ScriptedArmy sa = (ScriptedArmy) b;
        sa.actionTypes[1] = 6;
        sa.actionA[1] = 3;
        sa.actionB[1] = 4;
        sa.actionTargets[1][0] = 5;
        sa.actionTargets[1][1] = 3;
        // The turn and the cursor are set last, just before the snapshot.
        g.turnIndex = 5;
        g.moveCursor(g.pixelXOf(2), g.pixelYOf(3));
        String saved = snapshot();
        call("writeSave", "CompanyLevel");

        level("/level10");
        Unit first = g.units[0];
        // Swapping slots 0 and 4 makes the snapshot differ by unit order alone. The load must put
        // every unit back into its saved slot.
        g.units[0] = g.units[4];
        g.units[4] = first;
        assertNotEquals(saved, snapshot());
        call("loadSave", "CompanyLevel");
        assertEquals(saved, snapshot());
        assertEquals("flooded cell stays water", 5, g.terrainType(3, 5));
        assertEquals(1, u(1).tileX);
        assertEquals(6, ((ScriptedArmy) b).actionTypes[1]);
    }

    // ---- menus ----------------------------------------------------------------------------

    @Test
    public void menusSkipHiddenItemsAndScrollToTheSelection() throws Exception {
        park();
        Menu m = g.unitMenu; // items 15-25, six rows shown
        // The disabled flags are copied here and put back in finally, so the shared menu is left
        // as it was.
        boolean[] kept = m.disabled.clone();
        try {
            for (int i = 0; i < m.itemCount; ++i) {
                // Hides the items at indices 1, 4 and 5, leaving 0, 2, 3 and 6 to 10.
                m.disabled[i] = i == 1 || i == 4 || i == 5;
            }
            assertEquals(6, m.visibleCount);
            m.scrollOffset = 0;
            m.selectId(15);
            // Each pair is selectedIndex and scrollOffset after a DOWN press. scrollOffset is an
            // item index, and six shown rows are counted from it skipping hidden items. At index
            // 9, offset 1 shows 2, 3, 6, 7, 8 and 9. At 10, offset 3 shows 3 and 6 to 10, and DOWN
            // on the last item stays there.
            int[][] down = {{2, 0}, {3, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 1}, {10, 3}, {10, 3}};
            for (int[] d : down) {
                m.move(false);
                assertEquals(d[0], m.selectedIndex);
                assertEquals(d[1], m.scrollOffset);
            }
            // Going up, the offset stays at 3 until index 2 is selected, then drops to 2, and to 0
            // at index 0.
            int[][] up = {{9, 3}, {8, 3}, {7, 3}, {6, 3}, {3, 3}, {2, 2}, {0, 0}, {0, 0}};
            for (int[] d : up) {
                m.move(true);
                assertEquals(d[0], m.selectedIndex);
                assertEquals(d[1], m.scrollOffset);
            }
            m.selectId(25);
            assertEquals(10, m.selectedIndex);
            assertEquals(3, m.scrollOffset);
            // refresh moves off a hidden item: to the next one, or back at the end
            m.setHidden(25, true);
            // Hiding the selected last item moves the selection back to 9 with offset 1, which
            // again shows six rows.
            m.refresh();
            assertEquals(9, m.selectedIndex);
            assertEquals(1, m.scrollOffset);
            m.selectId(17);
            m.setHidden(17, true);
            // Hiding item 17 at index 2 moves the selection forward to index 3 with offset 0.
            m.refresh();
            assertEquals(3, m.selectedIndex);
            assertEquals(0, m.scrollOffset);

            // the same through the keys, in the unit menu of a campaign turn
            level("/level10");
            // enterMode is private and is reached by reflection.
            call("enterMode", 22);
            int before = m.selectedIndex;
            press(DOWN);
            assertTrue(m.selectedIndex > before);
            assertFalse(m.disabled[m.selectedIndex]);
            press(UP);
            assertEquals(before, m.selectedIndex);
        } finally {
            park();
            g.unitMenu.disabled = kept;
        }
    }

    // ---- text wrapping and scrolling ------------------------------------------------------

    static class Recorder extends Graphics {
        /**
         * Records each string drawn with its y and keeps the last anchor. Colour and font calls do
         * nothing.
         */
        final List<String> text = new ArrayList<String>();
        final List<Integer> ys = new ArrayList<Integer>();
        int anchor;

        public void drawString(String s, int x, int y, int anchor) {
            text.add(s);
            ys.add(y);
            this.anchor = anchor;
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font f) {
        }
    }

    @Test
    public void textWrapsToTheWidthAndScrolls() throws Exception {
        park();
        ImageFont f = g.font;
        Font font = ImageFont.font;
        // Each pair is a text id and the width it is wrapped to, in pixels.
        int[][] uses = {{95, 112}, {96, 112}, {76, 106}, {123, 108}, {113, 108}};
        for (int[] use : uses) {
            int id = use[0];
            int w = use[1];
            String t = TextData.texts[id];
            f.setText(id, w, 50);
            StringBuilder all = new StringBuilder();
            int lines = 0;
            // Every line must fit the width and be as long as possible: adding the next character
            // of the text would overflow it. Joined together, the non-empty lines must give back
            // the whole text.
            for (String line : f.lines) {
                assertNotNull(line);
                assertTrue(id + " too wide: " + line, font.stringWidth(line) <= w);
                if (line.length() > 0) {
                    ++lines;
                    all.append(line);
                    if (all.length() < t.length()) {
                        assertTrue(id + " broke early", font.stringWidth(line + t.charAt(all.length())) > w);
                    }
                }
            }
            assertEquals(t, all.toString());
            // scrolling stops at an end; past a page of text the last line can reach the top
            f.setScroll(0);
            f.scrollDown(1000);
            int end = f.scrollOffset;
            assertTrue(end >= 0);
            // scrollOffset counts 8-pixel steps. With more than five lines, 8 x end must reach
            // (fontHeight + 1) x (lines - 1), the top of the last line.
            if (lines > 5) {
                assertTrue(id + " cannot scroll to its end", (ImageFont.fontHeight + 1) * (lines - 1) <= 8 * end);
            }
            f.scrollDown(1);
            assertEquals(end, f.scrollOffset);
            f.scrollUp(1000);
            assertEquals(0, f.scrollOffset);
            // setScroll clamps to the range 0 to end.
            f.setScroll(-3);
            assertEquals(0, f.scrollOffset);
            f.setScroll(end + 3);
            assertEquals(end, f.scrollOffset);
        }
        f.setText(95, 108, 50);
        f.setScroll(0);
        Recorder top = new Recorder();
        f.drawScrolled(top, 10, 70, Graphics.LEFT);
        f.setScroll(3);
        Recorder down = new Recorder();
        f.drawScrolled(down, 10, 70, Graphics.LEFT);
        // The anchor drawn with is LEFT | TOP even though only LEFT was passed.
        assertEquals(Graphics.LEFT | Graphics.TOP, down.anchor);
        assertEquals(70, (int) top.ys.get(0));
        for (int i = 0; i < f.lines.length; ++i) {
            assertEquals(f.lines[i], down.text.get(i));
            assertEquals(70 + (ImageFont.fontHeight + 1) * i, (int) top.ys.get(i));
            // Scroll 3 moves every line up 3 x 8 = 24 pixels.
            assertEquals("three steps of 8 pixels", top.ys.get(i) - 24, (int) down.ys.get(i));
        }
    }

    // ---- resources ------------------------------------------------------------------------

    @Test
    public void aLateResourceLoadsAfterAnEarlierOne() throws Exception {
        park();
        // Image 191 is cleared first, so the assertion shows it was loaded by the second call.
        g.images[191] = null;
        // leaving and entering the ending as the game does: image 3, then the late image 191
        call("loadImages", 3, 1);
        call("loadImages", 191, 1);
        assertNotNull(g.images[191]);
    }
}
