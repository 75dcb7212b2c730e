/*
 * Starts the game on MicroEmulator's headless phone and checks the start-up screens, the main menu
 * and each screen it opens, the record store, and the locale setting. Each test first calls
 * Phone.start or Phone.toMenu, so it runs on a newly started MIDlet while the in-memory record
 * store carries over. scores reduces a form to its non-empty text lines, so they can be compared
 * with the expected table entries.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-5, 17 and 18: the start, the menu and what it opens, the record store, the locale. */
public class MenuTest {

    /**
     * The menu labels in order. Every locale tested must show exactly these.
     */
    static final String[] MENU = {"选择", "说明", "排行榜", "关于", "退出"};

    @Test
    public void startShowsLoadingBarThenTitleThenMenuOnAKey() throws Exception {
        Phone.start();
        // Waits for 0x223366 at (10, 10), the colour toMenu also waits for before its first key.
        Phone.waitUntil(() -> Phone.screen() == 0x223366);
        boolean loadingBar = false;
        // Phone records the colours at (10, 10) and (44, 109) on every repaint. One frame must
        // hold 0x111111 at the first point and black at the second.
        for (int[] frame : Phone.frames) {
            loadingBar |= frame[0] == 0x111111 && frame[1] == 0;
        }
        assertTrue("backdrop 6 with the bar", loadingBar);
        assertTrue(Phone.current() instanceof GameCanvas);
        // Key 53 is the same code as Dungeon.FIRE, and it moves from the title to the menu list.
        Phone.key(53);
        List menu = Phone.list();
        assertArrayEquals(MENU, Phone.labels(menu));
        assertEquals("入暗传说", menu.getTitle());
    }

    @Test
    public void framesReadInPiecesComeWhole() throws Exception {
        Phone.toMenu();
        byte[] data = {105, 1, 8, 0, 2, 0, 2, -1, -1, 0, 0};
        // The stream's read returns at most one byte per call, so readDigits passes only if it
        // keeps reading until it has every byte it needs.
        InputStream pieces = new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Object[] frames = Phone.engine().gameCanvas.readDigits(pieces, null);
        assertEquals("dark second row", 0, pixel((Image) frames[0], 0, 1));
        assertEquals("light first row", 0xFFFFFF, pixel((Image) frames[1], 0, 0));
    }

    static int pixel(Image image, int x, int y) {
        // Pixels are read from an 8-by-2 copy, and the mask drops the alpha byte so the result
        // compares with plain RGB values.
        Image copy = Image.createImage(8, 2);
        copy.getGraphics().drawImage(image, 0, 0, 0);
        int[] rgb = new int[1];
        copy.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void titleGivesWayToTheMenuAfterThreeSeconds() throws Exception {
        Phone.start();
        Phone.waitUntil(() -> Phone.screen() == 0x223366);
        // Timing starts once the title colour shows. Phone.list can wait up to ten seconds, and
        // more than 2500 ms must pass before the menu appears.
        long shown = System.currentTimeMillis();
        assertArrayEquals(MENU, Phone.labels(Phone.list()));
        assertTrue(System.currentTimeMillis() - shown > 2500);
    }

    @Test
    public void guidePagesGoOnAndReturnToTheMenu() throws Exception {
        Phone.toMenu();
        Phone.choose("说明");
        String[] titles = {"行走与战斗", "物品", "下楼", "首领"};
        // The first three pages go on with nextCommand and the fourth goes back. A second run
        // checks that returnCommand on page two also reaches the menu.
        for (int page = 0; page < 4; page++) {
            Phone.form(titles[page]);
            Phone.command(page < 3 ? GameEngine.nextCommand : GameEngine.backCommand);
        }
        assertArrayEquals(MENU, Phone.labels(Phone.list()));
        Phone.choose("说明");
        Phone.command(GameEngine.nextCommand);
        Phone.command(GameEngine.returnCommand);
        assertArrayEquals(MENU, Phone.labels(Phone.list()));
    }

    @Test
    public void aboutOpensAndBackReturns() throws Exception {
        Phone.toMenu();
        Phone.choose("关于");
        Phone.form("关于");
        Phone.command(GameEngine.backCommand);
        assertArrayEquals(MENU, Phone.labels(Phone.list()));
    }

    @Test
    public void highScoresListOnlyPositiveScoresPaddedToSixDigits() throws Exception {
        Phone.toMenu();
        // Only 42 is on the table, so the listing must be a single line padded to six digits, with
        // the zero entries left out.
        Arrays.fill(GameEngine.highScores, 0);
        GameEngine.insertHighScore(42, "ANNA");
        Phone.choose("排行榜");
        assertEquals(Arrays.asList("000042 ANNA\n"), scores(Phone.form("排行榜")));
        Phone.command(GameEngine.backCommand);
        assertArrayEquals(MENU, Phone.labels(Phone.list()));
    }

    @Test
    public void exitEndsTheMidletFromTheSoftKeyAndFromTheMenu() throws Exception {
        Phone.toMenu();
        Phone.command(GameEngine.exitCommand);
        // The MIDlet has ended once the emulator's current MIDlet is no longer the one that was
        // started.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        Phone.toMenu();
        Phone.choose("退出");
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void highScoresInTheRecordStoreAreListedAfterARestart() throws Exception {
        Phone.toMenu();
        Arrays.fill(GameEngine.highScores, 0);
        GameEngine.insertHighScore(777, "KEEP");
        // The table is written to the record store, then the array is cleared, so the listing
        // after the restart must come from the store.
        GameEngine.saveRecord(Phone.engine());
        Arrays.fill(GameEngine.highScores, 0);
        Phone.toMenu();
        Phone.choose("排行榜");
        assertEquals(Arrays.asList("000777 KEEP\n"), scores(Phone.form("排行榜")));
    }

    @Test
    public void everyLocaleStartsWithTheMenuTexts() throws Exception {
        for (String locale : new String[] {"en", "de", "fr", "it", "fi", "es"}) {
            // Each start sets microedition.locale and resets the cached localeIndex. The menu
            // labels must come out the same for every locale.
            Phone.start(locale);
            Phone.key(53);
            assertArrayEquals(locale, MENU, Phone.labels(Phone.list()));
        }
    }

    static java.util.List<String> scores(Form form) {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            String line = ((StringItem) form.get(i)).getText();
            // Empty text items are skipped, so only lines holding a score remain.
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }
}
