import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the emulator calls startApp, which shows GameScreen and runs the frame loop.
 */
public final class GameMIDlet
extends MIDlet
implements Runnable {
    static int frameCounter = 0;
    static GameMIDlet midlet;
    GameScreen screen;

    protected void startApp() {
        if (this.screen != null) {
            return;
        }
        midlet = this;
        this.screen = new GameScreen();
        Display.getDisplay(this).setCurrent(this.screen);
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.started = false;
    }

    // One frame every 80 ms while GameScreen.started; quit() or a test ends the loop.
    public void run() {
        while (GameScreen.started) {
            this.screen.repaint();
            this.screen.serviceRepaints();
            ++frameCounter;
            try {
                Thread.sleep(80);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    static void quit() {
        GameScreen.started = false;
        midlet.notifyDestroyed();
    }
}
