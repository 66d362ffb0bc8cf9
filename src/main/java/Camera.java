/**
 * The screen's top-left corner in world coordinates. Everything queued in Renderer is drawn at its
 * position less Camera.x and Camera.y.
 */
public final class Camera {
    static int x = 0;
    static int y = 0;

    public void setPosition(int x, int y) {
        Camera.x = x;
        Camera.y = y;
    }
}
