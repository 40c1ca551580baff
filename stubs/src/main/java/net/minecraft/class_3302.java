// Stand-in for Minecraft 1.20.1's ResourceReloader (intermediary class_3302): something that reloads from the resources on a data pack (re)load.
package net.minecraft;

public interface class_3302 {
}
