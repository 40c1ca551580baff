// Stand-in for Minecraft 1.20.1's CommandManager (intermediary class_2170): its RegistrationEnvironment.
package net.minecraft;

public class class_2170 {
    public enum class_5364 {
        field_25420
    }
}
