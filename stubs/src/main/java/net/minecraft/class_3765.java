// Stand-in for Minecraft 1.20.1's Raid (intermediary class_3765): the members Tradery calls.
package net.minecraft;

// Raid waves are not simulated, so a raid stays ongoing until it is invalidated or its outcome is set.
public class class_3765 {
    private enum Status { ONGOING, VICTORY, LOSS, STOPPED }

    private Status status = Status.ONGOING;
    private final class_2338 center;

    public class_3765(int id, class_3218 world, class_2338 pos) {
        // The id and world are dropped; only the centre is kept.
        center = pos;
    }

    // getCenter
    public class_2338 method_16495() { return center; }

    // In place of the waves: the village held (true) or the raiders won.
    public void setOutcome(boolean won) {
        status = won ? Status.VICTORY : Status.LOSS;
    }

    public void method_20018() {
        status = Status.STOPPED;
    }

    public boolean method_20022() {
        return status == Status.STOPPED;
    }

    public boolean method_20023() {
        return status == Status.VICTORY;
    }

    public boolean method_20024() {
        return status == Status.LOSS;
    }
}
