// Stand-in for Minecraft 1.20.1's VillageGossipType (intermediary class_4139): the members Tradery calls.
package net.minecraft;

/**
 * The game also has a type with multiplier -5 and maximum 100, absent here.
 */
public enum class_4139 {
    field_18425(-1, 200),
    field_18426(1, 200),
    field_18427(5, 100),
    field_18428(1, 25);

    public final int field_18431;
    public final int field_18432;

    class_4139(int multiplier, int maxValue) {
        this.field_18431 = multiplier;
        this.field_18432 = maxValue;
    }
}
