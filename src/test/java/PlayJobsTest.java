/*
 * Plays one campaign through the running game by pressing keys as a player would, then reads the
 * canvas, armies and units to check what happened. All tests share the single game started in
 * start(), and no test restarts it. Each method therefore begins exactly where the method before
 * it stopped, which is why the fixed name order matters. The static helpers only forward to
 * GameJobsTest, so both suites press keys and wait the same way. Nearly every step is a key press
 * followed by waitMode or ready before any field is read.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Play on the map of one campaign, in name order. Level 1 (/level10): own ids 1 (2,8), 3 tank
 * (3,9), 2 (5,8); enemy ids 10 (2,1), 11 (5,1), 12 (4,2). The e_ test wins it, so the tests after
 * it play level 2 (/level9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest extends GameHarness {

    /**
     * g() returns the shared canvas. A change to any forwarded helper in GameJobsTest changes both
     * suites alike.
     */
    static GameCanvas g() { return game(); }
    static void waitMode(int mode) throws Exception { GameJobsTest.waitMode(mode); }
    static void ready() throws Exception { GameJobsTest.ready(); }
    static void cursorTo(int c, int r) throws Exception { GameJobsTest.cursorTo(c, r); }
    static Unit unit(int id) { return GameJobsTest.unit(id); }
    static void unitMenu(int id) throws Exception { GameJobsTest.unitMenu(id); }
    static boolean shown(Menu m, int id) { return GameJobsTest.shown(m, id); }

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class. Every test below depends on the position this one start
        // produces.
        bootGame();
        GameJobsTest.newGame(42);
        waitMode(36);
        choose(g().confirmMenu, 45);
        // Mode 33 alone does not end this wait; the image at baseImageCount must also be loaded.
        // It is given 20 seconds, far longer than the other waits.
        waitFor(() -> g().mode == 33 && g().images[GameCanvas.baseImageCount] != null, 20000);
        press(FIRE);
        waitMode(29);
        press(SOFT1);
        ready();
    }

    @Test
    public void a_selectReachWalkThroughFogAttackAndCounter() throws Exception {
        Unit inf = unit(1), foe = unit(10);
        // With the loop paused, enemy 10 is moved to (2,4), so that after the walk to (2,5) it
        // stands right next to the infantry.
        whilePaused(() -> foe.setPosition(g().pixelXOf(2), g().pixelYOf(4)));
        ready();
        assertSame("first unit selected", inf, g().units[g().armies[0].selectedIndex]);
        // Reach is the number of move points left on arrival: 30 on the unit's own cell, 10 less
        // for each plain cell north, 0 three cells out at (2,5), and -1 one cell beyond.
        assertEquals(30, g().getDistance(2, 8));
        assertEquals(20, g().getDistance(2, 7));
        assertEquals(0, g().getDistance(2, 5));
        assertEquals("beyond reach", -1, g().getDistance(2, 4));
        assertTrue("fogged", g().armies[0].unvisited[2][2] && g().armies[0].unvisited[2][4]);
        cursorTo(2, 5);
        press(FIRE);
        waitFor(() -> inf.tileY == 5, 5000);
        ready();
        assertEquals(2, inf.tileX);
        assertEquals(0, inf.movesLeft);
        // Both cells were fogged before the walk. Walking to (2,5) uncovers (2,2) and (2,4), three
        // and one cells ahead of where the unit stops.
        assertFalse("fog cleared on the way", g().armies[0].unvisited[2][2] || g().armies[0].unvisited[2][4]);
        cursorTo(2, 4);
        // Moving the cursor onto the enemy's cell switches cursorMode to 2 before fire is pressed.
        assertEquals("target frame", 2, g().cursorMode);
        press(FIRE);
        waitFor(() -> inf.health < 200, 10000);
        ready();
        // Three shots of 20 take the defender from 200 to 140. Its answer is scaled by its
        // remaining health: 3 x 20 x 140/200 = 42, which leaves the attacker at 200 - 42 = 158.
        assertEquals("3 shots x 20", 140, foe.health);
        assertEquals("counter 3 x 20 x 140/200", 158, inf.health);
        // Army 0's experience grows by the 60 damage it dealt, not by the counterattack it took.
        assertEquals(60, g().armies[0].xp[0]);
        assertFalse(inf.canAct);
    }

    @Test
    public void b_commandMenuAndHintKey() throws Exception {
        SideController a = g().armies[0];
        Unit sapper = unit(2), foe = unit(11);
        // Unit 2 becomes kind 7, the kind RulesTest uses as a sapper.
        whilePaused(() -> sapper.setKind(7));
        ready();
        // hint "next unit" until the sapper is picked, which opens its command menu
        for (int i = 0; i < 4 && g().mode != 20; i++) {
            assertEquals(54, g().dialogId);
            // The expected index is read before the press because SOFT2 moves the selection. With
            // nothing selected there is nothing to compare.
            int next = a.selectedIndex < 0 ? -1 : a.nextUnitIndex(a.selectedIndex);
            press(SOFT2);
            // The wait ends either on the command menu (mode 20) or back in mode 5 with army 0 in
            // state 10 and not finished.
            waitFor(() -> g().mode == 20 || g().mode == 5 && a.state == 10 && !a.finished, 5000);
            if (next >= 0) {
                assertEquals(next, a.selectedIndex);
            }
            Unit u = g().units[a.selectedIndex];
            assertTrue(u.canAct && u.side == 0);
            assertEquals("camera follows", u.tileX + "," + u.tileY, g().cursorTileX() + "," + g().cursorTileY());
        }
        assertEquals(20, g().mode);
        Menu m = g().unitCommandMenu;
        assertSame(sapper, g().lastUnit);
        // This unit's command menu shows only items 33 and 36. RulesTest uses 34 to heal and 37 to
        // clear a mine.
        assertTrue(shown(m, 33) && shown(m, 36));
        assertFalse(shown(m, 34) || shown(m, 35) || shown(m, 37));
        choose(m, 36);
        waitMode(5);
        // Item 36 puts army 0 in state 17. The neighbouring cell (5,7), one step from the sapper
        // at (5,8), then reads 10.
        assertEquals(17, a.state);
        assertEquals("neighbour marked", 10, g().getDistance(5, 7));
        cursorTo(5, 7);
        press(FIRE);
        ready();
        assertTrue("mine laid", a.mineKnownAt(5, 7, 0));
        assertFalse(sapper.canAct);
        // an enemy next to the tank: the hint becomes "next target"
        whilePaused(() -> foe.setPosition(g().pixelXOf(3), g().pixelYOf(8)));
        press(SOFT2);
        ready();
        assertEquals(55, g().dialogId);
        // After enemy 11 is placed at (3,8) beside the tank, the hint switches to dialog 55 with
        // one target counted.
        assertEquals(1, g().targetCount);
        press(SOFT2);
        ready();
        // A second SOFT2 jumps the cursor onto that target and sets cursorMode 2.
        assertEquals("3,8", g().cursorTileX() + "," + g().cursorTileY());
        assertEquals(2, g().cursorMode);
        // The enemy goes back to (5,1), so no target remains while the turn is wound down.
        whilePaused(() -> foe.setPosition(g().pixelXOf(5), g().pixelYOf(1)));
        // tapping each selected unit again finishes it; then the hint ends the turn
        for (int i = 0; i < 8 && g().dialogId != 61; i++) {
            // With nothing selected, SOFT2 picks the next unit. Otherwise firing on the selected
            // unit's own cell finishes it. Dialog 61 must appear within 8 rounds.
            if (a.selectedIndex < 0) {
                press(SOFT2);
            } else {
                Unit u = g().units[a.selectedIndex];
                cursorTo(u.tileX, u.tileY);
                press(FIRE);
            }
            ready();
        }
        assertEquals(61, g().dialogId);
        press(SOFT2);
        // With no per-step check, the helper waits through army 1's turn. Afterwards turnIndex is
        // 2 and the sapper can act again.
        GameJobsTest.enemyTurn(null);
        assertEquals(2, g().turnIndex);
        assertTrue(sapper.canAct);
    }

    @Test
    public void c_unitMenuItems() throws Exception {
        ready();
        press(SOFT1);
        waitMode(22);
        // Every item from 15 to 25 except 22 must be visible in the unit menu.
        for (int id : new int[] {15, 16, 17, 18, 19, 20, 21, 23, 24, 25}) {
            assertTrue("item " + id, shown(g().unitMenu, id));
        }
        press(SOFT2);
        waitMode(5);
        // Each item is opened from mode 5 and its screen is left with FIRE or SOFT2. This puts the
        // walk back in play mode before the next item.
        unitMenu(15);
        waitMode(5);
        unitMenu(17);
        waitMode(28);
        press(FIRE);
        waitMode(5);
        unitMenu(18);
        waitMode(23);
        choose(g().actionMenu, 41);
        waitMode(22);
        press(SOFT2);
        waitMode(5);
        unitMenu(19);
        waitMode(29);
        // Item 19 shows texts 124, 125 and 126 in turn, and FIRE closes each one.
        for (int id = 124; id <= 126; id++) {
            GameJobsTest.assertText(id);
            press(FIRE);
        }
        waitMode(5);
        ready();
        // The info screen describes the hovered unit if there is one, else the selected unit. Its
        // text id is 99 plus that unit's kind.
        int hover = g().hoverIdx >= 0 ? g().hoverIdx : g().armies[0].selectedIndex;
        unitMenu(20);
        waitMode(34);
        GameJobsTest.assertText(99 + g().units[hover].kind);
        press(SOFT2);
        waitMode(5);
        unitMenu(21);
        waitMode(37);
        press(FIRE);
        waitMode(5);
        // Going to the main menu with item 23 and resuming with item 26 must leave the snapshot
        // unchanged.
        String before = GameJobsTest.snapshot();
        unitMenu(23);
        waitMode(1);
        choose(g().mainMenu, 26);
        ready();
        assertEquals("resumed as it was", before, GameJobsTest.snapshot());
        unitMenu(24);
        waitMode(42);
        GameJobsTest.assertText(75);
        press(SOFT2);
        waitMode(5);
        unitMenu(25);
        waitMode(31);
        press(SOFT2);
        waitMode(5);
        ready();
    }

    @Test
    public void d_reconFliesFromTheMinimapAndLands() throws Exception {
        ready();
        SideController a = g().armies[0];
        assertTrue("enemy at (5,1) hidden", a.unvisited[5][1]);
        unitMenu(18);
        waitMode(23);
        Menu m = g().actionMenu;
        assertTrue(shown(m, 38) && shown(m, 41));
        assertFalse("level 1 has no fighter or bomber", shown(m, 39) || shown(m, 40));
        // Item 38 opens the minimap in mode 32. SOFT1 there launches the flight at the cursor's
        // column 5, with attackType 0 on row 9, and puts army 1 in state 31.
        choose(m, 38);
        waitMode(32);
        cursorTo(5, 4);
        press(SOFT1);
        waitMode(5);
        assertEquals("recon in the air", 0, a.attackType);
        assertEquals(5, a.column);
        assertEquals("starts at the bottom row", 9, a.currentRow);
        assertEquals("other side warned", 31, g().armies[1].state);
        press(SOFT1);
        waitMode(22);
        assertFalse("one strike at a time", shown(g().unitMenu, 18));
        // Ending the turn with item 16 lets the flight move during army 1's turn. Every step
        // records army 0's current row.
        choose(g().unitMenu, 16);
        Set<Integer> rows = new TreeSet<Integer>();
        GameJobsTest.enemyTurn(() -> rows.add(a.currentRow));
        // The flight stops on row 4, the row picked on the minimap, and must have passed at least
        // one row strictly between 9 and 4.
        assertEquals(4, a.currentRow);
        assertTrue("flew up the column: " + rows, rows.contains(9) && rows.stream().anyMatch(r -> r > 4 && r < 9));
        assertFalse("target area uncovered", a.unvisited[5][1]);
    }

    @Test
    public void e_minimapPanningUnitInfoSequencesAndRange() throws Exception {
        ready();
        press('*');
        waitMode(28);
        // Holding LEFT and UP for 800 ms reaches the top-left corner, and RIGHT for as long
        // reaches maxCameraX. DOWN held for only 300 ms must stop short of maxCameraY.
        GameJobsTest.hold(LEFT, 800);
        GameJobsTest.hold(UP, 800);
        assertEquals(0, g().cameraX + g().cameraY);
        GameJobsTest.hold(RIGHT, 800);
        assertEquals(g().maxCameraX, g().cameraX);
        GameJobsTest.hold(DOWN, 300);
        assertTrue(g().cameraY > 0 && g().cameraY < g().maxCameraY);
        // While panning, the cursor is kept on the tile row under cameraY + 66, snapped to that
        // tile's top pixel.
        assertEquals("cursor follows the view", g().pixelYOf(g().toTileY(g().cameraY + 66)), g().cursorPixelY);
        press(FIRE);
        waitMode(5);
        Unit tank = unit(3);
        cursorTo(tank.tileX, tank.tileY);
        ready();
        // keyPressed is called directly, and '#' is held for 200 ms while the red pixels are
        // counted again. The count must rise by more than 40.
        int plain = GameJobsTest.redPixels();
        g().keyPressed('#');
        Thread.sleep(200);
        int held = GameJobsTest.redPixels();
        g().keyReleased('#');
        assertTrue("range circle while '#' is held: " + plain + " -> " + held, held > plain + 40);
        press('0');
        waitMode(34);
        GameJobsTest.assertText(102);
        assertArrayEquals(new int[] {50, 3, 2, 1, 30, 30, 30, 0}, g().statsBuffer);
        // Each arrow key moves statsScroll by one: two DOWN presses give 2 and one UP gives 1.
        press(DOWN, DOWN);
        assertEquals(2, g().statsScroll);
        press(UP);
        assertEquals(1, g().statsScroll);
        press(SOFT2);
        waitMode(5);
        press('0');
        waitMode(34);
        // From the info screen the keys 9, 1, 1 return to play mode with every cell of army 0's
        // map cleared.
        press('9', '1', '1');
        waitMode(5);
        for (int x = 0; x < g().mapWidth; x++) {
            for (int y = 0; y < g().mapHeight; y++) {
                assertFalse("fog gone", g().armies[0].unvisited[x][y]);
            }
        }
        press('0');
        waitMode(34);
        // RIGHT, 3, 9, DOWN from the info screen lead to mode 40 and text 128. SOFT1 then shows
        // text 114 in mode 33, and FIRE then SOFT1 start level 2.
        press(RIGHT, '3', '9', DOWN);
        waitMode(40);
        GameJobsTest.assertText(128);
        press(SOFT1);
        waitMode(33);
        GameJobsTest.assertText(114);
        press(FIRE);
        waitMode(29);
        press(SOFT1);
        ready();
        assertEquals(2, g().level);
    }

    @Test
    public void f_computerArmyPlaysItsTurnAndHandsBack() throws Exception {
        ready();
        Unit tank = unit(22);
        // The squared distance to (4,6) is taken before the turn, so the move can be judged
        // afterwards.
        int d0 = tank.distanceSq(4, 6);
        assertEquals("5,2", tank.tileX + "," + tank.tileY);
        unitMenu(16);
        Set<Integer> states = new HashSet<Integer>();
        Set<String> cursor = new HashSet<String>();
        // The check runs on every step of the enemy turn but records only while army 1 is active:
        // each state it passes through and each cursor cell.
        GameJobsTest.enemyTurn(() -> {
            if (g().activeArmy == 1) {
                states.add(g().armies[1].state);
                cursor.add(g().cursorTileX() + "," + g().cursorTileY());
            }
        });
        assertTrue("walked: " + states, states.contains(11));
        assertTrue("tank moved toward its goal (4,6)", tank.distanceSq(4, 6) < d0);
        assertTrue("camera followed it", cursor.contains(tank.tileX + "," + tank.tileY));
        assertEquals(2, g().turnIndex);
        // The loop assumes army 0's units fill indices 0 to unitCount - 1 of g().units.
        for (int i = 0; i < g().armies[0].unitCount; i++) {
            assertTrue(g().units[i].canAct);
        }
    }

    @Test
    public void y_decliningANewCampaignKeepsTheLevelInProgress() throws Exception {
        ready();
        // The experience is cloned before leaving, so the resumed level can be compared against
        // it.
        int[] xp = g().armies[0].xp.clone();
        unitMenu(23);
        waitMode(1);
        // Asking for a new game while a level is in progress leads to mode 25. SOFT2 declines and
        // returns to the main menu, where item 26 resumes play.
        GameJobsTest.newGame(42);
        waitMode(25);
        press(SOFT2);
        waitMode(1);
        choose(g().mainMenu, 26);
        ready();
        assertEquals(2, g().level);
        assertFalse(g().multiplayer);
        assertArrayEquals(xp, g().armies[0].xp);
        assertFalse("the next level keeps the experience", g().needsReload);
    }

    @Test
    public void z_saveFromUnitMenuThenExitSavesTheLevel() throws Exception {
        ready();
        // The first int of the saved head is 0 before any save on this level, and turnIndex 2
        // after item 22 saves.
        assertEquals(0, GameJobsTest.saveHead("CompanyLevel")[0]);
        unitMenu(22);
        waitMode(5);
        assertEquals("saved at turn 2", 2, GameJobsTest.saveHead("CompanyLevel")[0]);
        Unit u = unit(1);
        // Health 61 is set after the save, so only the save written on exit can hold it.
        whilePaused(() -> u.health = 61);
        unitMenu(25);
        waitMode(31);
        press(SOFT1);
        // Exit has finished once the mode is 38 and the game thread is gone.
        waitFor(() -> g().mode == 38 && g().gameThread == null, 5000);
        // The record starts with the turn and 12 skipped bytes. It then holds 9-byte entries (an
        // int and 5 bytes) up to the int -666. After that come unitCount entries of 35 bytes each:
        // an int id, 20 bytes, an int health and 7 bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameJobsTest.record("CompanyLevel")));
        assertEquals(2, in.readInt());
        in.skipBytes(12);
        while (in.readInt() != -666) {
            in.skipBytes(5);
        }
        int hp = -1;
        for (int i = 0; i < g().unitCount; i++) {
            int id = in.readInt();
            in.skipBytes(20);
            int health = in.readInt();
            in.skipBytes(7);
            // hp keeps the health of whichever entry has id 1, wherever that entry sits in the
            // list.
            hp = id == 1 ? health : hp;
        }
        assertEquals("exit saved the level as it was", 61, hp);
        assertEquals(2, GameJobsTest.record("options")[5]);
    }
}
