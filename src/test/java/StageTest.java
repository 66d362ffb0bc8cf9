/*
 * Plays GameWorld stages through the Emulator and checks how each one ends. The sniper stage ends
 * by hits or by running out of targets, and the chase by catching the suspect or by the clock. The
 * order of cleared stages and attack reach against a jump are checked too. play(n) enters stage n,
 * and frames and finish advance it. State 7 is play, 8 the result menu and 1 loading, and each
 * test reads and changes the shared Emulator.world.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
    /**
     * Taken from Emulator.world before each test so that tests can set stage fields directly.
     */
    GameWorld world;

    @Before
    public void start() throws Exception {
        Emulator.start();
        this.world = Emulator.world;
    }

    // Holds the direction keys that bring the crosshair to the target, and fires once on it.
    private void aim(boolean fire) {
        // Up and down are pressed or released each frame by the sign of the vertical gap, so both
        // are released once it is 0.
        this.hold(GameScreen.KEY_UP, this.world.crossY > this.world.targetY);
        this.hold(GameScreen.KEY_DOWN, this.world.crossY < this.world.targetY);
        // Fires only when within 12 pixels on both axes, at most once per frame.
        if (fire && Math.abs(this.world.targetX - this.world.crossX) <= 12 && Math.abs(this.world.targetY - this.world.crossY) <= 12) {
            Emulator.press(GameScreen.KEY_FIRE);
        }
        Emulator.frames(1);
    }

    private void hold(int keyCode, boolean held) {
        // Pressing or releasing on every call keeps the key's held flag equal to the condition.
        if (held) {
            Emulator.screen.keyPressed(keyCode);
        } else {
            Emulator.screen.keyReleased(keyCode);
        }
    }

    @Test
    public void sniperIsWonWithEnoughHitsAndLostWhenNoTargetIsLeft() {
        Emulator.play(8);
        assertEquals(2, GameScreen.chapter);
        assertEquals(GameWorld.TARGET_COUNT, this.world.objective.targetsLeft);
        // Aim and fire for up to 2000 frames while the stage is still playing. A win must use
        // exactly HITS_NEEDED targets.
        for (int frame = 0; frame < 2000 && GameScreen.state == 7; ++frame) {
            this.aim(true);
        }
        assertTrue(this.world.objective.achieved);
        assertEquals(GameWorld.TARGET_COUNT - GameWorld.HITS_NEEDED, this.world.objective.targetsLeft);
        // 28 frames end the stage and load the next one in play order, 3.
        Emulator.frames(28);
        assertEquals(3, this.world.stage);
        Emulator.play(8);
        // Without firing, the targets run out to 0 and the stage ends in the result menu.
        for (int frame = 0; frame < 2000 && GameScreen.state == 7; ++frame) {
            this.aim(false);
        }
        assertEquals(0, this.world.objective.targetsLeft);
        Emulator.frames(28);
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void chaseIsWonByCatchingUpAndLostWhenTimeRunsOut() {
        Emulator.play(9);
        assertEquals(1, GameScreen.chapter);
        for (int i = 0; i < 4; ++i) {
            // Four presses of pound raise carSpeed to MAX_CAR_SPEED. The catch then comes with
            // time left, and stage 10 loads.
            Emulator.press(GameScreen.KEY_POUND);
        }
        assertEquals(GameWorld.MAX_CAR_SPEED, this.world.carSpeed);
        Emulator.finish(GameWorld.CHASE_TIME);
        assertTrue(this.world.objective.timeLeft > 0);
        assertEquals(1, GameScreen.state);
        assertEquals(10, this.world.stage);
        Emulator.play(9);
        // One star press drops the car one CAR_SPEED_STEP below SUSPECT_SPEED, so the suspect is
        // never caught and the clock runs out.
        Emulator.press(GameScreen.KEY_STAR);
        assertEquals(GameWorld.SUSPECT_SPEED - GameWorld.CAR_SPEED_STEP, this.world.carSpeed);
        Emulator.finish(GameWorld.CHASE_TIME);
        assertEquals(0, this.world.objective.timeLeft);
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void clearedStagesFollowThePlayOrder() {
        // Stage numbers in play order. Each step marks the stage achieved and enters state 15.
        // After 28 frames, loading must hold the next number in the list.
        int[] order = new int[]{0, 1, 2, 9, 10, 11, 8, 3, 4, 5, 6, 7};
        this.world.loadStep((byte) 0);
        for (int i = 0; i + 1 < order.length; ++i) {
            this.world.stage = order[i];
            this.world.objective.achieved = true;
            GameScreen.setState((byte) 15);
            Emulator.frames(28);
            assertEquals(1, GameScreen.state);
            assertEquals(order[i + 1], this.world.stage);
        }
    }

    @Test
    public void stageEndsByTheRulesOfTheWipe() {
        // A catch on the chase's last frame still wins.
        Emulator.play(9);
        // With one frame left and the suspect CAR_LENGTH ahead of the player, that last frame
        // still counts as a catch.
        this.world.objective.timeLeft = 1;
        this.world.suspectX = this.world.player.x + GameWorld.CAR_LENGTH;
        Emulator.finish(1);
        assertEquals(10, this.world.stage);
        // Health at 0 ends a fighting stage in the result menu, even with the objective achieved.
        Emulator.play(10);
        // Health at 0 wins over an achieved objective.
        this.world.player.health = 0;
        this.world.objective.achieved = true;
        Emulator.finish(1);
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void attacksReachByWeaponAndEnemiesMissAJump() {
        Emulator.play(6);
        Player player = this.world.player;
        // The enemy is 60 ahead with enemyRest at 100. A fire attack does not reach it, but after
        // 7 and 5 the attack takes 1 health and pushes it ENEMY_PUSH further away.
        this.world.enemyX[0] = player.x + 60;
        this.world.enemyRest[0] = 100;
        Emulator.press(GameScreen.KEY_FIRE);
        Emulator.frames(Player.ATTACK_TIME);
        assertEquals(GameWorld.ENEMY_HEALTH, this.world.enemyHealth[0]);
        Emulator.press(GameScreen.KEY_7);
        Emulator.press(GameScreen.KEY_5);
        Emulator.frames(Player.ATTACK_TIME);
        assertEquals(GameWorld.ENEMY_HEALTH - 1, this.world.enemyHealth[0]);
        assertEquals(player.x + 60 + GameWorld.ENEMY_PUSH, this.world.enemyX[0]);
        // The enemy is 10 behind with enemyRest at 0. For JUMP_TIME - 1 frames of the jump nobody
        // is hurt. Two frames later the player loses ENEMY_DAMAGE, is in ACTION_HIT and faces -1,
        // the enemy's side.
        this.world.enemyX[0] = player.x - 10;
        this.world.enemyRest[0] = 0;
        Emulator.press(GameScreen.KEY_UP);
        Emulator.frames(Player.JUMP_TIME - 1);
        assertEquals(Player.MAX_HEALTH, player.health);
        assertEquals(GameWorld.ENEMY_HEALTH - 1, this.world.enemyHealth[0]);
        Emulator.frames(2);
        assertEquals(Player.MAX_HEALTH - GameWorld.ENEMY_DAMAGE, player.health);
        assertEquals(Player.ACTION_HIT, player.action);
        assertEquals(-1, player.direction);
    }
}
