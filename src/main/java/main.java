/*
 * MIDlet entry point: the constructor creates the VolleyBallGame canvas and starts the game,
 * startApp shows the canvas, pauseApp calls VolleyBallGame.setBackKey, and destroyApp stops the
 * game before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet {
   
   private Display display;
   private VolleyBallGame canvas;
   public static main instance;

    public main() {
       instance = this;
       this.canvas = new VolleyBallGame(this);
        if (display == null) {
            display = Display.getDisplay(this);
        }
        this.canvas.startGame();
    }

    public void startApp() throws MIDletStateChangeException {
       this.display.setCurrent(this.canvas);
    }

    public void pauseApp() {
       VolleyBallGame.setBackKey();
    }

    public void destroyApp(boolean unconditional) {
       this.canvas.stopGame();
       notifyDestroyed();
    }
}
