/**
 * What the stage asks for: the enemies or targets left, the frames left on the chase, and whether
 * it has been achieved.
 */
public final class Objective {
    boolean achieved = false;
    int targetsLeft = 0;
    int timeLeft = 0;
}
