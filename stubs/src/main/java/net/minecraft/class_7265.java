// Stand-in for Minecraft 1.20.1's entity view interface (intermediary class_7265): position, removal and world.
package net.minecraft;

public interface class_7265 {
    class_243 method_19538();

    boolean method_31481();

    class_1937 method_37908();
}
