// Stand-in for Minecraft 1.20.1's LiteralTextContent (intermediary class_2585): a plain string.
package net.minecraft;

public record class_2585(String comp_737) implements class_7417 {
}
