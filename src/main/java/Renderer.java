/*
 * A draw queue kept in parallel static arrays indexed by entry. queue appends the fields every
 * entry shares and returns the index, and drawImageRegion, drawRect and drawText fill in the rest.
 * drawQueued later subtracts the camera position current at draw time and calls Graphics by kind:
 * 1 a rectangle, 2 an image region, 4 text. Images load on first use into the images cache by id
 * and stay there until released.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue. Every draw call only queues an entry at a world position with a depth;
 * GameScreen.flushRenderQueue sorts queueOrder by queueDepth and calls drawQueued for each entry,
 * which draws it relative to the camera.
 */
public final class Renderer {
    // drawRect queues kind 1 and drawText kind 4, as their callers pass; images are kind 2.
    static final byte KIND_IMAGE = 2;
    /**
     * Each array holds one field per entry, so at most QUEUE_LENGTH entries can wait to be drawn
     * at once.
     */
    static final int QUEUE_LENGTH = 1024;
    static int queueSize = 0;
    /**
     * Holds entry indices; sorting it by queueDepth orders the drawing while the field arrays stay
     * in place.
     */
    static int[] queueOrder = new int[QUEUE_LENGTH];
    static int[] queueDepth = new int[QUEUE_LENGTH];
    static byte[] queueKind = new byte[QUEUE_LENGTH];
    static int[] queueX = new int[QUEUE_LENGTH];
    static int[] queueY = new int[QUEUE_LENGTH];
    static int[] queueWidth = new int[QUEUE_LENGTH];
    static int[] queueHeight = new int[QUEUE_LENGTH];
    static int[] queueSrcX = new int[QUEUE_LENGTH];
    static int[] queueSrcY = new int[QUEUE_LENGTH];
    static int[] queueAnchor = new int[QUEUE_LENGTH];
    static int[] queueColor = new int[QUEUE_LENGTH];
    static byte[] queueTransform = new byte[QUEUE_LENGTH];
    static boolean[] queueFill = new boolean[QUEUE_LENGTH];
    static String[] queueText = new String[QUEUE_LENGTH];
    // The entry keeps the image itself, so an image released after it was queued still draws.
    static Image[] queueImage = new Image[QUEUE_LENGTH];
    /**
     * Cached by id, so ids run from 0 to 99.
     */
    static Image[] images = new Image[100];
    /**
     * Sprite transform for each of the transforms 0-3: none, mirrored left-right, mirrored
     * top-bottom, turned 180.
     */
    static final int[] spriteTransforms = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private static int queue(byte kind, int x, int y, int anchor, int depth) {
        int index = queueSize;
        // Each new slot holds its own index until the sort.
        queueOrder[queueSize] = index;
        queueDepth[index] = depth;
        queueKind[index] = kind;
        queueX[index] = x;
        queueY[index] = y;
        queueAnchor[index] = anchor;
        ++queueSize;
        return index;
    }

    static Image getImage(int id) {
        // Loaded once and reused. A failed load becomes a RuntimeException naming the path.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            }
            catch (IOException e) {
                throw new RuntimeException("/" + id + ".png: " + e);
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        // The next getImage loads the file again.
        images[id] = null;
    }

    public static void releaseImages() {
        for (int id = 0; id < images.length; ++id) {
            images[id] = null;
        }
    }

    public static void drawImage(int id, int x, int y, int anchor, byte transform, int depth) {
        // Loaded here for its size; drawImageRegion's own getImage then finds it cached.
        Image image = Renderer.getImage(id);
        Renderer.drawImageRegion(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
    }

    // rect holds the source region's x, y, width and height.
    public static void drawImageRect(int id, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        // Byte values, so each lies within -128 to 127.
        Renderer.drawImageRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int width, int height, int anchor, byte transform, int depth) {
        int index = Renderer.queue(KIND_IMAGE, x, y, anchor, depth);
        // Looked up when queued, so a missing file fails at the draw call, not when drawing.
        queueImage[index] = Renderer.getImage(id);
        queueSrcX[index] = srcX;
        queueSrcY[index] = srcY;
        queueWidth[index] = width;
        queueHeight[index] = height;
        queueTransform[index] = transform;
    }

    public static void drawRect(byte kind, int x, int y, int width, int height, boolean fill, int anchor, int color, int depth) {
        int index = Renderer.queue(kind, x, y, anchor, depth);
        queueWidth[index] = width;
        queueHeight[index] = height;
        queueFill[index] = fill;
        queueColor[index] = color;
    }

    public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        int index = Renderer.queue(kind, x, y, anchor, depth);
        queueText[index] = text;
        queueColor[index] = color;
    }

    public static void drawQueued(Graphics graphics, int index) {
        // Uses Camera's value at draw time. A HUD item queued at Camera.x + 4 lands at screen x 4
        // as long as the camera hasn't moved since it was queued.
        int x = queueX[index] - Camera.x;
        int y = queueY[index] - Camera.y;
        int width = queueWidth[index];
        int height = queueHeight[index];
        int anchor = queueAnchor[index];
        switch (queueKind[index]) {
            case 1: {
                // fillRect and drawRect take a top-left corner, so the anchor is applied here. For
                // example, HCENTER with width 80 moves x left by 40, and BOTTOM moves y up by the
                // full height.
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= width / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= width;
                }
                if ((anchor & Graphics.VCENTER) != 0) {
                    y -= height / 2;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= height;
                }
                graphics.setColor(queueColor[index]);
                if (queueFill[index]) {
                    graphics.fillRect(x, y, width, height);
                } else {
                    graphics.drawRect(x, y, width, height);
                }
                break;
            }
            case KIND_IMAGE: {
                // A region with no width or height (the intro's first frames, the empty loading
                // bar) draws nothing.
                if (width > 0 && height > 0) {
                    // Images and text pass their queued anchor straight to Graphics; the transform
                    // 0-3 picks the Sprite transform.
                    graphics.drawRegion(queueImage[index], queueSrcX[index], queueSrcY[index], width, height, spriteTransforms[queueTransform[index]], x, y, anchor);
                }
                break;
            }
            case 4: {
                graphics.setColor(queueColor[index]);
                graphics.drawString(queueText[index], x, y, anchor);
                break;
            }
        }
    }
}
