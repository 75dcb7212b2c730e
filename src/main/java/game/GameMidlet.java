package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet named in the jar's MIDlet-1 entry.
 */
public class GameMidlet extends MIDlet {

    public Display display;
    private GameEngine engine;

    /**
     * The first start builds the engine and its 20-ticks-a-second thread; a later one shows the
     * game's canvas again.
     */
    protected void startApp() {
        display = Display.getDisplay(this);
        if (engine == null) {
            try {
                engine = new GameEngine(this);
                engine.startGame(engine, 20);
            } catch (Exception e) {
                showError("start", e);
                return;
            }
        }
        display.setCurrent(engine.gameCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void showError(String where, Exception e) {
        System.out.println("error " + where + ": " + e);
        e.printStackTrace();
        Form form = new Form("Error");
        form.append(where + ": " + e);
        display.setCurrent(form);
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
