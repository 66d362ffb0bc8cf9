import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesAdvanceAfterFourteenFramesOrOnAKey() throws Exception {
        GameScreen screen = Emulator.start();
        // The MIDlet's loop showed the first splash for 14 frames, then the second.
        assertEquals(-2, GameScreen.state);
        GameScreen.setState((byte) -3);
        Emulator.frames(14);
        assertEquals(-3, GameScreen.state);
        Emulator.frames(1);
        assertEquals(-2, GameScreen.state);
        Emulator.press(GameScreen.KEY_5);
        assertEquals(-1, GameScreen.state);
        Emulator.frames(15);
        assertEquals(0, GameScreen.state);
    }
}
