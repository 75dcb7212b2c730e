package game;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

/**
 * Runs the game in MicroEmulator's headless phone inside the test's JVM, as the README's headless
 * command does, and works its keys, commands and screen.
 */
final class Phone {

    static GameMidlet midlet;
    /** Each repaint of the phone's screen: the colours at (10, 10) and at the loading bar. */
    static final Vector<int[]> frames = new Vector<int[]>();

    /** Starts the game afresh on a phone whose locale is en. */
    static GameMidlet start() throws Exception {
        return start("en");
    }

    /**
     * Ends a running game through its own Exit, then starts a new one as the phone does: a new
     * VM reads the locale again, while the record store stays.
     */
    static GameMidlet start(String locale) throws Exception {
        System.setProperty("microedition.locale", locale);
        Field cached = GameEngine.class.getDeclaredField("localeIndex");
        cached.setAccessible(true);
        cached.setInt(null, -1);
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMidlet"});
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            context().getDisplayComponent().addDisplayRepaintListener(image -> {
                frames.add(new int[] {rgb(image, 10, 10), rgb(image, 44, 109)});
            });
        }
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.quit();
        }
        frames.clear();
        GameMidlet previous = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Whether the phone has shown this colour at (10, 10) since the start. */
    static boolean seen(int colour) {
        for (int[] frame : frames) {
            if (frame[0] == colour) {
                return true;
            }
        }
        return false;
    }

    /** Starts the game and leaves it on the menu list, one key after the title. */
    static List toMenu() throws Exception {
        start();
        waitUntil(() -> frames.size() > 0 && screen() == 0x223366);
        key(53);
        return list();
    }

    static GameEngine engine() throws Exception {
        Field field = GameMidlet.class.getDeclaredField("engine");
        field.setAccessible(true);
        return (GameEngine) field.get(midlet);
    }

    static EmulatorContext context() throws Exception {
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        return (EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
    }

    private static int rgb(MutableImage image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The colour the phone shows at (10, 10). */
    static int screen() throws Exception {
        return rgb(context().getDisplayComponent().getDisplayImage(), 10, 10);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    /** Presses and releases a key, and waits until the phone has handed both on. */
    static void key(int code) throws Exception {
        access().keyPressed(code);
        access().keyReleased(code);
        settle();
    }

    /** Waits until the phone has handled every event queued so far. */
    static void settle() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return;
        }
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    static void command(Command command) throws Exception {
        access().commandAction(command, current());
        settle();
    }

    /** Waits for a list on screen and returns it. */
    static List list() throws Exception {
        waitUntil(() -> current() instanceof List);
        return (List) current();
    }

    /** Waits for a form with this title on screen and returns it. */
    static Form form(String title) throws Exception {
        waitUntil(() -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    static String[] labels(List list) {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /** Picks the entry with this label on the list on screen. */
    static void choose(String label) throws Exception {
        List list = list();
        int index = java.util.Arrays.asList(labels(list)).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not on the list");
        }
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
