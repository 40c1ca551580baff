// Stand-in for Minecraft 1.20.1's Activity (intermediary class_4168): the activities Tradery reads.
package net.minecraft;

/**
 * These are not added to a registry here, unlike the game's activities.
 */
public class class_4168 {
    public static final class_4168 field_18594 = new class_4168("core");
    public static final class_4168 field_18595 = new class_4168("idle");
    public static final class_4168 field_18596 = new class_4168("work");
    public static final class_4168 field_18885 = new class_4168("play");
    public static final class_4168 field_18598 = new class_4168("meet");
    public static final class_4168 field_18599 = new class_4168("panic");

    private final String id;

    private class_4168(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
