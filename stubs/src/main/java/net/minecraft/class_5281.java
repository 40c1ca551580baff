// Stand-in for Minecraft 1.20.1's StructureWorldAccess (intermediary class_5281): the members Tradery uses.
package net.minecraft;

public interface class_5281 extends class_5425 {
    long method_8412();
}
