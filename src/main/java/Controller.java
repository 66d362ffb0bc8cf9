/**
 * The direction keys held in play: 0 up, 1 down, 2 left, 3 right. GameScreen swaps in a new array
 * to clear them all.
 */
public final class Controller {
    boolean[] heldKeys = new boolean[4];
}
