/*
 * Drives one seeded game through its menus in a fixed order, each test starting where the previous
 * one left off, so the tests cannot run alone or out of order. Start-up is traced in the
 * background and checked by the first test. The helpers open menus by id, wait for mode numbers
 * and texts, read record stores and hold the loop still while they change units. Level state is
 * compared through snapshot and through the first ints of the level save.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The menus of one game, in name order: start-up, help, new campaign, continue, two players,
 * winning and losing, then sound and exit. The options store is seeded
 * before start-up (music off, vibration on). The static helpers serve PlayJobsTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness {

    /** Writes the options record (music off, vibration on, no progress) before start-up. */
    public static class SeededMidlet extends AppMidlet {
        /**
         * Runs in the constructor, before startApp, so the record exists when the game first reads
         * its options.
         */
        public SeededMidlet() throws Exception {
            RecordStore rs = RecordStore.openRecordStore("options", true);
            byte[] r = {0, 1, -1, -1, -1, -1};
            rs.addRecord(r, 0, r.length);
            rs.closeRecordStore();
        }
    }

    /** Samples {mode, loadProgress, loadTotal, menuSlide} every millisecond, keeping changes. */
    static class Trace extends Thread {
        /**
         * A Vector, because samples are added on this thread and read on the test thread after
         * end.
         */
        final List<int[]> s = new Vector<int[]>();
        /**
         * volatile, so the write in end stops the loop promptly.
         */
        volatile boolean on = true;

        Trace() {
            start();
        }

        public void run() {
            int[] last = null;
            while (on) {
                GameCanvas c = game();
                int[] v = c == null ? null : new int[] {c.mode, c.loadProgress, c.loadTotal, c.menuSlide};
                // Only changes are kept, so each entry marks a new combination of the four values,
                // not a moment in time.
                if (v != null && !Arrays.equals(v, last)) {
                    s.add(last = v);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        List<int[]> end() throws Exception {
            on = false;
            // join makes the list complete before it is returned.
            join();
            return s;
        }

        /** Steps by which loadProgress rose while in the mode; it may never fall. */
        static int growth(List<int[]> s, int mode) {
            // Example: progress samples 0, 0, 3, 3, 7 in the mode count 2 steps; any fall fails
            // the test.
            int last = 0, steps = 0;
            for (int[] v : s) {
                if (v[0] == mode) {
                    assertTrue("progress only grows", v[1] >= last);
                    steps += v[1] > last ? 1 : 0;
                    last = v[1];
                }
            }
            return steps;
        }

        static List<Integer> modes(List<int[]> s) {
            List<Integer> m = new ArrayList<Integer>();
            for (int[] v : s) {
                // Collapses runs: modes 2, 2, 3, 1, 1 give [2, 3, 1].
                if (m.isEmpty() || m.get(m.size() - 1) != v[0]) {
                    m.add(v[0]);
                }
            }
            return m;
        }
    }

    /**
     * Filled once by start and read by the first test after the menu has settled.
     */
    static List<int[]> boot;

    @BeforeClass
    public static void start() throws Exception {
        startHost("GameJobsTest$SeededMidlet");
        Trace t = new Trace();
        // Waiting for menuSlide 0 as well as mode 1 makes the trace cover the whole slide-in.
        waitFor(() -> game() != null && game().mode == 1 && game().menuSlide == 0, 30000);
        boot = t.end();
    }

    // ---- helpers (also used by PlayJobsTest) ----

    static GameCanvas g() {
        return game();
    }

    static void waitMode(int mode) throws Exception {
        waitMode(mode, 5000);
    }

    /**
     * Keeps the key down for ms milliseconds, so the game's handling of a held key can be checked.
     */
    static void hold(int key, long ms) throws Exception {
        game().keyPressed(key);
        Thread.sleep(ms);
        game().keyReleased(key);
        Thread.sleep(150);
    }

    static boolean shown(Menu m, int id) {
        // Same id-to-index mapping as Menu.setHidden.
        return !m.disabled[id - m.firstItem];
    }

    /** Main menu: New game, then the start menu's Campaign (42) or Two players (43). */
    static void newGame(int item) throws Exception {
        // Item 27 of the main menu leads to mode 24, where the start menu is read.
        choose(g().mainMenu, 27);
        waitMode(24);
        choose(g().startMenu, item);
    }

    static void unitMenu(int id) throws Exception {
        // SOFT1 opens the unit menu in mode 22.
        press(SOFT1);
        waitMode(22);
        choose(g().unitMenu, id);
    }

    /** Surrender (saves), defeat text, retry question answered No: the main menu. */
    static void surrenderToMainMenu() throws Exception {
        unitMenu(24);
        waitMode(42);
        assertText(75);
        press(SOFT1);
        waitMode(41);
        assertText(123);
        press(SOFT2);
        waitMode(39);
        assertText(76);
        press(SOFT2);
        waitMode(1);
    }

    /** Waits until the player may act: own turn on the map, army idle, camera arrived. */
    static void ready() throws Exception {
        waitFor(() -> g().mode == 5 && g().activeArmy == g().playerArmy && g().armies[g().activeArmy].state == 10
                && !g().armies[g().activeArmy].finished, 30000);
    }

    /** Moves the map cursor tile by tile with the arrow keys. */
    static void cursorTo(int c, int r) throws Exception {
        // Fixes the column first, then the row, and waits for scrollDirection 0 before reading the
        // cursor again.
        for (int i = 0; i < 30 && (g().cursorTileX() != c || g().cursorTileY() != r); i++) {
            press(g().cursorTileX() < c ? RIGHT : g().cursorTileX() > c ? LEFT : g().cursorTileY() < r ? DOWN : UP);
            waitFor(() -> g().scrollDirection == 0, 3000);
        }
        assertEquals("cursor", c + "," + r, g().cursorTileX() + "," + g().cursorTileY());
    }

    /**
     * Lets the computer's army play, closing its messages with '#' and reading any script text
     * due at the new round, until the player's turn.
     */
    static void enemyTurn(Runnable watch) throws Exception {
        // Waiting for army 1 first keeps the loop below from ending at once on the player's own
        // idle state.
        waitFor(() -> g().activeArmy == 1, 5000);
        long end = System.currentTimeMillis() + 60000;
        while (!(g().mode == 5 && g().activeArmy == 0 && g().armies[0].state == 10 && !g().armies[0].finished)) {
            assertTrue("computer's turn ends", System.currentTimeMillis() < end);
            if (watch != null) {
                watch.run();
            }
            SideController a = g().armies[1];
            // A key during army 1's message in state 33 closes it; '#' is sent as its character
            // code.
            if (g().activeArmy == 1 && a.state == 33 && !a.finished) {
                press('#');
            }
            // Mode 29 shows the script text due at a new round, and FIRE pages through it.
            if (g().mode == 29) {
                press(FIRE);
            }
            Thread.sleep(10);
        }
    }

    static Unit unit(int id) {
        return g().units[g().unitIndexById(id)];
    }

    static void assertText(int id) {
        // The shown text is compared as the font's wrapped lines joined with nothing between them.
        assertEquals("text " + id, TextData.texts[id], String.join("", g().font.lines));
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // Takes the first record that the enumeration yields.
        byte[] r = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return r;
    }

    /** The first four ints of a level save: turn, script entry, active army, difficulty. */
    static int[] saveHead(String store) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(store)));
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
    }

    static void killArmy(int army) throws Exception {
        whilePaused(() -> {
            SideController a = g().armies[army];
            for (int i = a.firstIndex; i < a.firstIndex + a.unitCount; i++) {
                // health is zeroed before remove, since remove leaves health unchanged.
                g().units[i].health = 0;
                g().units[i].remove();
            }
        });
    }

    /** Red pixels of the map as painted now. */
    static int redPixels() {
        // Paints the current frame off-screen at 128 by 160 and counts the pixels whose RGB, with
        // alpha ignored, is pure red.
        Image img = Image.createImage(128, 160);
        g().paint(img.getGraphics());
        int[] px = new int[128 * 160];
        img.getRGB(px, 0, 128, 0, 0, 128, 160);
        int n = 0;
        for (int p : px) {
            n += (p & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        return n;
    }

    /** Everything a continued game must bring back. */
    static String snapshot() {
        StringBuilder b = new StringBuilder("turn " + g().turnIndex + " army " + g().activeArmy + "\n");
        for (int i = 0; i < g().unitCount; i++) {
            Unit u = g().units[i];
            b.append(u.id).append('@').append(u.tileX).append(',').append(u.tileY).append(" hp ").append(u.health)
                    .append(u.dead ? " dead" : "").append(u.canAct ? "" : " done").append('\n');
        }
        for (int a = 0; a < 2; a++) {
            for (int x = 0; x < g().mapWidth; x++) {
                for (int y = 0; y < g().mapHeight; y++) {
                    // '#' marks a cell that army has not visited, so what each army has seen must
                    // come back too.
                    b.append(g().armies[a].unvisited[x][y] ? '#' : '.');
                }
            }
            b.append('\n');
        }
        return b.toString();
    }

    @Test
    public void a_loadingSplashAndSlidingMainMenu() throws Exception {
        List<Integer> m = Trace.modes(boot);
        // indexOfSubList finds modes 2, 3 and 1 in that order, with nothing between them, anywhere
        // in the trace.
        assertTrue("loading, splash, menu: " + m, Collections.indexOfSubList(m, Arrays.asList(2, 3, 1)) >= 0);
        assertTrue("bar fills in steps", Trace.growth(boot, 2) >= 5);
        assertTrue("bar full", g().loadProgress >= g().loadTotal);
        // The first sample in mode 1 has the menu still shifted by its full width.
        int firstSlide = boot.stream().filter(v -> v[0] == 1).findFirst().get()[3];
        assertEquals("menu enters off to the right", g().mainMenu.menuWidth, firstSlide);
        assertEquals(0, g().menuSlide);
        Menu menu = g().mainMenu;
        assertFalse("no level to resume", shown(menu, 26));
        assertFalse("nothing to continue", shown(menu, 28));
        for (int id : new int[] {27, 29, 30, 31, 32}) {
            assertTrue("item " + id, shown(menu, id));
        }
        assertEquals(27, selected(menu));
        // UP at the first shown item leaves the highlight where it is.
        press(UP);
        assertEquals(27, selected(menu));
        press(DOWN);
        assertEquals("Continue is skipped", 29, selected(menu));
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(32, selected(menu));
        assertEquals("four rows shown, scrolled to Exit", 2, menu.scrollOffset);
        press(UP, UP, UP, UP);
        assertEquals(27, selected(menu));
        assertEquals(1, g().mode);
    }

    @Test
    public void b_helpAndAboutScroll() throws Exception {
        choose(g().mainMenu, 29);
        waitMode(6);
        assertText(95);
        assertEquals(0, g().font.scrollOffset);
        press(DOWN);
        int one = g().font.scrollOffset;
        assertTrue(one > 0);
        // Held for 800 ms, the key must scroll well beyond one press, which tests repeat while a
        // key is held.
        hold(DOWN, 800);
        int more = g().font.scrollOffset;
        assertTrue("held key keeps scrolling", more > one + 2);
        press(UP);
        assertTrue(g().font.scrollOffset < more);
        press(FIRE);
        waitMode(1);
        choose(g().mainMenu, 31);
        waitMode(7);
        assertText(96);
        press(DOWN);
        assertTrue(g().font.scrollOffset > 0);
        press(UP, UP, UP);
        assertEquals(0, g().font.scrollOffset);
        // SOFT2 leaves the about text, as FIRE left help.
        press(SOFT2);
        waitMode(1);
        // Leaving help or about releases the text's cache; that call must go through.
        g().font.clearCache(96, 1);
    }

    @Test
    public void c_newCampaignRestartQuestionAndBriefing() throws Exception {
        newGame(42);
        waitMode(36);
        Trace t = new Trace();
        choose(g().confirmMenu, 47);
        // Mode 33 alone is not enough; the first level image, stored after the base images, must
        // also be present.
        waitFor(() -> g().mode == 33 && g().images[GameCanvas.baseImageCount] != null, 20000);
        List<int[]> s = t.end();
        assertTrue("streams through the gauge", Collections.indexOfSubList(Trace.modes(s), Arrays.asList(11, 33)) >= 0);
        // The gauge's total is the resource bytes not preloaded at start-up.
        assertEquals(g().totalResourceBytes - g().preloadBytes, g().loadTotal);
        assertTrue("gauge moves", Trace.growth(s, 11) >= 3 && g().loadProgress > g().loadTotal / 2);
        assertText(113);
        press(FIRE);
        waitMode(29);
        for (int id = 124; id <= 126; id++) {
            assertText(id);
            press(FIRE);
        }
        ready();
        // Confirm-menu item 47 gave difficulty 2; item 45 below gives 0.
        assertEquals(2, g().difficulty);
        assertEquals(8, g().mapWidth);
        assertEquals(6, g().unitCount);
        // Fields in saveHead's order: turn 0, script entry 1, army 0, difficulty 2.
        assertArrayEquals("level saved at its start", new int[] {0, 1, 0, 2}, saveHead("CompanyLevel"));
        assertArrayEquals("options keep the flags, progress 1", new byte[] {0, 1, 0, 0, 0, 1}, record("options"));
        // progress exists: the restart question comes first; No keeps the level
        unitMenu(23);
        // Item 23 of the unit menu returns to the main menu, where 26 now shows the level in
        // progress.
        waitMode(1);
        assertTrue(shown(g().mainMenu, 26));
        newGame(42);
        // With progress stored, a new campaign first asks in mode 25, with text 98, whether to
        // restart.
        waitMode(25);
        assertText(98);
        press(SOFT2);
        waitMode(1);
        assertTrue("level still in progress", shown(g().mainMenu, 26));
        newGame(42);
        waitMode(25);
        // SOFT1 answers yes, so the confirm menu follows as on a fresh start.
        press(SOFT1);
        waitMode(36);
        choose(g().confirmMenu, 45);
        waitMode(33);
        assertText(113);
        press(FIRE);
        waitMode(29);
        // SOFT1 skips the rest of the briefing.
        press(SOFT1);
        ready();
        assertEquals(0, g().difficulty);
        assertArrayEquals(new int[] {0, 1, 0, 0}, saveHead("CompanyLevel"));
    }

    @Test
    public void d_continueBringsTheSavedLevelBack() throws Exception {
        // Item 16 ends the turn; after the computer's turn the turn index is 2.
        unitMenu(16);
        enemyTurn(null);
        assertEquals(2, g().turnIndex);
        // The change is made under pause, so surrender saves it and continuing must bring it back.
        whilePaused(() -> g().units[1].health = 77);
        String before = snapshot();
        surrenderToMainMenu();
        // Surrender leaves a level to continue (28) but none to resume (26).
        assertFalse(shown(g().mainMenu, 26));
        assertTrue(shown(g().mainMenu, 28));
        choose(g().mainMenu, 28);
        waitMode(24);
        choose(g().startMenu, 42);
        waitMode(33);
        assertText(113);
        Trace t = new Trace();
        press(FIRE);
        ready();
        assertFalse("no briefing on continue", t.end().stream().anyMatch(v -> v[0] == 29));
        assertEquals(before, snapshot());
    }

    @Test
    public void e_twoPlayersWithWhoseTurnScreens() throws Exception {
        // Leaves the campaign level so that two players can start.
        unitMenu(23);
        waitMode(1);
        newGame(43);
        waitMode(33);
        assertText(112);
        press(FIRE);
        waitMode(35);
        assertTrue(g().multiplayer);
        assertText(77);
        assertEquals(10, g().mapWidth);
        assertEquals(14, g().unitCount);
        // In a two-player game, army 1 is rivalArmy.
        assertSame(g().rivalArmy, g().armies[1]);
        assertEquals(0, saveHead("MultiPlLevel")[0]);
        press(FIRE);
        ready();
        assertEquals(0, g().activeArmy);
        // Each end of turn shows mode 35 with the next player's text, 78 for army 1 and 77 for
        // army 0, and playerArmy follows the army whose turn it is.
        unitMenu(16);
        waitMode(35);
        assertText(78);
        assertEquals(1, g().activeArmy);
        assertEquals(1, g().playerArmy);
        press(FIRE);
        ready();
        unitMenu(16);
        waitMode(35);
        assertText(77);
        assertEquals(0, g().playerArmy);
        assertEquals(2, g().turnIndex);
        press(FIRE);
        ready();
    }

    @Test
    public void f_resultVictoryNextLevelAndDefeatWithRetry() throws Exception {
        // blue loses its last unit on its own turn: red wins
        killArmy(0);
        // The result appears when the turn is ended: mode 43 with text 79.
        unitMenu(16);
        waitMode(43);
        assertText(79);
        press(SOFT2);
        waitMode(1);
        // Continue (28) returns to the campaign level.
        choose(g().mainMenu, 28);
        waitMode(24);
        choose(g().startMenu, 42);
        waitMode(33);
        press(FIRE);
        ready();
        assertFalse(g().multiplayer);
        killArmy(1);
        unitMenu(16);
        // Winning shows mode 40 with texts 128 and 129, then level 2's opening text 114, and
        // bestLevel rises with level.
        waitMode(40);
        assertText(128);
        press(FIRE);
        assertText(129);
        press(FIRE);
        waitMode(33);
        assertEquals(2, g().level);
        assertEquals(2, g().bestLevel);
        assertText(114);
        press(FIRE);
        waitMode(29);
        assertText(130);
        // SOFT1 skips the briefing after text 130.
        press(SOFT1);
        ready();
        assertEquals(9, g().mapWidth);
        assertEquals(11, g().unitCount);
        killArmy(0);
        unitMenu(16);
        // Losing a campaign level gives text 123, then the retry question with text 76. SOFT1
        // answers it and restarts level 2 with the army whole.
        waitMode(41);
        assertText(123);
        press(SOFT2);
        waitMode(39);
        assertText(76);
        press(SOFT1);
        waitMode(33);
        assertText(114);
        press(FIRE);
        waitMode(29);
        press(SOFT1);
        ready();
        for (int i = 0; i < g().armies[0].unitCount; i++) {
            assertFalse("level 2 again, army whole", g().units[i].dead);
        }
    }

    @Test
    public void g_soundTogglesReadBackAndKeptOnExit() throws Exception {
        // Surrender leaves a level save to compare at exit.
        surrenderToMainMenu();
        byte[] level = record("CompanyLevel");
        choose(g().mainMenu, 30);
        waitMode(21);
        Menu m = g().soundMenu;
        // Each setting shows one item of a pair, 48/49 for music and 50/51 for vibration. Choosing
        // the shown item flips the setting, swaps the pair and moves the highlight to the other
        // item.
        assertTrue("music off, as stored", shown(m, 49) && !shown(m, 48));
        assertTrue("vibration on, as stored", shown(m, 50) && !shown(m, 51));
        assertEquals(52, selected(m));
        // Progress, the last byte, is 2 after the level 1 victory in test f.
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 2}, record("options"));
        choose(m, 50);
        assertFalse(g().vibrateOn);
        assertTrue(shown(m, 51) && !shown(m, 50));
        assertEquals(51, selected(m));
        choose(m, 49);
        assertTrue(g().musicOn);
        assertTrue(shown(m, 48) && !shown(m, 49));
        assertEquals(48, selected(m));
        choose(m, 52);
        waitMode(1);
        choose(g().mainMenu, 32);
        // Exit ends in mode 38 with the game thread gone.
        waitFor(() -> g().mode == 38 && g().gameThread == null, 5000);
        // The sound changes are written at exit: the first two bytes now read music on, vibration
        // off.
        assertArrayEquals("kept for the next start", new byte[] {1, 0, 0, 0, 0, 2}, record("options"));
        assertArrayEquals("no level in progress: only the options", level, record("CompanyLevel"));
    }
}
