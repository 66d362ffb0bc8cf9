/*
 * Runs one stage at a time for GameScreen. loadStep builds the stage named by stage in three
 * ordered steps, key events fill controller.heldKeys and start player actions, update advances one
 * frame by the sniper, chase or fight rules, and draw queues the scene into Renderer. update
 * changes GameScreen's state: to the opening scene while the static Player.locked is set, and to
 * the wipe once the objective is achieved or lost. The static Camera fields are moved here and
 * read by Renderer when it draws. startStage and loadGame keep the stage number as one byte in a
 * record store for continue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The stage being played. Stage 8 is the sniper, stage 9 the chase, every other stage a
 * side-scrolling fight.
 */
public final class GameWorld {
    static final int STAGE_SNIPER = 8;
    static final int STAGE_CHASE = 9;
    /**
     * The fight's width: the player is kept between 8 and 616, and the camera's x never passes
     * STAGE_WIDTH less the screen width.
     */
    static final int STAGE_WIDTH = 624;
    /**
     * The line that the fighters' feet and both cars stand on, and the top of the drawn ground.
     */
    static final int GROUND_Y = 180;
    static final int START_X = 30;
    /**
     * Sizes the three enemy arrays and is the fight's starting targetsLeft; each enemy takes
     * ENEMY_HEALTH blows.
     */
    static final int ENEMY_COUNT = 3;
    static final int ENEMY_HEALTH = 2;
    /**
     * An enemy more than ENEMY_REACH but less than ENEMY_SIGHT px away walks ENEMY_SPEED px a
     * frame toward the player. Within ENEMY_REACH it hits for ENEMY_DAMAGE, and each blow it takes
     * pushes it ENEMY_PUSH px.
     */
    static final int ENEMY_SPEED = 2;
    static final int ENEMY_SIGHT = 160;
    static final int ENEMY_REACH = 20;
    static final int ENEMY_DAMAGE = 1;
    static final int ENEMY_PUSH = 16;
    // Frames an enemy waits after it hits or is hit.
    static final int ENEMY_REST = 20;
    // Reach of the fist and of the gun.
    static final int[] weaponReach = new int[]{28, 120};
    /**
     * Every hit and every escape uses up one of the TARGET_COUNT targets, so more than two escapes
     * leave too few targets for HITS_NEEDED hits.
     */
    static final int TARGET_COUNT = 6;
    static final int HITS_NEEDED = 4;
    static final int TARGET_SIZE = 24;
    static final int TARGET_SPEED = 4;
    static final int CROSSHAIR_SPEED = 6;
    /**
     * The chase runs 300 frames of 80 ms. The suspect starts CHASE_GAP ahead and moves
     * SUSPECT_SPEED a frame, so only a carSpeed above 6 closes in. The catch closes the 360 px
     * between the car's front and the suspect, which takes 60 frames at MAX_CAR_SPEED.
     */
    static final int CHASE_TIME = 300;
    static final int CHASE_GAP = 400;
    static final int CAR_LENGTH = 40;
    static final int SUSPECT_SPEED = 6;
    static final int CAR_SPEED_STEP = 2;
    static final int MIN_CAR_SPEED = 2;
    static final int MAX_CAR_SPEED = 12;
    /**
     * Ids for Renderer.getImage, which loads each from a png file named by the id.
     */
    static final int IMAGE_PLAYER = 80;
    static final int IMAGE_ENEMY = 81;
    static final int IMAGE_CAR = 82;
    static final int IMAGE_SUSPECT_CAR = 83;
    static final int IMAGE_TARGET = 84;
    static final int IMAGE_CROSSHAIR = 85;
    /**
     * Holds one record whose single byte is the stage number.
     */
    static final String RECORD_STORE = "save";
    int stage = 0;
    Camera camera = new Camera();
    Controller controller = new Controller();
    Player player = new Player(START_X, GROUND_Y);
    Objective objective = new Objective();
    /**
     * Indexed by enemy. An enemy with health 0 or less is skipped by the blows, the enemy moves
     * and the drawing.
     */
    int[] enemyX = new int[ENEMY_COUNT];
    int[] enemyHealth = new int[ENEMY_COUNT];
    int[] enemyRest = new int[ENEMY_COUNT];
    /**
     * Sniper crosshair and target centres. The camera stays at 0,0 on this stage, so these are
     * screen positions too.
     */
    int crossX;
    int crossY;
    int targetX;
    int targetY;
    int hits;
    /**
     * The player's car speed on the chase. The car's position is player.x; the suspect's is
     * suspectX.
     */
    int carSpeed;
    int suspectX;

    /**
     * Builds world.stage afresh in three steps: the player and the objective, then the enemies,
     * targets or cars, then the camera and the opening scene's lock.
     */
    public void loadStep(byte step) {
        // Step 0 replaces player and objective, which refills health and clears achieved, before
        // step 1 sets counts on the new Objective.
        switch (step) {
            case 0: {
                this.player = new Player(START_X, GROUND_Y);
                this.objective = new Objective();
                break;
            }
            case 1: {
                if (this.stage == STAGE_SNIPER) {
                    // Set before placeTarget, which picks the first row from it: 6 % 3 = 0 gives y
                    // 50.
                    this.objective.targetsLeft = TARGET_COUNT;
                    this.hits = 0;
                    this.crossX = 104;
                    this.crossY = 104;
                    this.placeTarget();
                } else if (this.stage == STAGE_CHASE) {
                    this.objective.timeLeft = CHASE_TIME;
                    this.carSpeed = SUSPECT_SPEED;
                    this.suspectX = START_X + CHASE_GAP;
                } else {
                    this.objective.targetsLeft = ENEMY_COUNT;
                    for (int i = 0; i < ENEMY_COUNT; ++i) {
                        // Enemies stand at x 240, 400 and 560, all inside STAGE_WIDTH.
                        this.enemyX[i] = 240 + 160 * i;
                        this.enemyHealth[i] = ENEMY_HEALTH;
                        this.enemyRest[i] = 0;
                    }
                }
                break;
            }
            case 2: {
                this.camera.setPosition(0, 0);
                // Stages 0-4 open locked. update then hands over to the scene state, and
                // Player.update only counts actionTime.
                Player.locked = this.stage <= 4;
                break;
            }
        }
    }

    // The next target enters from the left, on one of three rows.
    private void placeTarget() {
        // It starts one TARGET_SIZE left of x 0. Rows cycle with targetsLeft: 5 gives y 130, 4
        // gives 90, 3 gives 50.
        this.targetX = -TARGET_SIZE;
        this.targetY = 50 + 40 * (this.objective.targetsLeft % 3);
    }

    // Saves the stage just reached, for continue.
    public void startStage() {
        try {
            // Created if absent. Record ids start at 1, so the first save adds record 1 and later
            // saves overwrite it.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = new byte[]{(byte) this.stage};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            // Play goes on unsaved.
        }
    }

    public void loadGame() {
        // Stage 0 stays when the store is empty or can't be read, so continue with no save starts
        // a new game.
        this.stage = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() > 0) {
                this.stage = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            // Nothing saved to read: a new game.
        }
    }

    /**
     * Opens a chapter of GameScreen.storyPages on the story screen; a chapter it lacks goes
     * straight on to play.
     */
    public void showStory(int chapter) {
        if (chapter >= GameScreen.storyPages.length) {
            GameScreen.instance.finishStory();
            return;
        }
        GameScreen.chapter = (byte) chapter;
        GameScreen.page = 0;
        GameScreen.loadStoryLine();
        GameScreen.setState(GameScreen.STATE_STORY_TEXT);
    }

    // 0 up, 1 down, 2 left, 3 right, as in controller.heldKeys; -1 for any other key.
    static int keyIndex(int keyCode) {
        // The direction keys and the keypad's 2, 8, 4 and 6 give the same index.
        switch (keyCode) {
            case GameScreen.KEY_UP: 
            case GameScreen.KEY_2: {
                return 0;
            }
            case GameScreen.KEY_DOWN: 
            case GameScreen.KEY_8: {
                return 1;
            }
            case GameScreen.KEY_LEFT: 
            case GameScreen.KEY_4: {
                return 2;
            }
            case GameScreen.KEY_RIGHT: 
            case GameScreen.KEY_6: {
                return 3;
            }
        }
        return -1;
    }

    public void handleKeyPressed(int keyCode) {
        // Recorded even while input is off, so a direction still held when an attack, jump, slide
        // or hit ends is walked on by updateFight.
        int key = GameWorld.keyIndex(keyCode);
        if (key >= 0) {
            this.controller.heldKeys[key] = true;
        }
        if (!this.player.inputEnabled) {
            return;
        }
        boolean fire = keyCode == GameScreen.KEY_FIRE || keyCode == GameScreen.KEY_5;
        if (this.stage == STAGE_SNIPER) {
            if (fire) {
                this.shoot();
            }
        } else if (this.stage == STAGE_CHASE) {
            if (keyCode == GameScreen.KEY_POUND) {
                // Steps of 2 within 2 to 12: from the starting 6, three # presses reach 12.
                this.carSpeed = Math.min(this.carSpeed + CAR_SPEED_STEP, MAX_CAR_SPEED);
            } else if (keyCode == GameScreen.KEY_STAR) {
                this.carSpeed = Math.max(this.carSpeed - CAR_SPEED_STEP, MIN_CAR_SPEED);
            }
        } else if (key == 0) {
            // Read before setAction changes the action. A jump from a walk keeps WALK_SPEED in the
            // facing direction; from standing or crouching it goes straight up.
            this.player.jumpSpeed = this.player.action == Player.ACTION_WALK ? this.player.direction * Player.WALK_SPEED : 0;
            this.player.setAction(Player.ACTION_JUMP);
        } else if (key == 1) {
            // A crouch keeps input on, so a second down press turns it into a slide.
            this.player.setAction(this.player.action == Player.ACTION_CROUCH ? Player.ACTION_SLIDE : Player.ACTION_CROUCH);
        } else if (fire) {
            this.player.setAction(Player.ACTION_ATTACK);
        } else if (keyCode == GameScreen.KEY_7) {
            this.player.weapon = this.player.weapon == Player.WEAPON_FIST ? Player.WEAPON_GUN : Player.WEAPON_FIST;
        }
    }

    public void handleKeyReleased(int keyCode) {
        int key = GameWorld.keyIndex(keyCode);
        if (key >= 0) {
            this.controller.heldKeys[key] = false;
        }
    }

    private void shoot() {
        // A hit needs the crosshair within 12 px of the target's centre on each axis. For example,
        // crossX 104 against targetX 95 is 9 px off and counts. A miss costs nothing.
        if (Math.abs(this.crossX - this.targetX) > TARGET_SIZE / 2 || Math.abs(this.crossY - this.targetY) > TARGET_SIZE / 2) {
            return;
        }
        --this.objective.targetsLeft;
        if (++this.hits >= HITS_NEEDED) {
            this.objective.achieved = true;
        }
        this.placeTarget();
    }

    /**
     * One play frame. The stage ends (state 15, the wipe) when the objective is achieved or by
     * the same loss rules that drawScreenWipe reads.
     */
    public void update() {
        // While locked, each call sets the scene state and no play rule runs.
        if (Player.locked) {
            GameScreen.setState(GameScreen.STATE_SCENE);
            return;
        }
        boolean lost;
        if (this.stage == STAGE_SNIPER) {
            this.updateSniper();
            lost = this.objective.targetsLeft <= 0;
        } else if (this.stage == STAGE_CHASE) {
            this.updateChase();
            lost = this.objective.timeLeft <= 0;
        } else {
            this.updateFight();
            lost = this.player.health <= 0;
        }
        // Both can hold on the same frame; either way the wipe starts.
        if (this.objective.achieved || lost) {
            GameScreen.setState(GameScreen.STATE_SCREEN_WIPE);
        }
    }

    private void updateSniper() {
        boolean[] held = this.controller.heldKeys;
        // 6 px a frame per held key, so opposite keys cancel and two keys move the crosshair
        // diagonally. It is then clamped to the screen, edges included.
        if (held[0]) {
            this.crossY -= CROSSHAIR_SPEED;
        }
        if (held[1]) {
            this.crossY += CROSSHAIR_SPEED;
        }
        if (held[2]) {
            this.crossX -= CROSSHAIR_SPEED;
        }
        if (held[3]) {
            this.crossX += CROSSHAIR_SPEED;
        }
        this.crossX = Math.max(0, Math.min(this.crossX, GameScreen.SCREEN_W));
        this.crossY = Math.max(0, Math.min(this.crossY, GameScreen.SCREEN_H));
        this.targetX += TARGET_SPEED;
        // A target that crosses the whole screen unhit is gone.
        if (this.targetX > GameScreen.SCREEN_W + TARGET_SIZE) {
            --this.objective.targetsLeft;
            this.placeTarget();
        }
    }

    private void updateChase() {
        // The car skips Player.update; its x moves here by carSpeed, and the timer drops one each
        // frame.
        this.player.x += this.carSpeed;
        this.suspectX += SUSPECT_SPEED;
        --this.objective.timeLeft;
        // Caught once the car's front, CAR_LENGTH past its x, reaches the suspect.
        if (this.player.x + CAR_LENGTH >= this.suspectX) {
            this.objective.achieved = true;
        }
        this.camera.setPosition(this.player.x - 40, 0);
    }

    private void updateFight() {
        Player player = this.player;
        boolean[] held = this.controller.heldKeys;
        // A walk starts only if not already walking, since setAction resets actionTime. Left wins
        // when both sides are held, and letting go stops only a walk.
        if (player.inputEnabled) {
            if (held[2] || held[3]) {
                player.direction = held[2] ? -1 : 1;
                if (player.action != Player.ACTION_WALK) {
                    player.setAction(Player.ACTION_WALK);
                }
            } else if (player.action == Player.ACTION_WALK) {
                player.setAction(Player.ACTION_STAND);
            }
        }
        player.update();
        player.x = Math.max(8, Math.min(player.x, STAGE_WIDTH - 8));
        // The attack lands on its first frame, on the nearest enemy in front within the weapon's
        // reach.
        if (player.action == Player.ACTION_ATTACK && player.actionTime == 1) {
            // setAction sets actionTime to 0 and update has just raised it, so 1 marks the
            // attack's first frame and the blow lands once per attack.
            int nearest = -1;
            // Starting one past the reach lets an enemy at exactly the reach count. For example,
            // with the fist's reach of 28 and the player at 100 facing right, enemies at 120 and
            // 90 are 20 and -10 ahead, so the first is hit.
            int nearestAhead = weaponReach[player.weapon] + 1;
            for (int i = 0; i < ENEMY_COUNT; ++i) {
                int ahead = (this.enemyX[i] - player.x) * player.direction;
                if (this.enemyHealth[i] > 0 && ahead >= 0 && ahead < nearestAhead) {
                    nearest = i;
                    nearestAhead = ahead;
                }
            }
            if (nearest >= 0) {
                this.enemyX[nearest] += player.direction * ENEMY_PUSH;
                this.enemyRest[nearest] = ENEMY_REST;
                // Thanks to &&, targetsLeft drops only when this blow takes the enemy's health to
                // 0.
                if (--this.enemyHealth[nearest] <= 0 && --this.objective.targetsLeft <= 0) {
                    this.objective.achieved = true;
                }
            }
        }
        // Enemies in sight walk up to the player and hit it; a player in the air is missed.
        for (int i = 0; i < ENEMY_COUNT; ++i) {
            if (this.enemyHealth[i] <= 0) {
                continue;
            }
            int distance = player.x - this.enemyX[i];
            // A resting enemy only counts down; it neither moves nor hits.
            if (this.enemyRest[i] > 0) {
                --this.enemyRest[i];
            } else if (Math.abs(distance) > ENEMY_REACH) {
                if (Math.abs(distance) < ENEMY_SIGHT) {
                    this.enemyX[i] += distance > 0 ? ENEMY_SPEED : -ENEMY_SPEED;
                }
            } else if (player.y == player.groundY && player.action != Player.ACTION_HIT) {
                player.health -= ENEMY_DAMAGE;
                player.direction = distance > 0 ? -1 : 1;
                player.setAction(Player.ACTION_HIT);
                this.enemyRest[i] = ENEMY_REST;
            }
        }
        // Keeps the player 104 px from the screen's left edge, clamped so the view stays between 0
        // and the stage's right end.
        this.camera.setPosition(Math.max(0, Math.min(player.x - 104, STAGE_WIDTH - GameScreen.SCREEN_W)), 0);
    }

    /**
     * Queues the stage: background, enemies, targets or cars, then the player; with hud also the
     * health, or the targets or time left.
     */
    public void draw(Graphics graphics, boolean hud) {
        Player player = this.player;
        // Anchors 20 and 24 are TOP with LEFT or RIGHT, 36 is BOTTOM | LEFT, 33 is BOTTOM |
        // HCENTER and 3 is HCENTER | VCENTER. Items queued at the camera's position plus an offset
        // appear at that offset on screen.
        Renderer.drawRect((byte) 1, Camera.x, Camera.y, GameScreen.SCREEN_W, GameScreen.SCREEN_H, true, 20, 0x6080A0, 0);
        if (this.stage == STAGE_SNIPER) {
            // Centred on their points, matching shoot's test against the centre.
            Renderer.drawImage(IMAGE_TARGET, this.targetX, this.targetY, 3, (byte) 0, 10);
            Renderer.drawImage(IMAGE_CROSSHAIR, this.crossX, this.crossY, 3, (byte) 0, 20);
            if (hud) {
                Renderer.drawText((byte) 4, String.valueOf(this.objective.targetsLeft), Camera.x + 204, Camera.y + 4, 24, 0xFFFFFF, 1000);
            }
            return;
        }
        // Not offset by Camera.y, which every setPosition here keeps at 0.
        Renderer.drawRect((byte) 1, Camera.x, GROUND_Y, GameScreen.SCREEN_W, GameScreen.SCREEN_H - GROUND_Y, true, 20, 0x604020, 1);
        if (this.stage == STAGE_CHASE) {
            // Anchored bottom-left, so x is the car's left end and x + CAR_LENGTH its front.
            Renderer.drawImage(IMAGE_SUSPECT_CAR, this.suspectX, GROUND_Y, 36, (byte) 0, 10);
            Renderer.drawImage(IMAGE_CAR, player.x, GROUND_Y, 36, (byte) 0, 20);
            // Integer division: 300 frames show as 24, and 12 or fewer as 0.
            if (hud) {
                // Frames of 80 ms, shown in seconds.
                Renderer.drawText((byte) 4, String.valueOf(this.objective.timeLeft * 80 / 1000), Camera.x + 204, Camera.y + 4, 24, 0xFFFFFF, 1000);
            }
            return;
        }
        for (int i = 0; i < ENEMY_COUNT; ++i) {
            if (this.enemyHealth[i] > 0) {
                // Feet on the ground line, mirrored (transform 1) while the enemy stands right of
                // the player.
                Renderer.drawImage(IMAGE_ENEMY, this.enemyX[i], GROUND_Y, 33, (byte) (this.enemyX[i] > player.x ? 1 : 0), 10);
            }
        }
        // Crouching and sliding draw the lower half of the player.
        int height = player.action == Player.ACTION_CROUCH || player.action == Player.ACTION_SLIDE ? 24 : 48;
        // Source y is 48 - height, so a height of 24 takes rows 24 to 47 of the frame. The image
        // is mirrored when the player faces left.
        Renderer.drawImageRegion(IMAGE_PLAYER, player.x, player.y, 0, 48 - height, 24, height, 33, (byte) (player.direction < 0 ? 1 : 0), 20);
        // The bar starts 12 px in front and runs reach - 12 px: 16 px for the fist, 108 for the
        // gun. Facing left it is anchored TOP | RIGHT, so it runs leftward.
        if (player.action == Player.ACTION_ATTACK) {
            // The blow or the shot, as long as the weapon reaches.
            Renderer.drawRect((byte) 1, player.x + player.direction * 12, player.y - 30, weaponReach[player.weapon] - 12, 2, true, player.direction > 0 ? 20 : 24, 0xFFFF00, 30);
        }
        if (hud) {
            // An 80 px outline for MAX_HEALTH 10, with the bar inset 1 px: health 3 fills 23 px,
            // and negative health is drawn as 0.
            Renderer.drawRect((byte) 1, Camera.x + 4, Camera.y + 4, Player.MAX_HEALTH * 8, 6, false, 20, 0xFFFFFF, 1000);
            Renderer.drawRect((byte) 1, Camera.x + 5, Camera.y + 5, Math.max(0, player.health) * 8 - 1, 5, true, 20, 0xFF0000, 1000);
        }
    }
}
