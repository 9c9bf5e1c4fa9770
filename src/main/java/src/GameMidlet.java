/*
 * MIDlet entry point that creates the game canvas when the field is initialised and shows it from
 * the constructor; only destruction does any work among the lifecycle callbacks.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameContext canvas = new GameContext(this);

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
