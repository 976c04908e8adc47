/*
 * Starts the game: the constructor records the running midlet, creates a GameScreen and shows it;
 * destroyApp reports destruction, while pause and start do nothing.
 */
package tank;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The Tank game midlet.
 */
public class GameMidlet extends MIDlet {
    
    /**
     * Static handle to the running midlet, set once by the constructor.
     */
    static GameMidlet instance;
    
    /**
     * Constructor. Sets up the game screen.
     */
    public GameMidlet() {
        instance = this;
        
        GameScreen screen = new GameScreen();
        
        Display.getDisplay(this).setCurrent(screen);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    protected void startApp() throws MIDletStateChangeException {
    }
}
