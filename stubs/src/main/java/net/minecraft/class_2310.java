// Stand-in for Minecraft 1.20.1's HorizontalConnectingBlock (intermediary class_2310): the members Tradery uses.
package net.minecraft;

public abstract class class_2310 extends class_2248 {
    /**
     * Only north in this stub; Minecraft also has east, south, west and waterlogged.
     */
    public static final class_2746 field_10905 = class_2741.field_12489;

    protected class_2310(class_4970.class_2251 settings) {
        super(settings);
    }
}
