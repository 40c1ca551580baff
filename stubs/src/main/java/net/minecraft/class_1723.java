// Stand-in for Minecraft 1.20.1's PlayerScreenHandler (intermediary class_1723): the menu a player has open when no other is.
package net.minecraft;

public class class_1723 extends class_1703 {
    private final class_1657 owner;

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        this.owner = owner;
        // Adds only the 36 main slots, slot i to inventory i, unlike Minecraft's 46-slot layout.
        for (int i = 0; i < 36; i++) {
            method_7621(new class_1735(inventory, i, 0, 0));
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return player == owner;
    }
}
