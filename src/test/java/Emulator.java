import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, ends its frame loop, and lets the
 * tests step frames and press keys as the device does.
 */
final class Emulator {
    static GameScreen screen;
    static GameWorld world;
    static Image image;
    static byte stateAtStart;

    static GameScreen start() throws Exception {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[]{"--resizableDevice", "208", "208", "--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            screen = GameScreen.instance;
            world = screen.world;
            // The MIDlet's own frame loop runs the first splash, then the tests take over.
            for (int wait = 0; wait < 200 && GameMIDlet.frameCounter < 16; ++wait) {
                Thread.sleep(50);
            }
            GameScreen.started = false;
            Thread.sleep(300);
            stateAtStart = GameScreen.state;
            image = Image.createImage(208, 208);
        }
        return screen;
    }

    static void frames(int count) {
        Graphics graphics = image.getGraphics();
        for (int i = 0; i < count; ++i) {
            screen.paint(graphics);
            ++GameMIDlet.frameCounter;
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    // Picks a main menu entry as a player does, and waits out the pressed-button animation.
    static void choose(int index) {
        GameScreen.setState((byte) 2);
        for (int i = 0; i < index; ++i) {
            press(GameScreen.KEY_DOWN);
        }
        press(GameScreen.KEY_FIRE);
        frames(6);
    }

    // Loading and the opening bars of world.stage; ends on its story, scene or play.
    static void load(int stage) {
        world.stage = stage;
        GameScreen.setState((byte) 1);
        while (GameScreen.state == 1 || GameScreen.state == 14) {
            frames(1);
        }
    }

    static void readStory() {
        while (GameScreen.state == 10) {
            press(GameScreen.KEY_5);
            frames(1);
        }
    }

    static void play(int stage) {
        load(stage);
        readStory();
        frames(1);
        // The opening scene of stages 0-4.
        while (GameScreen.state == 16) {
            frames(1);
        }
    }

    // Steps play until the stage ends and the wipe has closed.
    static void finish(int maxFrames) {
        for (int i = 0; i < maxFrames && GameScreen.state == 7; ++i) {
            frames(1);
        }
        frames(28);
    }
}
