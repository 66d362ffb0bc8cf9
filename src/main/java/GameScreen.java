/*
 * A full-screen MIDP Canvas runs the whole game as a state machine keyed on the static byte state.
 * Each paint call picks a draw routine by state. That routine advances its own frame counter tick
 * and queues draw calls through Renderer, and flushRenderQueue then sorts the queue by depth and
 * draws it. keyPressed branches on the same state to move menu selections, turn help pages, pass
 * input to GameWorld during play, or change state, and it also records held keys as bits in
 * keyFlags. setState is the normal way to switch screens, while hideNotify and the hidden state
 * swap state directly so the interrupted screen resumes unchanged.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
extends Canvas {
    public static byte flagUnused = 0;
    /**
     * The draw routines below use the literals 208 and 104 (half of 208) directly instead of these
     * constants, so changing these values alone does not resize any layout.
     */
    public static final int SCREEN_W = 208;
    public static final int SCREEN_H = 208;
    /**
     * In MIDP terms face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN; sizes 8, 0 and 16 are
     * SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font mediumFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Negative codes are device game-key codes; keyPressed matches the raw numbers (-1, -2, -5,
     * -6, -7 and so on) rather than these names, so both must change together.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Same value as KEY_RIGHT, so the two are interchangeable in keyToBit and key handling.
     */
    public static final int KEY_RIGHT_ALT = -4;
    /**
     * Digit keys use their character codes, '0' = 48 through '9' = 57, the same values as
     * Canvas.KEY_NUM0 to KEY_NUM9; 42 and 35 are '*' and '#'.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * The three negative states are the splash screens, shown in the order -3, -2, -1; each moves
     * on to the next on a key press or after 15 paints.
     */
    protected static final byte STATE_SPLASH_1 = -3;
    protected static final byte STATE_SPLASH_2 = -2;
    protected static final byte STATE_SPLASH_3 = -1;
    protected static final byte STATE_INTRO = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_OPTIONS = 3;
    protected static final byte STATE_STORY = 4;
    protected static final byte STATE_HELP_PAGE = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_PLAY = 7;
    protected static final byte STATE_RESULT = 8;
    protected static final byte STATE_PAUSE = 9;
    protected static final byte STATE_STORY_TEXT = 10;
    protected static final byte STATE_SKILL = 11;
    protected static final byte STATE_ITEM = 13;
    protected static final byte STATE_STAGE_TRANSITION = 14;
    protected static final byte STATE_SCREEN_WIPE = 15;
    protected static final byte STATE_SCENE = 16;
    protected static final byte STATE_CONFIRM = 17;
    protected static final byte STATE_GAME_OVER = 18;
    /**
     * Both start at the first splash; returnState always holds whatever state was active when
     * setState was last called.
     */
    static byte state = STATE_SPLASH_1;
    static byte returnState = STATE_SPLASH_1;
    /**
     * Per-state frame counter, zeroed by setState. Some states reuse it: the help screen keeps its
     * page number here, and the result menu keeps its selected row.
     */
    static int tick = 0;
    /**
     * Counts paints since the last setState call.
     */
    static int paintCount = 0;
    static boolean started = true;
    GameWorld world;
    static GameScreen instance;
    /**
     * Highlighted row of the main menu (0 to 4) or options menu (0 to 2); being static and reset
     * by setState, each menu opens on its first row.
     */
    static int selectedIndex = 0;
    /**
     * Set by a select key in a menu; the menu's draw routine then plays a six-paint confirm
     * animation before acting and clears it.
     */
    boolean confirmSelected = false;
    /**
     * Intro animation positions, all initialised when drawIntroScene runs with tick 0.
     */
    int slideX;
    int slideY;
    /**
     * Horizontal window of image 49 shown during the intro, kept about 60 px wide around slideX
     * and clamped to the 0 to 208 screen range.
     */
    int clipX;
    int clipW;
    int panelX;
    int panelY;
    /**
     * Vertical black bars that hide the intro background until they shrink to nothing near the end
     * of the animation.
     */
    int tileCount;
    int tileWidth;
    int tileStep;
    int tileStartX;
    int centerY;
    /**
     * Indexed as [chapter][page]; every chapter shown here has a single page, so the page-advance
     * branch of drawStoryText goes straight to finishStory.
     */
    static String[][] storyPages = new String[][]{{"\u6625\u5929\u7684\u65e9\u6668\uff0c\u5929\u84dd\u5982\u6d17\uff0c\u6625\u98ce\u6da4\u8361\u3002\u8fd9\u6b21\u7684\u96c7\u4e3b\u662f\u4e00\u4e2a\u5927\u4f01\u4e1a\u7684\u8001\u677f\uff0c\u8fd9\u6b21\u7684\u5355\u5b50\u5f88\u5947\u7279\uff0c\u96c7\u4e3b\u53ea\u7ed9\u4e86\u6211\u8f66\u724c\u53f7\u548c\u4e00\u4e2a\u5973\u4eba\u7684\u7167\u7247\uff0c\u8ba9\u6211\u53bb\u4e00\u4e2a\u9152\u9986\u6551\u8fd9\u4e2a\u5973\u4eba\u3002"}, {"\u6628\u5929\u5e76\u6ca1\u6709\u89c1\u5230\u90a3\u4e2a\u5973\u4eba\uff0c\u6ca1\u60f3\u5230\u4e00\u5927\u65e9\u7684\u62a5\u7eb8\u4e0a\u5934\u7248\u51fa\u73b0\u4e86\u90a3\u4e2a\u5973\u4eba\uff0c\u62a5\u7eb8\u4e0a\u8bf4\u90a3\u5973\u4eba\u88ab\u67aa\u6740\uff0c\u5acc\u7591\u72af\u5728\u9003\uff0c\u96c7\u4e3b\u53c8\u8981\u6211\u53bb\u8ffd\u67e5\u5acc\u7591\u72af\uff0c\u4f46\u5374\u4e0d\u544a\u8bc9\u8b66\u5bdf\uff0c\u544a\u8bc9\u6211\u5acc\u7591\u72af\u7684\u8f66\u53f7\u3002\u5e94\u8be5\u5c31\u662f\u524d\u9762\u90a3\u8f86\u4e86\u3002\u8def\u4e0a\u4e0d\u597d\u89e3\u51b3\uff0c\u5148\u8ddf\u7740\u4ed6\u5427"}, {"\u51cc\u6668\u3002\u5728\u8fd9\u5b88\u4e86\u4e00\u591c\u4e86\uff0c\u5e0c\u671b\u6628\u5929\u4ed3\u5e93\u90a3\u4e2a\u5bb6\u4f19\u6ca1\u6709\u9a97\u6211\uff0c\u6ca1\u60f3\u5230\u90a3\u4e2a\u96c7\u4e3b\u7684\u592b\u4eba\u6ca1\u6b7b\uff0c\u800c\u662f\u88ab\u4eba\u52ab\u8d70\u4e86\uff0c\u4eca\u5929\u4f1a\u88ab\u5f3a\u76d7\u5e26\u5230\u8fd9\u91cc\uff0c\u6211\u8981\u5728\u8fd9\u7528\u72d9\u5bf9\u4ed8\u4ed6\u4eec\u3002"}, {"\u65e9\u4e0a\uff0c\u90a3\u5973\u4eba\u544a\u8bc9\u6211\u5927\u4f01\u4e1a\u7684\u8001\u677f\u4e0e\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u662f\u505a\u6bd2\u54c1\u4ea4\u6613\uff0c\u800c\u5979\u628a\u6bd2\u54c1\u653e\u5728\u4e86\u4e00\u4e2a\u5e9f\u5f03\u7684\u5927\u697c\u4e2d\uff0c\u81ea\u7136\u4ed6\u4eec\u4f1a\u4e92\u76f8\u731c\u7591\uff0c\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u4e00\u6025\u5c31\u5148\u6740\u4e86\u5927\u4f01\u4e1a\u7684\u8001\u677f\u3002\u6211\u8981\u628a\u6bd2\u54c1\u627e\u51fa\u6765\u4ea4\u7ed9\u8b66\u65b9\u3002"}, {"\u5f00\u8f66\u7684\u662f\u96c7\u4e3b\u7684\u79d8\u4e66\uff0c\u4ece\u5979\u53e3\u4e2d\u5f97\u77e5\u96c7\u4e3b\u6709\u4e2a\u5546\u4e1a\u4f19\u4f34\uff0c\u6628\u5929\u597d\u8c61\u56e0\u4e3a\u67d0\u4e9b\u539f\u56e0\u4ed6\u4eec\u5927\u5435\u4e86\u4e00\u67b6\uff0c\u96be\u9053\u662f\u90a3\u4e2a\u5546\u4e1a\u4f19\u4f34\u6697\u4e0b\u7684\u6740\u624b\u6740\u4e86\u96c7\u4e3b\uff1f\u611f\u89c9\u8d8a\u6765\u8d8a\u6709\u610f\u601d\u4e86\uff0c\u7ee7\u7eed\u8ffd\u67e5\u4e0b\u53bb\u5427\uff0c\u8fd8\u6709\u4e00\u4e2a\u5730\u65b9\u53ef\u4ee5\u53bb\uff0c\u90a3\u5c31\u662f\u6e2f\u53e3\u7684\u4ed3\u5e93\u3002"}, {"\u8fd9\u7bb1\u5e94\u8be5\u5c31\u662f\u6bd2\u54c1\u4e86\uff0c\u8fd8\u5dee\u90a3\u4e2a\u5927\u6bd2\u67ad\u4e86\uff0c\u5982\u679c\u6211\u731c\u7684\u6ca1\u9519\u7684\u8bdd\uff0c\u4ed6\u7684\u636e\u70b9\u5e94\u8be5\u5c31\u5728\u8fd9\u91cc\u3002"}};
    /**
     * One row per chapter, six rows to match the six chapters of storyPages.
     */
    byte[][] storyFlags = new byte[][]{{0}, {0}, {0}, {0}, {0}, {0}};
    /**
     * Numerically equal to the 8 characters per row and 16 (8 × 2) characters per box that
     * drawStoryText uses as literals.
     */
    static final byte BLOCK_SIZE = 8;
    static final byte PAGE_STEP = 2;
    /**
     * Typewriter window: the characters from lineStart up to lineEnd of currentLine are on screen,
     * and lineEnd grows by one per paint until the box is full.
     */
    static String currentLine;
    static int lineStart;
    static int lineEnd;
    /**
     * Select the storyPages entry that loadStoryLine copies into currentLine.
     */
    static byte chapter;
    static byte page;
    static int offsetY;
    /**
     * Set by a fire or '5' key press in the story state and consumed by the next drawStoryText
     * call, so one press moves the text at most one step.
     */
    boolean textAdvance;
    /**
     * Cleared when loading hands over to the stage transition and set again once play resumes,
     * through finishStory or drawStageTransition.
     */
    boolean transitionDone;
    /**
     * Drawn centred one per row, 20 px apart, starting at y + 45.
     */
    private static final String[] aboutLines = new String[]{"\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@", "publisher.example"};
    /**
     * 28 entries shown itemsPerPage at a time: pageCount = (28 - 1) / 7 + 1 = 4 pages, with the
     * last page starting at entry 21.
     */
    static final String[] helpLines = new String[]{"\u4fa6\u63a2\u662f\u4e00\u4e2a\u5371\u9669\u6027", "\u5f88\u9ad8\u7684\u804c\u4e1a\uff0c\u4f46\u6211\u5374", "\u4e50\u5728\u5176\u4e2d\u3002\u8fd9\u6b21\u63a5\u5230", "\u7684\u4efb\u52a1\u770b\u4f3c\u7b80\u5355\uff0c\u4f46", "\u9690\u7ea6\u85cf\u6709\u4e0d\u5bfb\u5e38\u7684\u4e8b", "\u4ef6\u3002\u4e0d\u8fc7\u65e0\u8bba\u662f\u600e\u4e48", "\u6837\u7684\u4e8b\u60c5\u6211\u90fd\u4f1a\u8c03\u67e5", "\u6e05\u695a\uff0c\u56e0\u4e3a\u6211\u76f8\u4fe1\u771f", "\u76f8\u6c38\u8fdc\u90fd\u53ea\u6709\u4e00\u4e2a...", "\u64cd\u4f5c\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:", "\u5de6\u79fb", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:", "\u53f3\u79fb", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:", "\u8df3\u8dc3", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:", "\u8e72\u4e0b", "\u6570\u5b57\u952e5:\u653b\u51fb", "\u8e72\u4e0b\u65f6\u6309\u65b9\u5411\u952e\u4e0b", "\u4e3a\u6ed1\u884c", "\u6570\u5b57\u952e7:\u5207\u6362\u6b66\u5668", "*\u952e:\u51cf\u8f66\u901f", "#\u952e:\u52a0\u8f66\u901f", "\u53f3\u8f6f\u952e:", "\u6682\u505c", "\u5de6\u8f6f\u952e:", "\u4e2d\u9014\u83dc\u5355"};
    final int itemsPerPage = 7;
    private int pageCount;
    int menuOffset = 0;
    /**
     * Most recent key code; set on every press and zeroed on showNotify and hideNotify.
     */
    int lastKey;
    protected static final byte STATE_HIDDEN = 50;
    /**
     * Stays true while hidden, so a second hideNotify before any key press does not overwrite
     * stateBeforeHide with STATE_HIDDEN.
     */
    boolean pausedByHide;
    byte stateBeforeHide;
    /**
     * Bitmask of held keys, one bit per code as given by keyToBit; set on press and cleared on
     * release.
     */
    static int keyFlags;
    static int savedX = 0;
    static int savedY = 0;

    public GameScreen() {
        this.setFullScreenMode(true);
        // Stored in a static field so other code can reach the single screen; the world is created
        // after that assignment.
        instance = this;
        this.world = new GameWorld();
    }

    /**
     * Switching state always restarts the new screen's tick and menu row, and returnState is taken
     * before state is overwritten. For example, main menu → help gives returnState = MAIN_MENU,
     * and going back then sets returnState = HELP_PAGE.
     */
    public static void setState(byte newState) {
        tick = 0;
        selectedIndex = 0;
        paintCount = 0;
        returnState = state;
        state = newState;
    }

    private void drawMainMenu(int x, int y, int depth) {
        // Anchors are MIDP Graphics bit sets: 20 = TOP|LEFT, 17 = TOP|HCENTER, 3 =
        // HCENTER|VCENTER, 36 = BOTTOM|LEFT, 24 = TOP|RIGHT, 40 = BOTTOM|RIGHT.
        Renderer.drawImage(31, x, y, 20, (byte) 0, depth);
        int textX = x + 104;
        // Label row for each of the five items within the 14 px rows of images 40 and 41. Rows
        // start at y 20 and are 24 px apart, so item 4 sits at 116.
        byte[] iconIds = new byte[]{0, 1, 2, 4, 6};
        for (int index = 0; index < iconIds.length; ++index) {
            if (selectedIndex == index) {
                this.drawButton(textX, 20 + 24 * index, iconIds[index], this.confirmSelected ? 2 : 1, depth);
                // The overlay is drawn at depth + 2 so that, after the depth sort, it lands above
                // the highlighted button.
                Renderer.drawImage(43, textX, 20 + 24 * index + 1, 17, (byte) 0, depth + 2);
                continue;
            }
            this.drawButton(textX, 20 + 24 * index, iconIds[index], 0, depth + 1);
        }
        // Confirm timing, starting from tick 0: paints 1 to 3 draw drawIcon frames 0, 1 and 2,
        // paints 4 and 5 only count, and paint 6 reaches tick 6 and runs the action.
        if (this.confirmSelected) {
            if (tick < 3) {
                this.drawIcon(textX, 20 + 24 * selectedIndex, tick, depth + 1);
                ++tick;
                return;
            }
            ++tick;
            if (tick < 6) {
                return;
            }
            switch (selectedIndex) {
                case 0: {
                    // Starting or continuing a game releases the menu background first. Item 0
                    // begins at stage 0, and item 1 lets loadGame restore the saved progress
                    // before loading.
                    Renderer.releaseImage(31);
                    this.world.stage = 0;
                    GameScreen.setState(STATE_LOADING);
                    break;
                }
                case 1: {
                    Renderer.releaseImage(31);
                    this.world.loadGame();
                    GameScreen.setState(STATE_LOADING);
                    break;
                }
                case 2: {
                    GameScreen.setState(STATE_HELP_PAGE);
                    break;
                }
                case 3: {
                    GameScreen.setState(STATE_ABOUT);
                    break;
                }
                case 4: {
                    GameMIDlet.quit();
                    break;
                }
            }
            // Cleared after acting; setState has already zeroed tick, so the next confirm starts
            // its animation from frame 0.
            this.confirmSelected = false;
        }
    }

    public void drawIcon(int x, int y, int index, int depth) {
        // Three source regions of image 44, one per confirm-animation frame; callers only pass
        // index 0 to 2, and a larger index would overrun the array.
        byte[][] sourceRects = new byte[][]{{0, 0, 52, 33}, {52, 0, 103, 59}, {0, 59, 125, 61}};
        Renderer.drawImageRect(44, x, y, sourceRects[index], 17, (byte) 0, depth + 5);
    }

    /**
     * The parameter state shadows the static screen state. Values 0, 1 and 2 pick the normal,
     * highlighted and pressed 89×24 frames of image 42, taken from source rows 0, 24 and 48. Only
     * 0 and 1 add the 67×14 label from image 40 or 41, and any other value draws nothing.
     */
    public void drawButton(int x, int y, int icon, int state, int depth) {
        switch (state) {
            case 0: {
                Renderer.drawImageRegion(42, x, y, 0, 0, 89, 24, 17, (byte) 0, depth);
                Renderer.drawImageRegion(40, x, y + 5, 0, 14 * icon, 67, 14, 17, (byte) 0, depth + 1);
                break;
            }
            case 1: {
                Renderer.drawImageRegion(42, x, y, 0, 24, 89, 24, 17, (byte) 0, depth);
                Renderer.drawImageRegion(41, x, y + 5, 0, 14 * icon, 67, 14, 17, (byte) 0, depth + 1);
                break;
            }
            case 2: {
                Renderer.drawImageRegion(42, x, y, 0, 48, 89, 24, 17, (byte) 0, depth);
                break;
            }
        }
    }

    private void drawOptionsMenu(int x, int y, int depth) {
        // The options menu runs over the game, so it first fills the screen black at depth 2000,
        // with its buttons stacked above from there.
        Renderer.drawRect((byte) 1, x, y, 208, 208, true, 20, 0, depth);
        int textX = x + 104;
        Renderer.drawImage(31, x, y, 20, (byte) 0, depth);
        // Options show label rows 1, 2 and 5. Item 0 resumes play and item 1 opens help, which
        // returns here through returnState. Item 2 goes to the main menu, releasing all images and
        // resetting the camera to the origin.
        byte[] iconIds = new byte[]{1, 2, 5};
        for (int index = 0; index < iconIds.length; ++index) {
            if (selectedIndex == index) {
                this.drawButton(textX, y + 20 + 24 * index, iconIds[index], this.confirmSelected ? 2 : 1, depth);
                Renderer.drawImage(43, textX, y + 20 + 24 * index + 1, 17, (byte) 0, depth + 2);
                continue;
            }
            this.drawButton(textX, y + 20 + 24 * index, iconIds[index], 0, depth + 1);
        }
        if (this.confirmSelected) {
            if (tick < 3) {
                this.drawIcon(textX, y + 20 + 24 * selectedIndex, tick, depth + 1);
                ++tick;
                return;
            }
            ++tick;
            if (tick < 6) {
                return;
            }
            switch (selectedIndex) {
                case 0: {
                    GameScreen.setState(STATE_PLAY);
                    break;
                }
                case 1: {
                    GameScreen.setState(STATE_HELP_PAGE);
                    break;
                }
                case 2: {
                    GameScreen.setState(STATE_MAIN_MENU);
                    Renderer.releaseImages();
                    this.world.camera.setPosition(0, 0);
                    break;
                }
            }
            this.confirmSelected = false;
        }
    }

    public void drawBackground(int color) {
        // The fill is anchored at the camera position so it covers the visible view wherever the
        // camera is, at the lowest depth 0.
        Renderer.drawRect((byte) 1, Camera.x, Camera.y, 208, 208, true, 20, color, 0);
    }

    private void drawGameOverText() {
        // The text falls 5 px per paint and stops at the centre once tick × 5 reaches 104, from
        // tick 21 on; on the paint where tick reaches 26 the screen returns to the main menu.
        if (++tick > 25) {
            GameScreen.setState(STATE_MAIN_MENU);
        } else {
            Renderer.drawText((byte) 4, "\u6e38\u620f\u7ed3\u675f", 104, Math.min(tick * 5, 104), 17, 0xFFFFFF, 0);
        }
    }

    private void drawSplash(Graphics graphics, int type) {
        int spriteId = 0;
        int color = 0xFFFFFF;
        // The first two splash types use a white background and the third a black one. Each image
        // is centred with anchor 3.
        switch (type) {
            case STATE_SPLASH_1: {
                spriteId = 46;
                break;
            }
            case STATE_SPLASH_2: {
                spriteId = 69;
                break;
            }
            case STATE_SPLASH_3: {
                spriteId = 16;
                color = 0;
            }
        }
        // Ticks 1 to 14 draw the splash. On the 15th paint it calls keyPressed itself, so an
        // unpressed splash advances exactly as a key press would.
        if (++tick < 15) {
            this.drawBackground(color);
            Renderer.drawImage(spriteId, 104, 104, 3, (byte) 0, 0);
        } else {
            this.keyPressed(KEY_0);
        }
    }

    public void drawIntroScene(int x, int y) {
        // First paint of the intro: tileCount = 208 / 24 + 2 = 10, and tileStartX = 104 - 24 × 10
        // / 2 + 12 = -4. Each bar is 2 × tileWidth = 48 px wide on a 24 px step, so the bars
        // overlap and black out the whole width.
        if (tick == 0) {
            this.slideX = x - 40;
            this.slideY = y + 66;
            this.centerY = this.slideY;
            this.panelX = 72;
            this.panelY = -24;
            this.tileWidth = 24;
            this.tileStep = 24;
            this.tileCount = 208 / this.tileWidth + 2;
            this.tileStartX = 104 - this.tileWidth * this.tileCount / 2 + this.tileWidth / 2;
        }
        if (tick < 44) {
            // Ticks 0 to 38 slide the reveal window right by 5 px per tick. Tick 39 pauses, and
            // ticks 40 to 43 shake slideY by +5, -5, +5, -5, ending where it started.
            if (tick < 39) {
                this.clipX = Math.max(0, this.slideX - 30);
                this.clipW = Math.min(this.slideX + 30, 208) - this.clipX;
                this.slideX += 5;
            } else if (tick != 39) {
                this.slideY += tick % 2 == 1 ? -5 : 5;
            }
        } else {
            this.clipX = 0;
            this.clipW = 208;
            // Ticks 44 to 46 drop the panel 50 px each, from -24 to 126. Ticks 47 to 50 bounce it
            // ±2 px, and ticks 51 to 53 shrink the bars 24 → 16 → 8 → 0, opening 8 px gaps and
            // then removing them.
            if (tick < 47) {
                this.panelY += 50;
            } else if (tick < 51) {
                this.panelY += tick % 2 == 1 ? -2 : 2;
            } else if (tick < 54) {
                this.tileWidth -= 8;
            }
        }
        // All intro draws share depth 0, and the depth sort keeps equal depths in queue order, so
        // the background must be queued before the bars and the bars before the sprites.
        Renderer.drawImage(48, x, y, 20, (byte) 0, 0);
        for (int tile = 0; tile < this.tileCount; ++tile) {
            Renderer.drawRect((byte) 1, this.tileStartX + this.tileStep * tile - this.tileWidth / 2, 0, this.tileWidth * 2, 208, true, 20, 0, 0);
        }
        // Source x equals destination x, so only the clipX..clipX+clipW slice of the 42 px high
        // strip appears, in its true place.
        Renderer.drawImageRegion(49, this.clipX, this.centerY - 21, this.clipX, 0, this.clipW, 42, 20, (byte) 0, 0);
        if (tick > 40) {
            Renderer.drawImage(50, this.slideX - 12, this.centerY - 12, 20, (byte) 0, 0);
        }
        if (tick == 39) {
            Renderer.drawImage(61, this.slideX - 30, this.slideY - 30, 20, (byte) 0, 0);
        }
        if (tick < 44) {
            Renderer.drawImage(58, this.slideX - 40, this.slideY - 41, 20, (byte) 0, 0);
        } else {
            Renderer.drawImage(51, this.panelX, this.panelY, 36, (byte) 0, 0);
        }
        // Once tick holds at 54, the prompt shows while frameCounter % 4 is 0 or 1, so it blinks
        // two frames on and two off; keyPressed also ignores keys until this point.
        if (tick < 54) {
            ++tick;
        } else if (GameMIDlet.frameCounter % 4 / 2 == 0) {
            Renderer.drawText((byte) 4, "\u6309\u4efb\u610f\u952e", x + 104, y + 208 - 40, 17, 0xFFFFFF, 1);
        }
    }

    protected void paint(Graphics graphics) {
        // Every state draws with the small font unless its routine changes it. The queued Renderer
        // calls made below are only put on screen by flushRenderQueue at the end.
        ++paintCount;
        graphics.setFont(smallFont);
        switch (state) {
            case STATE_SPLASH_1: {
                this.drawSplash(graphics, STATE_SPLASH_1);
                break;
            }
            case STATE_SPLASH_2: {
                this.drawSplash(graphics, STATE_SPLASH_2);
                break;
            }
            case STATE_SPLASH_3: {
                this.drawSplash(graphics, STATE_SPLASH_3);
                break;
            }
            case STATE_INTRO: {
                this.drawIntroScene(Camera.x, Camera.y);
                break;
            }
            case STATE_LOADING: {
                this.drawLoadingBar(graphics);
                break;
            }
            case STATE_MAIN_MENU: {
                this.drawMainMenu(Camera.x, Camera.y, 0);
                break;
            }
            case STATE_OPTIONS: {
                this.drawOptionsMenu(Camera.x, Camera.y, 2000);
                break;
            }
            case STATE_HELP_PAGE: {
                this.drawHelpScreen(graphics, Camera.x, Camera.y);
                break;
            }
            case STATE_ABOUT: {
                this.drawAboutScreen(graphics, Camera.x, Camera.y);
                break;
            }
            case STATE_PLAY: {
                // Game logic steps once per paint here, so play speed follows the repaint rate.
                this.world.update();
                this.world.draw(graphics, true);
                break;
            }
            case STATE_RESULT: {
                this.drawResultMenu(Camera.x, Camera.y, 2000);
                break;
            }
            case STATE_PAUSE: {
                graphics.setColor(0xFFFFFF);
                // Drawn straight onto the Graphics instead of through the render queue; 0x11 is
                // TOP|HCENTER.
                graphics.drawString("\u6682\u505c", 104, 104, 0x11);
                break;
            }
            case STATE_STORY_TEXT: {
                // The world is drawn first, and the story box goes above it at depth 30000.
                this.world.draw(graphics, true);
                this.drawStoryText(graphics, Camera.x, Camera.y);
                break;
            }
            case STATE_STAGE_TRANSITION: {
                this.world.draw(graphics, false);
                this.drawStageTransition(graphics);
                break;
            }
            case STATE_SCREEN_WIPE: {
                this.drawScreenWipe(graphics);
                break;
            }
            case STATE_SCENE: {
                this.drawGameScene(graphics);
                break;
            }
            case STATE_GAME_OVER: {
                System.out.println("mvmv");
                this.drawBackground(0);
                this.drawGameOverText();
                break;
            }
            case STATE_HIDDEN: {
                this.drawBackground(0);
                // Two centred lines, 10 px above and 20 px below the screen centre, shown until a
                // key restores the saved state.
                Renderer.drawText((byte) 4, "\u6765\u7535\u6682\u505c", Camera.x + 104, Camera.y + 104 - 10, 17, 0xFFFFFF, 1);
                Renderer.drawText((byte) 4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Camera.x + 104, Camera.y + 104 + 20, 17, 0xFFFFFF, 1);
                break;
            }
        }
        this.flushRenderQueue(graphics);
    }

    private void drawGameScene(Graphics graphics) {
        // Stages 0 to 4 play a scripted player action. Input is locked and action 21 is forced;
        // once actionTime passes 25, stage 4 goes on to story 7 and the others go back to play,
        // unlocking the player and standing it. Other stages just update and draw.
        switch (this.world.stage) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                this.world.player.inputEnabled = false;
                if (this.world.player.action != 21) {
                    this.world.player.setAction((byte) 21);
                }
                if (this.world.player.actionTime > 25) {
                    if (this.world.stage == 4) {
                        this.world.showStory(7);
                    } else {
                        GameScreen.setState(STATE_PLAY);
                    }
                    Player.locked = false;
                    this.world.player.setAction(Player.ACTION_STAND);
                }
            }
        }
        this.world.player.update();
        // The camera is pinned to x 0 during the scene while keeping its current y.
        this.world.camera.setPosition(0, Camera.y);
        this.world.draw(graphics, true);
    }

    private void drawResultMenu(int x, int y, int depth) {
        Renderer.drawRect((byte) 1, x, y, 208, 208, true, 20, 0, depth);
        int textX = x + 104;
        Renderer.drawImage(31, textX, y + 104, 3, (byte) 0, depth);
        // The result screen keeps its selection in tick rather than selectedIndex, because
        // keyPressed cycles tick 0 → 1 → 2 here. Items are label rows 1, 5 and 6; choosing one
        // acts at once, with no confirm animation.
        byte[] iconIds = new byte[]{1, 5, 6};
        for (int index = 0; index < iconIds.length; ++index) {
            if (tick == index) {
                this.drawButton(textX, 20 + 24 * index, iconIds[index], this.confirmSelected ? 2 : 1, depth);
                Renderer.drawImage(43, textX, 20 + 24 * index + 1, 17, (byte) 0, depth + 2);
                continue;
            }
            this.drawButton(textX, 20 + 24 * index, iconIds[index], 0, depth + 1);
        }
    }

    private void drawLoadingBar(Graphics graphics) {
        // The world loads in three steps, at ticks 4, 8 and 12. At tick 17 the loading screen
        // hands over to the stage transition and returns before drawing, so the last bar drawn is
        // at tick 16.
        switch (tick) {
            case 4: {
                this.world.loadStep((byte) 0);
                break;
            }
            case 8: {
                this.world.loadStep((byte) 1);
                break;
            }
            case 12: {
                this.world.loadStep((byte) 2);
                break;
            }
            case 17: {
                this.transitionDone = false;
                GameScreen.setState(STATE_STAGE_TRANSITION);
                return;
            }
        }
        this.drawBackground(0);
        // The bar is centred (104 - 51) and sits 30 px above the bottom: a filled 102×11 box, an
        // outline inset 1 px, and a fill 6 × tick wide, which is 96 px at tick 16, inside the 99
        // px outline.
        int x = Camera.x + 104 - 51;
        int y = Camera.y + 208 - 30;
        Renderer.drawRect((byte) 1, x, y, 102, 11, true, 20, 0xFFFFFF, 0);
        Renderer.drawRect((byte) 1, x + 1, y + 1, 99, 8, false, 20, 0, 0);
        Renderer.drawImageRegion(39, x + 3, y + 3, 0, 0, 6 * tick, 5, 20, (byte) 0, 0);
        ++tick;
    }

    /**
     * Starts with an empty window so the new line types in from its first character.
     */
    static void loadStoryLine() {
        GameScreen.currentLine = GameScreen.storyPages[GameScreen.chapter][GameScreen.page];
        GameScreen.lineStart = 0;
        GameScreen.lineEnd = 0;
    }

    public void drawStoryText(Graphics graphics, int x, int y) {
        // A press finishes the current box if it is still typing, turns to the next box if the box
        // is full, and moves to the next page or ends the story once the whole line is shown. For
        // a 40-character line the boxes are 0–16, 16–32 and 32–40, and after that a press ends the
        // line.
        if (this.textAdvance) {
            this.textAdvance = false;
            int length = GameScreen.currentLine.length();
            if (GameScreen.lineEnd >= length) {
                if (GameScreen.page >= GameScreen.storyPages[GameScreen.chapter].length - 1) {
                    this.finishStory();
                    return;
                }
                ++GameScreen.page;
                GameScreen.loadStoryLine();
            } else if (GameScreen.lineEnd < GameScreen.lineStart + 16) {
                GameScreen.lineEnd = Math.min(GameScreen.lineStart + 16, length);
            } else {
                GameScreen.lineStart = GameScreen.lineEnd;
            }
        }
        this.drawStoryFrame(x, y + 208, 30000);
        // The visible text is drawn 8 characters per row, up to 16 characters per box.
        int start = GameScreen.lineStart;
        int row = 0;
        int end;
        // The do-while always draws at least one row, even when the window is empty, as it is just
        // after lineStart jumps to lineEnd.
        do {
            end = Math.min(start + 8, GameScreen.lineEnd);
            Renderer.drawText((byte) 4, GameScreen.currentLine.substring(start, end), x + 20, y + 208 - 44 + 18 * row, 20, 16777215, 30000);
            start = end;
            ++row;
        } while (end < GameScreen.lineEnd);
        // The typewriter step: one more character per paint until the box holds 16 or the line
        // ends.
        if (GameScreen.lineEnd < Math.min(GameScreen.lineStart + 16, GameScreen.currentLine.length())) {
            ++GameScreen.lineEnd;
        }
    }

    public void drawStoryFrame(int x, int y, int depth) {
        // The box is anchored at its bottom-left corner on the screen's bottom edge. The indicator
        // at x + 185 alternates between the two 12 px frames of image 28, two paints each.
        Renderer.drawImage(70, x, y, 36, (byte) 0, depth);
        Renderer.drawImageRegion(28, x + 155 + 30, y - 9, 12 * (GameMIDlet.frameCounter % 4 / 2), 0, 12, 13, 36, (byte) 0, depth);
    }

    public void finishStory() {
        // A fresh four-slot array drops any key still held when the story ended, so it does not
        // carry into play.
        this.world.controller.heldKeys = new boolean[4];
        this.transitionDone = true;
        GameScreen.setState(STATE_PLAY);
    }

    private void drawScreenWipe(Graphics graphics) {
        this.world.camera.setPosition(0, 0);
        // Ticks 0 to 26 grow two black bars in from both edges by 4 px per tick; at tick 26 each
        // is 104 px wide and they meet at the centre.
        if (tick < 27) {
            Renderer.drawRect((byte) 1, 0, 0, tick * 4, 208, true, 16 | 4, 0, 2000);
            Renderer.drawRect((byte) 1, 208 - tick * 4, 0, tick * 4, 208, true, 16 | 4, 0, 2000);
        } else {
            // && binds tighter than ||, so there are three separate failure cases. One is the
            // player's health running out outside the sniper and chase stages. Another is the
            // sniper stage running out of targets without achieving the objective. The last is the
            // chase stage running out of time without achieving it.
            if (this.world.player.health <= 0 && this.world.stage != GameWorld.STAGE_SNIPER && this.world.stage != GameWorld.STAGE_CHASE || !this.world.objective.achieved && this.world.objective.targetsLeft <= 0 && this.world.stage == GameWorld.STAGE_SNIPER || !this.world.objective.achieved && this.world.objective.timeLeft <= 0 && this.world.stage == GameWorld.STAGE_CHASE) {
                GameScreen.setState(STATE_RESULT);
                return;
            }
            // The game over screen follows stage 7, the last stage in the order below.
            if (this.world.stage == 7) {
                GameScreen.setState(STATE_GAME_OVER);
                return;
            }
            // Advance to the next stage in play order.
            if (this.world.stage == 0) {
                this.world.stage = 1;
            } else if (this.world.stage == 1) {
                this.world.stage = 2;
            } else if (this.world.stage == 2) {
                this.world.stage = GameWorld.STAGE_CHASE;
            } else if (this.world.stage == GameWorld.STAGE_CHASE) {
                this.world.stage = 10;
            } else if (this.world.stage == 10) {
                this.world.stage = 11;
            } else if (this.world.stage == 11) {
                this.world.stage = GameWorld.STAGE_SNIPER;
            } else if (this.world.stage == GameWorld.STAGE_SNIPER) {
                this.world.stage = 3;
            } else if (this.world.stage == 3) {
                this.world.stage = 4;
            } else if (this.world.stage == 4) {
                this.world.stage = 5;
            } else if (this.world.stage == 5) {
                this.world.stage = 6;
            } else if (this.world.stage == 6) {
                this.world.stage = 7;
            }
            // The stage is prepared before loading. tick is then set to -1 because setState has
            // just zeroed it and the ++tick at the end of this method would otherwise start
            // loading at 1 rather than 0.
            this.world.startStage();
            GameScreen.setState(STATE_LOADING);
            tick = -1;
        }
        ++tick;
    }

    /**
     * Splits by character count, not pixel width: a 20-character string with maxWidth 9 gives 9, 9
     * and 2. An empty string gives an empty Vector. maxWidth must be at least 1, because with 0
     * the string never shrinks and the loop does not end.
     */
    public Vector wrapText(String s, int maxWidth) {
        Vector vector = new Vector();
        while (!s.equals("")) {
            if (s.length() > maxWidth) {
                vector.addElement(s.substring(0, maxWidth));
                s = s.substring(maxWidth);
                continue;
            }
            vector.addElement(s);
            s = "";
        }
        return vector;
    }

    public void drawPrologue(Graphics graphics) {
        this.drawBackground(0);
        graphics.setColor(0xFFFFFF);
        String prologue = "\u5230\u8fd9\u91cc\u5c11\u6797\u5c0f\u548c\u5c1a\u548c\u90aa\u795e\u6218\u6597\u7684\u6545\u4e8b\u5c31\u544a\u4e00\u6bb5\u843d\u4e86\uff0c\u51e0\u5e74\u540e\u5c0f\u548c\u5c1a\u590d\u5174\u4e86\u5c11\u6797\u5bfa\uff0c\u5b8c\u6210\u4e86\u5e08\u5085\u7684\u5fc3\u613f\u3002\u4f46\u6574\u4e2a\u6545\u4e8b\u5374\u672a\u5c31\u6b64\u7ed3\u675f\uff0c\u8fd8\u6709\u66f4\u591a\u66f4\u5371\u9669\u7684\u4e8b\u4ef6\u8fce\u63a5\u7740\u8fd9\u4f4d\u5c11\u6797\u5c0f\u548c\u5c1a\u7684\u6311\u6218\u2026\u2026";
        Vector lines = this.wrapText("\u5c11\u6797\u5c0f\u548c\u5c1a\u609f\u4e50\u4e3a\u62a5\u6740\u5e08\u4e4b\u4ec7\uff0c\u51b3\u5b9a\u4e0b\u5c71\u627e\u5bfb\u5e55\u540e\u51f6\u624b\uff0c\u6700\u540e\u4e3a\u4e86\u62ef\u6551\u4e16\u754c\u5c06\u9762\u5bf9\u8ff7\u4e00\u822c\u7684\u602a\u7269\uff0c\u523a\u6fc0\u7d27\u5f20\u7684\u5192\u9669\u5373\u5c06\u5c55\u5f00..", 9);
        // Line i is drawn at 198 - tick + 20 × i and moves up 2 px per paint. The scroll ends once
        // tick ≥ 188 + 20 × lineCount, when the last line is at y -10; then it sends a soft-left
        // key press.
        if (188 - tick + lines.size() * 20 > 0) {
            for (int i = 0; i < lines.size(); ++i) {
                graphics.drawString((String)lines.elementAt(i), 104, 198 - tick + i * 20, 1 | 0x10);
            }
            tick += 2;
        } else {
            this.keyPressed(KEY_SOFT_LEFT);
        }
        // The black bands over the top and bottom 30 px are drawn after the text, so lines only
        // show between y 30 and 178.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 30);
        graphics.fillRect(0, 178, 208, 30);
    }

    private void drawStageTransition(Graphics graphics) {
        // The reverse of the wipe, drawn relative to the camera because the world is visible
        // behind it. At tick 1 each bar is 104 px and together they cover the view; they shrink 4
        // px per tick to 4 px at tick 26.
        if (tick < 27) {
            Renderer.drawRect((byte) 1, this.world.camera.x, this.world.camera.y, 104 - (tick - 1) * 4, 208, true, 16 | 4, 0, 2000);
            Renderer.drawRect((byte) 1, this.world.camera.x + 104 + (tick - 1) * 4, this.world.camera.y, 104 - (tick - 1) * 4, 208, true, 16 | 4, 0, 2000);
        } else if (this.world.stage == 0) {
            this.world.showStory(0);
        } else if (this.world.stage == GameWorld.STAGE_CHASE) {
            this.world.showStory(1);
        } else if (this.world.stage == 10) {
            this.world.showStory(4);
        } else if (this.world.stage == GameWorld.STAGE_SNIPER) {
            this.world.showStory(2);
        } else if (this.world.stage == 3) {
            this.world.showStory(3);
        } else if (this.world.stage == 5) {
            this.world.showStory(5);
        } else {
            this.transitionDone = true;
            this.world.controller.heldKeys = new boolean[4];
            GameScreen.setState(STATE_PLAY);
        }
        ++tick;
    }

    private void drawAboutScreen(Graphics graphics, int x, int y) {
        this.drawFrameBorder(x, y, 1);
        // Title at y + 20 and the six about lines from y + 45 in 20 px steps, so the last line is
        // at y + 145.
        Renderer.drawText((byte) 4, "\u5173      \u4e8e", x + 104, y + 20, 17, 0xFFFFFF, 1);
        for (int i = 0; i < aboutLines.length; ++i) {
            Renderer.drawText((byte) 4, aboutLines[i], x + 104, y + 45 + i * 20, 17, 0xFFFFFF, 1);
        }
    }

    public void drawFrameBorder(int x, int y, int depth) {
        // Black fill, then the same corner image in all four corners. The anchor matches each
        // corner (TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT, BOTTOM|RIGHT), and the byte argument changes
        // per corner.
        Renderer.drawRect((byte) 1, x, y, 208, 208, true, 20, 0, depth);
        Renderer.drawImage(52, x, y, 20, (byte) 0, depth);
        Renderer.drawImage(52, x + 208, y, 24, (byte) 1, depth);
        Renderer.drawImage(52, x, y + 208, 36, (byte) 2, depth);
        Renderer.drawImage(52, x + 208, y + 208, 40, (byte) 3, depth);
    }

    private void drawHelpScreen(Graphics graphics, int x, int y) {
        this.drawFrameBorder(x, y, 3000);
        // Recomputed on every paint; with 28 lines and 7 per page it is 4.
        this.pageCount = (helpLines.length - 1) / this.itemsPerPage + 1;
        // Wraps an out-of-range page into range: -1 becomes 3 and 4 becomes 0. The keys already
        // stop at the ends, so this only matters if tick arrives here outside 0..3.
        if (tick >= this.pageCount || tick < 0) {
            tick = (tick + this.pageCount) % this.pageCount;
        }
        int firstIndex = tick * this.itemsPerPage;
        Renderer.drawText((byte) 4, "\u6e38\u620f\u5e2e\u52a9", x + 104 + 1, y + 30 - 10, 17, 0xFFFFFF, 3000);
        // The second bound stops a short last page early; here page 3 shows entries 21 to 27.
        for (int i = 0; i < this.itemsPerPage && firstIndex + i < helpLines.length; ++i) {
            Renderer.drawText((byte) 4, helpLines[firstIndex + i], x + 104, y + 55 + i * 20 - 10, 17, 0xFFFFFF, 3000);
        }
        // "<<" is right-anchored just left of centre and ">>" left-anchored just right of it; the
        // first page has no "<<" and the last page no ">>".
        if (tick != 0) {
            Renderer.drawText((byte) 4, "<<", x + 104 - 1, y + 190, 24, 0xFFFFFF, 3000);
        }
        if (tick != this.pageCount - 1) {
            Renderer.drawText((byte) 4, ">>", x + 104 + 1, y + 190, 20, 0xFFFFFF, 3000);
        }
    }

    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        // The held bit is set before the state switch, so every press is recorded whatever state
        // handles it.
        GameScreen.setKeyHeld(this.lastKey);
        switch (state) {
            case STATE_SPLASH_1: {
                // Each splash releases its own image before moving to the next, and the last leads
                // into the intro.
                Renderer.releaseImage(46);
                GameScreen.setState(STATE_SPLASH_2);
                break;
            }
            case STATE_SPLASH_2: {
                Renderer.releaseImage(69);
                GameScreen.setState(STATE_SPLASH_3);
                break;
            }
            case STATE_SPLASH_3: {
                Renderer.releaseImage(16);
                GameScreen.setState(STATE_INTRO);
                break;
            }
            case STATE_INTRO: {
                if (tick < 54) {
                    return;
                }
                GameScreen.setState(STATE_MAIN_MENU);
                break;
            }
            case STATE_MAIN_MENU: {
                // Down (-2 or '8') wraps from item 4 to 0 and up (-1 or '2') from 0 to 4.
                // Soft-left, fire or '5' only start the confirm animation; drawMainMenu carries
                // out the choice.
                switch (keyCode) {
                    case -2: 
                    case 56: {
                        if (selectedIndex < 4) {
                            ++selectedIndex;
                            break;
                        }
                        selectedIndex = 0;
                        break;
                    }
                    case -1: 
                    case 50: {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            break;
                        }
                        selectedIndex = 4;
                        break;
                    }
                    case -6: 
                    case -5: 
                    case 53: {
                        this.confirmSelected = true;
                    }
                }
                break;
            }
            case STATE_OPTIONS: {
                switch (keyCode) {
                    case -6: 
                    case -5: 
                    case 53: {
                        this.confirmSelected = true;
                        break;
                    }
                    case -1: 
                    case 50: {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            break;
                        }
                        selectedIndex = 2;
                        break;
                    }
                    case -2: 
                    case 56: {
                        if (selectedIndex < 2) {
                            ++selectedIndex;
                            break;
                        }
                        selectedIndex = 0;
                    }
                }
                break;
            }
            case STATE_HELP_PAGE: {
                switch (keyCode) {
                    case -7: 
                    case -5: 
                    case 53: {
                        // setState zeroes tick anyway, and going back uses returnState, so help
                        // returns to whichever menu opened it.
                        tick = 0;
                        GameScreen.setState(returnState);
                        break;
                    }
                    case -4: 
                    case 54: {
                        // Right or '6' stops at the last page and left or '4' stops at page 0;
                        // neither wraps here.
                        if (tick >= this.pageCount - 1) break;
                        ++tick;
                        break;
                    }
                    case -3: 
                    case 52: {
                        if (tick <= 0) break;
                        --tick;
                    }
                }
                break;
            }
            case STATE_ABOUT: {
                switch (keyCode) {
                    case -7: 
                    case -5: {
                        GameScreen.setState(returnState);
                    }
                }
                break;
            }
            case STATE_PLAY: {
                // The world sees every key first, including the soft keys that then open options
                // (soft-left) or pause (soft-right).
                this.world.handleKeyPressed(keyCode);
                switch (keyCode) {
                    case -6: {
                        GameScreen.setState(STATE_OPTIONS);
                        break;
                    }
                    case -7: {
                        GameScreen.setState(STATE_PAUSE);
                    }
                }
                break;
            }
            case STATE_RESULT: {
                switch (keyCode) {
                    case -5: 
                    case 53: 
                    case -6: {
                        // Acts on the row held in tick. Row 0 reloads through the loading state
                        // with world.stage unchanged, row 1 returns to the main menu, and row 2
                        // quits.
                        switch (tick) {
                            case 0: {
                                GameScreen.setState(STATE_LOADING);
                                break;
                            }
                            case 1: {
                                GameScreen.setState(STATE_MAIN_MENU);
                                break;
                            }
                            case 2: {
                                GameMIDlet.quit();
                            }
                        }
                        break;
                    }
                    case -2: 
                    case 56: {
                        // Down steps 0 → 1 → 2 → 0 and up steps 0 → 2 → 1 → 0.
                        tick = tick + 1 >= 3 ? 0 : tick + 1;
                        break;
                    }
                    case -1: 
                    case 50: {
                        tick = tick - 1 <= -1 ? 2 : tick - 1;
                    }
                }
                break;
            }
            case STATE_PAUSE: {
                switch (keyCode) {
                    case -7: {
                        // Only soft-right resumes; held keys are cleared so a key held before
                        // pausing does not keep acting.
                        this.world.controller.heldKeys = new boolean[4];
                        GameScreen.setState(STATE_PLAY);
                    }
                }
                break;
            }
            case STATE_STORY_TEXT: {
                switch (keyCode) {
                    case -5: 
                    case 53: {
                        switch (this.lastKey) {
                            case -5: 
                            case 53: {
                                // Only marks the request; the next drawStoryText decides whether
                                // it completes the box, turns the box, or ends the story.
                                this.textAdvance = true;
                            }
                        }
                    }
                }
                break;
            }
            case STATE_HIDDEN: {
                // Restored directly rather than through setState, so tick, selection and
                // returnState carry on from where the screen was interrupted.
                state = this.stateBeforeHide;
                this.pausedByHide = false;
                break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // The held bit is cleared in every state, but the world only sees the release during play.
        GameScreen.clearKeyHeld(keyCode);
        if (state == STATE_PLAY) {
            this.world.handleKeyReleased(keyCode);
        }
    }

    private void flushRenderQueue(Graphics graphics) {
        // Queue entries are indices into Renderer's parallel arrays. Sorting reorders only
        // queueOrder, and resetting queueSize afterwards starts the next paint with an empty
        // queue.
        this.sortRenderQueue();
        for (int i = 0; i < Renderer.queueSize; ++i) {
            Renderer.drawQueued(graphics, Renderer.queueOrder[i]);
        }
        Renderer.queueSize = 0;
    }

    // Insertion sort of the queued draw calls by depth.
    private void sortRenderQueue() {
        // Uses a strict comparison, so equal depths keep their queue order. Example, depths of
        // entries 0, 1, 2 = 5, 2, 2: i=1 gives order [1,0,2], and i=2 gives [1,2,0], i.e. depths
        // 2, 2, 5 with entry 1 still before entry 2.
        for (int i = 1; i < Renderer.queueSize; ++i) {
            if (Renderer.queueDepth[Renderer.queueOrder[i]] < Renderer.queueDepth[Renderer.queueOrder[i - 1]]) {
                int item = Renderer.queueOrder[i];
                int j = i - 1;
                do {
                    Renderer.queueOrder[j + 1] = Renderer.queueOrder[j];
                } while (--j >= 0 && Renderer.queueDepth[item] < Renderer.queueDepth[Renderer.queueOrder[j]]);
                Renderer.queueOrder[j + 1] = item;
            }
        }
    }

    public void showNotify() {
        // Does not resume the game; a hidden screen stays paused until a key press in
        // STATE_HIDDEN.
        this.lastKey = 0;
    }

    // Switches to the interrupted screen while hidden, remembering the state to resume.
    public void hideNotify() {
        this.lastKey = 0;
        // Saving only on the first hide keeps the real screen, since a later hideNotify would
        // otherwise save STATE_HIDDEN itself.
        if (!this.pausedByHide) {
            this.stateBeforeHide = state;
        }
        this.pausedByHide = true;
        // Assigned directly, not through setState, so the interrupted screen's tick and
        // returnState are left untouched.
        state = STATE_HIDDEN;
    }

    // Maps a key code to its bit in keyFlags.
    public static int keyToBit(int keyCode) {
        // The seven game keys take bits 1 to 64 and digits 0 to 9 take bits 128 to 65536, 17 bits
        // in all. '*', '#' and any other code give 0.
        switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                return 32;
            }
            case KEY_SOFT_LEFT: {
                return 16;
            }
            case KEY_FIRE: {
                return 64;
            }
            case KEY_RIGHT: {
                return 8;
            }
            case KEY_LEFT: {
                return 4;
            }
            case KEY_DOWN: {
                return 2;
            }
            case KEY_UP: {
                return 1;
            }
            case KEY_0: {
                return 128;
            }
            case KEY_1: {
                return 256;
            }
            case KEY_2: {
                return 512;
            }
            case KEY_3: {
                return 1024;
            }
            case KEY_4: {
                return 2048;
            }
            case KEY_5: {
                return 4096;
            }
            case KEY_6: {
                return 8192;
            }
            case KEY_7: {
                return 16384;
            }
            case KEY_8: {
                return 32768;
            }
            case KEY_9: {
                return 65536;
            }
        }
        return 0;
    }

    public static boolean isKeyHeld(int keyCode) {
        // Keys without a bit always report not held.
        return (keyFlags & GameScreen.keyToBit(keyCode)) != 0;
    }

    public static void setKeyHeld(int keyCode) {
        // For an unmapped key this ORs in 0 and leaves keyFlags unchanged.
        keyFlags |= GameScreen.keyToBit(keyCode);
    }

    public static void clearKeyHeld(int keyCode) {
        // Clears only this key's bit; an unmapped key clears nothing.
        keyFlags &= ~GameScreen.keyToBit(keyCode);
    }
}
