import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, ends its frame loop, and lets the
 * tests step frames and press keys as the device does.
 */
final class Emulator {
    static GameScreen screen;
    static Graphics graphics;

    static GameScreen start() throws Exception {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[]{"--resizableDevice", "208", "208", "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            screen = GameScreen.instance;
            // The MIDlet's own frame loop runs the first splash, then the tests take over.
            for (int wait = 0; wait < 200 && GameMIDlet.frameCounter < 16; ++wait) {
                Thread.sleep(50);
            }
            GameScreen.started = false;
            Thread.sleep(300);
            graphics = Image.createImage(208, 208).getGraphics();
        }
        return screen;
    }

    static void frames(int count) {
        for (int i = 0; i < count; ++i) {
            screen.paint(graphics);
            ++GameMIDlet.frameCounter;
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }
}
