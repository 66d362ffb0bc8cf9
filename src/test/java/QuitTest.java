/*
 * Checks that quitting ends the MIDlet from both the result menu (state 8) and the main menu. It
 * clears GameScreen.started and leaves no MIDlet context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEndsTheMidletFromTheResultAndMainMenus() throws Exception {
        Emulator.start();
        GameScreen.started = true;
        GameScreen.setState((byte) 8);
        Emulator.press(GameScreen.KEY_UP);
        Emulator.press(GameScreen.KEY_FIRE);
        assertFalse(GameScreen.started);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.midlet));
        // The emulator hides the screen as its launcher comes back.
        Thread.sleep(500);
        // started is set again so that picking main-menu entry 4 is seen to clear it on its own.
        GameScreen.started = true;
        Emulator.choose(4);
        assertFalse(GameScreen.started);
    }
}
