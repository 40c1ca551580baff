// Stand-in for Minecraft 1.20.1's RandomSplitter (intermediary class_6574): derives a random source per position.
package net.minecraft;

public interface class_6574 {
    class_5819 method_38419(class_2338 pos);
}
