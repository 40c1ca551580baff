// Stand-in for Minecraft 1.20.1's EntityNavigation (intermediary class_1408): path-finding is not modelled.
package net.minecraft;

public class class_1408 {
    public void method_6340() {
    }
}
