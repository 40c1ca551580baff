// Stand-in for Minecraft 1.20.1's ResourceReloader (intermediary class_3302): something that reloads from the resources on a data pack (re)load.
package net.minecraft;

public interface class_3302 {
    /** One reload over {@code manager}, run by the host in place of the game's asynchronous reload. */
    void reload(class_3300 manager);
}
