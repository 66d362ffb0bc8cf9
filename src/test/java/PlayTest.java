/*
 * JUnit tests that drive the whole game through Emulator by pressing keys and stepping frames, and
 * check GameScreen.state by its raw numbers: 1 loading, 2 main menu, 7 play, 10 story, 15 wipe and
 * 16 opening scene, among others. Every test shares one emulator and one GameWorld, so each test
 * sets world.stage or picks a menu entry itself instead of relying on what another left.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    GameWorld world;

    /**
     * Boots the emulator only the first time; later calls reuse the same screen and world.
     */
    @Before
    public void start() throws Exception {
        Emulator.start();
        this.world = Emulator.world;
    }

    @Test
    public void newGameLoadsStageZeroThroughStoryAndSceneToPlay() {
        // Main menu entry 0 starts a new game, which begins loading stage 0.
        Emulator.choose(0);
        assertEquals(1, GameScreen.state);
        assertEquals(0, this.world.stage);
        // After 18 frames the state is 14 with the lock already set by loadStep's last step; 28
        // more frames open story chapter 0.
        Emulator.frames(18);
        assertEquals(14, GameScreen.state);
        assertTrue(Player.locked);
        assertEquals(Player.MAX_HEALTH, this.world.player.health);
        Emulator.frames(28);
        assertEquals(10, GameScreen.state);
        assertEquals(0, GameScreen.chapter);
        Emulator.readStory();
        assertEquals(7, GameScreen.state);
        // The first play frame finds Player.locked set and switches to the scene.
        Emulator.frames(1);
        assertEquals(16, GameScreen.state);
    }

    @Test
    public void openingSceneHoldsThePoseThenStageFourPlays() {
        Emulator.load(4);
        assertEquals(7, GameScreen.state);
        Emulator.frames(1);
        assertEquals(16, GameScreen.state);
        // The held right key moves nothing: the player keeps pose 21 with input off and stays at
        // START_X.
        Emulator.screen.keyPressed(GameScreen.KEY_RIGHT);
        Emulator.frames(26);
        assertEquals(16, GameScreen.state);
        assertEquals(21, this.world.player.action);
        assertFalse(this.world.player.inputEnabled);
        assertEquals(GameWorld.START_X, this.world.player.x);
        // Story 7 is not in storyPages: play goes on.
        Emulator.frames(1);
        assertEquals(7, GameScreen.state);
        assertFalse(Player.locked);
        assertTrue(this.world.player.inputEnabled);
    }

    @Test
    public void continueLoadsTheSavedStageOrStageZero() throws Exception {
        try {
            // Starts from an empty store so continue has nothing to read.
            RecordStore.deleteRecordStore(GameWorld.RECORD_STORE);
        }
        catch (Exception e) {
            // Nothing saved yet.
        }
        // A nonzero stage shows that continue with no save resets it to 0.
        this.world.stage = 5;
        Emulator.choose(1);
        assertEquals(0, this.world.stage);
        // Saving 11 and then setting 2 shows that continue loads the saved value.
        this.world.stage = 11;
        this.world.startStage();
        this.world.stage = 2;
        Emulator.choose(1);
        assertEquals(1, GameScreen.state);
        assertEquals(11, this.world.stage);
    }

    @Test
    public void storyTypesACharacterAFrameInBoxesOfSixteen() {
        this.world.showStory(5);
        assertEquals(10, GameScreen.state);
        // One character a frame: 5 frames type 5.
        Emulator.frames(5);
        assertEquals(5, GameScreen.lineEnd);
        // Pressing 5 completes the 16-character box at once; later frames add nothing until fire.
        Emulator.press(GameScreen.KEY_5);
        Emulator.frames(1);
        assertEquals(16, GameScreen.lineEnd);
        Emulator.frames(3);
        assertEquals(16, GameScreen.lineEnd);
        // Fire opens the next box at character 16, and its first frame types one more.
        Emulator.press(GameScreen.KEY_FIRE);
        Emulator.frames(1);
        assertEquals(16, GameScreen.lineStart);
        assertEquals(17, GameScreen.lineEnd);
        Emulator.readStory();
        assertEquals(GameScreen.currentLine.length(), GameScreen.lineEnd);
        assertEquals(7, GameScreen.state);
    }

    @Test
    public void fightingStageIsWonByDefeatingEveryEnemy() {
        Emulator.play(6);
        Player player = this.world.player;
        assertEquals(7, GameScreen.state);
        // 5 walking frames at WALK_SPEED 4 move the player 20 px from START_X.
        Emulator.screen.keyPressed(GameScreen.KEY_6);
        Emulator.frames(5);
        Emulator.screen.keyReleased(GameScreen.KEY_6);
        assertEquals(GameWorld.START_X + 5 * Player.WALK_SPEED, player.x);
        // The jump lasts JUMP_TIME frames, 10: airborne after 5, back on GROUND_Y after 10.
        Emulator.press(GameScreen.KEY_2);
        Emulator.frames(5);
        assertTrue(player.y < GameWorld.GROUND_Y);
        Emulator.frames(5);
        assertEquals(GameWorld.GROUND_Y, player.y);
        Emulator.press(GameScreen.KEY_DOWN);
        Emulator.frames(1);
        assertEquals(Player.ACTION_CROUCH, player.action);
        int x = player.x;
        // A second down press slides for SLIDE_TIME 8 frames at 8 px, 64 px in all, and the slide
        // ends standing.
        Emulator.press(GameScreen.KEY_8);
        Emulator.frames(Player.SLIDE_TIME);
        assertEquals(x + Player.SLIDE_TIME * Player.SLIDE_SPEED, player.x);
        assertEquals(Player.ACTION_STAND, player.action);
        Emulator.press(GameScreen.KEY_7);
        assertEquals(Player.WEAPON_GUN, player.weapon);
        // Walks on to the right, shooting the enemies as they come.
        for (int frame = 0; frame < 2000 && GameScreen.state == 7; frame += 6) {
            Emulator.screen.keyPressed(GameScreen.KEY_RIGHT);
            Emulator.frames(2);
            Emulator.screen.keyReleased(GameScreen.KEY_RIGHT);
            Emulator.press(GameScreen.KEY_FIRE);
            Emulator.frames(4);
        }
        assertEquals(15, GameScreen.state);
        assertTrue(this.world.objective.achieved);
        assertEquals(0, this.world.objective.targetsLeft);
        // 28 frames close the wipe and load stage 7; loadGame reading 7 back shows it was saved.
        Emulator.frames(28);
        // Stage 6 is followed by stage 7, saved for continue.
        assertEquals(1, GameScreen.state);
        assertEquals(7, this.world.stage);
        this.world.stage = 0;
        this.world.loadGame();
        assertEquals(7, this.world.stage);
    }

    @Test
    public void fightingStageIsLostWhenEnemiesTakeAllHealthThenRetried() {
        Emulator.play(11);
        // 20 walking frames bring the enemies into sight, and the player is then left to them
        // until health runs out.
        Emulator.screen.keyPressed(GameScreen.KEY_RIGHT);
        Emulator.frames(20);
        Emulator.screen.keyReleased(GameScreen.KEY_RIGHT);
        Emulator.finish(2000);
        assertTrue(this.world.player.health <= 0);
        assertEquals(8, GameScreen.state);
        // Three downs leave GameScreen.tick at 0 and one up gives 2; two more ups bring it back to
        // 0, and fire starts loading.
        Emulator.press(GameScreen.KEY_DOWN);
        Emulator.press(GameScreen.KEY_DOWN);
        Emulator.press(GameScreen.KEY_8);
        assertEquals(0, GameScreen.tick);
        Emulator.press(GameScreen.KEY_UP);
        assertEquals(2, GameScreen.tick);
        Emulator.press(GameScreen.KEY_2);
        Emulator.press(GameScreen.KEY_2);
        Emulator.press(GameScreen.KEY_FIRE);
        assertEquals(1, GameScreen.state);
        // The retry keeps stage 11 and rebuilds it with full health and every enemy back.
        Emulator.load(this.world.stage);
        assertEquals(11, this.world.stage);
        assertEquals(Player.MAX_HEALTH, this.world.player.health);
        assertEquals(GameWorld.ENEMY_COUNT, this.world.objective.targetsLeft);
    }

    @Test
    public void inGameMenuContinuesShowsHelpAndLeavesForTheMainMenu() {
        Emulator.play(7);
        Emulator.screen.keyPressed(GameScreen.KEY_RIGHT);
        Emulator.frames(30);
        assertTrue(Camera.x > 0);
        // Soft-left opens the in-game menu, state 3; fire on its first entry returns to play after
        // the 6-frame button animation.
        Emulator.press(GameScreen.KEY_SOFT_LEFT);
        assertEquals(3, GameScreen.state);
        Emulator.press(GameScreen.KEY_FIRE);
        Emulator.frames(6);
        assertEquals(7, GameScreen.state);
        Emulator.press(GameScreen.KEY_SOFT_LEFT);
        // Down then 5 opens help, state 5; fire goes back to the menu.
        Emulator.press(GameScreen.KEY_DOWN);
        Emulator.press(GameScreen.KEY_5);
        Emulator.frames(6);
        assertEquals(5, GameScreen.state);
        Emulator.press(GameScreen.KEY_FIRE);
        assertEquals(3, GameScreen.state);
        Emulator.press(GameScreen.KEY_UP);
        Emulator.press(GameScreen.KEY_5);
        Emulator.frames(6);
        assertEquals(2, GameScreen.state);
        // Leaving for the main menu resets the camera and releases the player's image.
        assertEquals(0, Camera.x);
        assertNull(Renderer.images[GameWorld.IMAGE_PLAYER]);
    }

    @Test
    public void pauseResumesWithNoKeyHeld() {
        Emulator.play(10);
        Emulator.screen.keyPressed(GameScreen.KEY_RIGHT);
        // Right stays held through the pause, yet x doesn't move in the 5 frames after resuming,
        // so no key counts as held. The release at the end leaves the key up for other tests.
        Emulator.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(9, GameScreen.state);
        int x = this.world.player.x;
        Emulator.frames(5);
        Emulator.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
        Emulator.frames(5);
        assertEquals(x, this.world.player.x);
        Emulator.screen.keyReleased(GameScreen.KEY_RIGHT);
    }

    @Test
    public void clearingStageSevenShowsTheEndThenTheMainMenu() {
        Emulator.play(7);
        // Forcing achieved makes the next play frame start the wipe.
        this.world.objective.achieved = true;
        Emulator.finish(1);
        assertEquals(18, GameScreen.state);
        // The end screen, state 18, lasts through 25 more frames and gives way to the main menu on
        // the 26th.
        Emulator.frames(25);
        assertEquals(18, GameScreen.state);
        Emulator.frames(1);
        assertEquals(2, GameScreen.state);
    }
}
