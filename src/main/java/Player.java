/**
 * The player's fighter, and on the chase its car. x is the centre and y the feet, in world
 * coordinates.
 */
public final class Player {
    static final byte ACTION_STAND = 9;
    static final byte ACTION_WALK = 10;
    static final byte ACTION_JUMP = 11;
    static final byte ACTION_CROUCH = 12;
    static final byte ACTION_SLIDE = 13;
    static final byte ACTION_ATTACK = 14;
    static final byte ACTION_HIT = 15;
    static final int MAX_HEALTH = 10;
    static final int WALK_SPEED = 4;
    static final int SLIDE_SPEED = 8;
    static final int HIT_SPEED = 3;
    static final int JUMP_TIME = 10;
    static final int SLIDE_TIME = 8;
    static final int ATTACK_TIME = 4;
    static final int HIT_TIME = 6;
    static final byte WEAPON_FIST = 0;
    static final byte WEAPON_GUN = 1;
    // Set while a stage's opening scene plays; nothing moves until it is cleared.
    static boolean locked = false;
    int health = MAX_HEALTH;
    byte action;
    int actionTime;
    boolean inputEnabled;
    int x;
    int y;
    int groundY;
    // 1 facing right, -1 facing left.
    int direction = 1;
    // Sideways speed a jump keeps from the walk it started in.
    int jumpSpeed;
    byte weapon = WEAPON_FIST;

    public Player(int x, int groundY) {
        this.x = x;
        this.y = groundY;
        this.groundY = groundY;
        this.setAction(ACTION_STAND);
    }

    /**
     * Input is on only while standing, walking or crouching: the actions that a key may leave. The
     * opening scene's fixed pose, 21, leaves it off.
     */
    public void setAction(byte action) {
        this.action = action;
        this.actionTime = 0;
        this.inputEnabled = action == ACTION_STAND || action == ACTION_WALK || action == ACTION_CROUCH;
    }

    public void update() {
        ++this.actionTime;
        if (locked) {
            return;
        }
        switch (this.action) {
            case ACTION_WALK: {
                this.x += this.direction * WALK_SPEED;
                break;
            }
            case ACTION_JUMP: {
                // A parabola that leaves the ground at actionTime 0 and lands at JUMP_TIME, 50 px
                // high at its top.
                this.x += this.jumpSpeed;
                this.y = this.groundY - 2 * this.actionTime * (JUMP_TIME - this.actionTime);
                if (this.actionTime >= JUMP_TIME) {
                    this.setAction(ACTION_STAND);
                }
                break;
            }
            case ACTION_SLIDE: {
                this.x += this.direction * SLIDE_SPEED;
                if (this.actionTime >= SLIDE_TIME) {
                    this.setAction(ACTION_STAND);
                }
                break;
            }
            case ACTION_ATTACK: {
                if (this.actionTime >= ATTACK_TIME) {
                    this.setAction(ACTION_STAND);
                }
                break;
            }
            case ACTION_HIT: {
                // Knocked back, away from the side it faces.
                this.x -= this.direction * HIT_SPEED;
                if (this.actionTime >= HIT_TIME) {
                    this.setAction(ACTION_STAND);
                }
                break;
            }
        }
    }
}
