/*
 * Drives GameScreen's state machine through the Emulator helper: splash screens, the intro, the
 * main menu, the help and about pages, pausing on hideNotify, per-key held flags, and Renderer's
 * depth-sorted, camera-shifted drawing. Each test runs Emulator.start() first, then jumps straight
 * to a state with setState. It then runs frames or presses keys and checks state, tick,
 * selectedIndex or pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScreenTest {
    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void splashesAdvanceAfterFourteenFramesOrOnAKey() {
        // The MIDlet's own loop showed the first splash for 14 frames, then the second.
        assertEquals(-2, Emulator.stateAtStart);
        // Splash -3 lasts 14 frames and the 15th moves it to -2. A key (5 here) skips -2 at once,
        // and -1 then gives way to the intro, 0, within 15 frames.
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

    @Test
    public void introIgnoresKeysUntilTick54() {
        GameScreen.setState((byte) 0);
        // After 53 frames fire is still ignored. Tick then reads 54, the first value at which 1
        // opens the main menu, state 2.
        Emulator.frames(53);
        Emulator.press(GameScreen.KEY_FIRE);
        assertEquals(0, GameScreen.state);
        Emulator.frames(5);
        assertEquals(54, GameScreen.tick);
        Emulator.press(GameScreen.KEY_1);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void mainMenuWrapsAndConfirmsAfterThePressAnimation() {
        GameScreen.setState((byte) 2);
        // Up from entry 0 wraps to the last entry, 4. Key 8 acts as down and wraps back to 0.
        Emulator.press(GameScreen.KEY_UP);
        assertEquals(4, GameScreen.selectedIndex);
        Emulator.press(GameScreen.KEY_8);
        assertEquals(0, GameScreen.selectedIndex);
        // Down goes to 1, 8 to 2, and 2 (as up) back to 1, before left soft confirms.
        Emulator.press(GameScreen.KEY_DOWN);
        Emulator.press(GameScreen.KEY_8);
        Emulator.press(GameScreen.KEY_2);
        Emulator.press(GameScreen.KEY_SOFT_LEFT);
        // The press animation keeps the menu for 5 frames, and the 6th frame leaves it.
        Emulator.frames(5);
        assertEquals(2, GameScreen.state);
        Emulator.frames(1);
        // Entry 1 was chosen: continue, through loading.
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void helpTurnsFourPagesAndGoesBack() {
        Emulator.choose(2);
        assertEquals(5, GameScreen.state);
        Emulator.frames(1);
        // On help, tick holds the page number. Left on page 0 stays at 0.
        Emulator.press(GameScreen.KEY_LEFT);
        assertEquals(0, GameScreen.tick);
        // Right and 6 alternate as next-page keys. Four presses stop at the last page, 3, not 4.
        for (int i = 0; i < 4; ++i) {
            Emulator.press(i % 2 == 0 ? GameScreen.KEY_RIGHT : GameScreen.KEY_6);
        }
        assertEquals(3, GameScreen.tick);
        // Key 4 turns back one page, and right soft returns to the main menu.
        Emulator.press(GameScreen.KEY_4);
        assertEquals(2, GameScreen.tick);
        Emulator.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void aboutGoesBackOnRightSoftOrFire() {
        Emulator.choose(3);
        assertEquals(6, GameScreen.state);
        Emulator.frames(1);
        // Key 5 has no effect on the about page, but fire leaves it.
        Emulator.press(GameScreen.KEY_5);
        assertEquals(6, GameScreen.state);
        Emulator.press(GameScreen.KEY_FIRE);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void interruptionResumesTheHiddenScreenMidAnimation() {
        GameScreen.setState((byte) 0);
        Emulator.frames(20);
        // Two hideNotify calls in a row still need only one key to resume. The pause screen, state
        // 50, survives 3 frames. Star returns to the intro with tick still 20, so paused frames
        // did not count.
        Emulator.screen.hideNotify();
        Emulator.screen.hideNotify();
        Emulator.frames(3);
        assertEquals(50, GameScreen.state);
        Emulator.press(GameScreen.KEY_STAR);
        assertEquals(0, GameScreen.state);
        assertEquals(20, GameScreen.tick);
    }

    @Test
    public void keyFlagsFollowPressesAndReleases() {
        GameScreen.setState((byte) 6);
        // Each key keeps its own flag: releasing 7 leaves left held until it is released too.
        Emulator.screen.keyPressed(GameScreen.KEY_7);
        Emulator.screen.keyPressed(GameScreen.KEY_LEFT);
        assertTrue(GameScreen.isKeyHeld(GameScreen.KEY_7));
        Emulator.screen.keyReleased(GameScreen.KEY_7);
        assertFalse(GameScreen.isKeyHeld(GameScreen.KEY_7));
        assertTrue(GameScreen.isKeyHeld(GameScreen.KEY_LEFT));
        Emulator.screen.keyReleased(GameScreen.KEY_LEFT);
        assertFalse(GameScreen.isKeyHeld(GameScreen.KEY_LEFT));
    }

    @Test
    public void drawingIsSortedByDepthAndShiftedByTheCamera() {
        // State 4 draws nothing of its own: paint only flushes the queue.
        GameScreen.setState((byte) 4);
        // World coordinates minus the camera give screen ones. The black rect covers the screen
        // from (0, 0), and the coloured ones start at (10, 10).
        Emulator.world.camera.setPosition(100, 50);
        Renderer.drawRect((byte) 1, 100, 50, 208, 208, true, 20, 0x000000, 0);
        // Red and green cover the same 20x20 area at depth 5 and 1. Blue is 10x10 at depth 5 and
        // queued after red. Pixel (12, 12) reads blue and (25, 25) red, so higher depth is drawn
        // on top, and at equal depth the later call wins. Pixel (5, 5) has only the depth-0 black
        // rect.
        Renderer.drawRect((byte) 1, 110, 60, 20, 20, true, 20, 0xFF0000, 5);
        Renderer.drawRect((byte) 1, 110, 60, 20, 20, true, 20, 0x00FF00, 1);
        Renderer.drawRect((byte) 1, 110, 60, 10, 10, true, 20, 0x0000FF, 5);
        // A 12x13 region of image 28, anchored at its top-right corner, ends at screen x 200.
        Renderer.drawImageRegion(28, 300, 60, 12, 0, 12, 13, 24, (byte) 3, 2);
        Emulator.frames(1);
        // One frame's paint flushes the whole queue.
        assertEquals(0, Renderer.queueSize);
        int[] pixels = new int[4];
        Emulator.image.getRGB(pixels, 0, 4, 12, 12, 1, 1);
        Emulator.image.getRGB(pixels, 1, 4, 25, 25, 1, 1);
        // Pixel (195, 15) lies in the image region, at screen x 188 to 200 and y 10 to 23.
        Emulator.image.getRGB(pixels, 2, 4, 195, 15, 1, 1);
        Emulator.image.getRGB(pixels, 3, 4, 5, 5, 1, 1);
        assertEquals(0x0000FF, pixels[0] & 0xFFFFFF);
        assertEquals(0xFF0000, pixels[1] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[2] & 0xFFFFFF);
        assertEquals(0x000000, pixels[3] & 0xFFFFFF);
        // The camera goes back to the origin so its shift does not carry past this test.
        Emulator.world.camera.setPosition(0, 0);
    }
}
