// Stand-in for Minecraft 1.20.1's Raid (intermediary class_3765): the members Tradery calls.
package net.minecraft;

// Raid waves are not simulated, so a raid stays ongoing until it is invalidated.
public class class_3765 {
    private enum Status { ONGOING, VICTORY, LOSS, STOPPED }

    private Status status = Status.ONGOING;

    public class_3765(int id, class_3218 world, class_2338 pos) {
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
