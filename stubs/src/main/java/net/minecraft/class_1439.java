// Stand-in for Minecraft 1.20.1's IronGolemEntity (intermediary class_1439): the player-created flag.
package net.minecraft;

public class class_1439 extends class_1308 {
    private boolean playerCreated;

    public class_1439(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6496() { return playerCreated; }

    public void method_6499(boolean playerCreated) { this.playerCreated = playerCreated; }
}
