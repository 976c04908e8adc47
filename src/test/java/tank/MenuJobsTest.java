/*
 * Drives the running game's menus through Phone with device keys and taps, then checks the result
 * by reading the menu's and GameScreen's fields by name. Each test starts at the main menu
 * (screenState 0). Helpers step the highlighted entry with RIGHT until it matches, then press
 * FIRE, which opens the screen state of the same number. Progress is faked by setting
 * GameScreen.score. Tests that quit the MIDlet restart it through Phone.start, and that gives
 * later tests a new copy of the game and its loader.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tank.Phone.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: start, main menu, level select, about, help and exit, by keys and by touch. */
public class MenuJobsTest {
    @Before
    public void atMainMenu() throws Exception {
        // Only the first test of the run starts the game. Later ones reuse it, and toMenu backs
        // out from wherever the previous test left it.
        ensureStarted();
        toMenu();
    }

    /**
     * Steps right until the entry is highlighted, then presses FIRE and checks that the screen
     * state equals the entry number. The right-key cycle is 1, 4, 5, 6 and back to 1 (job 2), so
     * entry must be one of these four.
     */
    private static void enter(int entry) throws InterruptedException {
        while (i("menu.menuEntry") != entry) {
            key(RIGHT);
        }
        key(FIRE);
        assertEquals(entry, i("menu.screenState"));
    }

    /**
     * Reads the pixel width of a menu image field, such as menuStrImage or arrowImage, through its
     * getWidth.
     */
    private static int width(String image) {
        return (Integer) call(get("menu." + image), "getWidth");
    }

    @Test
    public void job1StartShowsBothLogosThenLoadingThenMenu() throws Exception {
        // Phone.start recorded each change of menu.screenState, without repeats, while it waited,
        // so this is the exact sequence from the most recent launch to the main menu (0).
        assertEquals(Arrays.asList(21, 22, 20, 0), seen);
        // art packed in a jar may come a few bytes a read, with fewer said to be available
        byte[] code = Phone.class.getResourceAsStream("/tank/Util.class").readAllBytes();
        // A second copy of Util is defined in a loader whose parent is the MIDlet's. The copy is
        // made in a field initializer, so it exists as soon as the anonymous loader is built.
        // Resources asked of this loader come wrapped: available() answers 1 and each read hands
        // over at most 3 bytes.
        Class<?> util = new ClassLoader(loader) {
            Class<?> copy = defineClass("tank.Util", code, 0, code.length);

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int available() {
                        return 1;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        }.copy;
        // The same image is loaded by the game's own Util with ordinary streams. The two widths
        // must match, so loadImage has to read the whole resource even with these short reads.
        Object whole = call(type("Util"), "loadImage", "/logo1.png");
        assertEquals(call(whole, "getWidth"), call(call(util, "loadImage", "/logo1.png"), "getWidth"));
    }

    @Test
    public void job2MainMenuCyclesEntriesAndEntersTheHighlightedOne() throws Exception {
        // Starts from entry 1 so the cycle below is checked from a known place; LEFT steps
        // backwards through it.
        while (i("menu.menuEntry") != 1) {
            key(LEFT);
        }
        int[] order = {4, 5, 6, 1};
        for (int entry : order) {
            key(RIGHT);
            assertEquals(entry, i("menu.menuEntry"));
        }
        key(LEFT);
        assertEquals(6, i("menu.menuEntry"));
        // The number keys act as arrows and fire. 6 moves right (6 to 1), 4 twice moves left (1 to
        // 6 to 5), and 5 enters the highlighted entry, here help (5).
        key(Canvas.KEY_NUM6);
        assertEquals(1, i("menu.menuEntry"));
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM4);
        assertEquals(5, i("menu.menuEntry"));
        key(Canvas.KEY_NUM5);
        assertEquals(5, i("menu.screenState"));
    }

    @Test
    public void job3LevelSelectPagesRowsLocksAndStartsOpenLevels() throws Exception {
        set("GameScreen.score", 6);
        // Two RIGHTs from page 1 reach page 3, and LEFT returns to page 2. The cursor is brought
        // to row 1, then DOWN, DOWN and the 8 key, acting as DOWN, land on row 4.
        enter(1);
        key(RIGHT);
        key(RIGHT);
        assertEquals(3, i("menu.pageIndex"));
        key(LEFT);
        assertEquals(2, i("menu.pageIndex"));
        while (i("menu.cursorIndex") != 1) {
            key(UP);
        }
        key(DOWN);
        key(DOWN);
        key(Canvas.KEY_NUM8);
        assertEquals(4, i("menu.cursorIndex"));
        key(FIRE); // level 9: past the highest cleared (6) + 1, locked
        // Page 2, row 4 is level (2 - 1) * 5 + 4 = 9, the numbering playLevel also uses. FIRE on a
        // locked level leaves level select (state 1) open.
        assertEquals(1, i("menu.screenState"));
        // The 2 key moves up like UP, so two steps from row 4 reach row 2, level 7; SOFT_RIGHT
        // then goes back to the main menu.
        key(Canvas.KEY_NUM2);
        key(UP);
        key(SOFT_RIGHT);
        assertEquals(0, i("menu.screenState"));
        // FIRE re-enters level select with entry 1 still highlighted. The page and row chosen
        // before are kept, so the second FIRE opens level 7.
        key(FIRE);
        key(FIRE); // level 7, open
        // State 1 with music loaded is the same sign of a started level that playLevel waits for.
        waitUntil("level 7 to start", () -> i("GameScreen.state") == 1 && get("GameScreen.music") != null, 10000);
        assertEquals(7, i("GameScreen.stage"));
    }

    @Test
    public void job4AboutWrapsTheTextToTheColumn() throws Exception {
        enter(4);
        Vector<?> lines = (Vector<?>) get("menu.lines");
        // The about text must wrap to more than six lines, and each line, measured with the small
        // font, must fit GameConfig.textWidth.
        assertTrue(lines.size() > 6);
        Object font = get("GameConfig.smallFont");
        for (Object line : lines) {
            assertTrue(line + " fits", (Integer) call(font, "stringWidth", line) <= i("GameConfig.textWidth"));
        }
        key(SOFT_RIGHT);
        assertEquals(0, i("menu.screenState"));
    }

    @Test
    public void job5HelpScrollsWhileUpOrDownIsHeld() throws Exception {
        enter(5);
        // Scrolling goes on while the key is down: 600 ms of DOWN moves the text, and a shorter
        // 300 ms of UP must move it only part of the way back.
        hold(DOWN, 600);
        int scrolled = i("menu.scrollY");
        assertTrue(scrolled > 0);
        hold(UP, 300);
        assertTrue(i("menu.scrollY") < scrolled);
        key(SOFT_RIGHT);
        assertEquals(0, i("menu.screenState"));
    }

    @Test
    public void job6ExitQuitsOnTheLeftSoftKeyAndGoesBackOnTheRight() throws Exception {
        enter(6);
        key(SOFT_RIGHT);
        assertEquals(0, i("menu.screenState"));
        enter(6);
        // The running MIDlet is taken before the quit, so the wait can watch that very instance's
        // context disappear.
        MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
        key(SOFT_LEFT);
        quitsThenRestart(midlet);
    }

    /**
     * Waits until the emulator has dropped the ended MIDlet's context, then launches a fresh copy.
     * start refreshes Phone's display and loader, so the tests that follow talk to the new copy.
     */
    private static void quitsThenRestart(MIDlet midlet) throws Exception {
        waitUntil("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        start();
    }

    @Test
    public void menuTapsActAsTheKeys() throws Exception {
        // Taps on the entry row act as the keys: near the left edge (x 10) as LEFT, near the right
        // (x 230) as RIGHT, in the middle as FIRE. From entry 1 that gives 6, then 1 again, then
        // level select.
        int entryY = i("GameConfig.menuEntryY") + 5;
        while (i("menu.menuEntry") != 1) {
            key(RIGHT);
        }
        tap(10, entryY);
        assertEquals(6, i("menu.menuEntry"));
        tap(230, entryY);
        assertEquals(1, i("menu.menuEntry"));
        tap(120, entryY);
        assertEquals(1, i("menu.screenState"));
        // page arrows beside the title, rows below it; levels past 2 are locked with 1 cleared
        set("GameScreen.score", 1);
        // Layout is derived from the images on a 299-pixel-high screen whose middle is 299 / 2 =
        // 149. A row is a tenth of menuStrImage's height, and the title sits two rows above the
        // middle. Level rows start at the middle, two row heights apart.
        int rowHeight = (Integer) call(get("menu.menuStrImage"), "getHeight") / 10;
        int arrowY = 299 / 2 - rowHeight * 2 + 2;
        // The title is menuStrImage plus 3/11 of numImage, centred in 240 pixels. A quarter arrow
        // width right of it is the next-page arrow, and a quarter left of it the previous one.
        // Pages wrap after 5, so the page after 5 is 1.
        int titleWidth = width("menuStrImage") + width("numImage") * 3 / 11;
        int titleX = (240 - titleWidth) / 2;
        int pages = i("menu.pageIndex");
        tap(titleX + titleWidth + width("arrowImage") / 4, arrowY);
        assertEquals(pages % 5 + 1, i("menu.pageIndex"));
        tap(titleX - width("arrowImage") / 4, arrowY);
        assertEquals(pages, i("menu.pageIndex"));
        while (i("menu.pageIndex") != 1) {
            key(LEFT);
        }
        // Row 3 is at 149 plus 4 row heights. With score 1 that level is locked, so the tap only
        // moves the cursor there.
        tap(120, 299 / 2 + 4 * rowHeight + 2); // level 3, locked
        assertEquals(3, i("menu.cursorIndex"));
        assertEquals(1, i("menu.screenState"));
        tap(230, 295); // right soft key: back
        assertEquals(0, i("menu.screenState"));
        // FIRE from the main menu, still on entry 1, reopens level select on page 1.
        key(FIRE);
        set("GameScreen.score", 4);
        // Row 5 must end above the soft-key band, taken as a third of softRightImage's height, so
        // the tap cannot land on a soft key instead.
        int fifthRowY = 299 / 2 + 8 * rowHeight;
        assertTrue(fifthRowY + rowHeight <= 299 - (Integer) call(get("menu.softRightImage"), "getHeight") / 3);
        tap(120, fifthRowY + 2); // level 5, open
        waitUntil("level 5", () -> i("GameScreen.state") == 1 && get("GameScreen.music") != null, 10000);
        assertEquals(5, i("GameScreen.stage"));
        toMenu();
        enter(5);
        // Dragging up 100 pixels scrolls help down. Dragging down 190 pixels would scroll past the
        // top, so scrollY must stop at 0.
        swipe(120, 200, 120, 100);
        assertTrue(i("menu.scrollY") > 0);
        swipe(120, 100, 120, 290);
        assertEquals(0, i("menu.scrollY"));
        tap(230, 295);
        enter(6);
        MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
        tap(10, 295); // left soft key: quit
        quitsThenRestart(midlet);
    }
}
