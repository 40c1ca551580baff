// Stand-in for Minecraft 1.20.1's PlayerEntity (intermediary class_1657): profile, inventory, open menu and received messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import org.jetbrains.annotations.Nullable;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory;
    public final class_1723 field_7498;
    public class_1703 field_7512;
    // Every chat and action-bar message sent to this player, oldest first.
    public final List<class_2561> messages = new ArrayList<>();

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        // A profile without an id gives a null uuid; the game derives one from the name.
        this.uuid = profile.getId();
        this.inventory = new class_1661(this);
        this.field_7498 = new class_1723(inventory, !world.method_8608(), this);
        this.field_7512 = field_7498;
        // The game's PlayerEntity stands one block higher.
        method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0.0F);
    }

    public GameProfile method_7334() { return profile; }

    public class_1661 method_31548() { return inventory; }

    // A player's data: the inventory and the selected hotbar slot.
    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        inventory.method_7397(nbt.method_10554("Inventory", 10));
        inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
    }

    // A player's hands are inventory slots: the selected hotbar slot and the offhand slot.
    @Override
    public class_1799 method_6047() { return inventory.method_5438(inventory.field_7545); }

    @Override
    public class_1799 method_6079() { return inventory.method_5438(40); }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        inventory.method_5447(hand == class_1268.field_5808 ? inventory.field_7545 : 40, stack);
    }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    public boolean method_7337() { return false; }

    // Statistics are not kept.
    public void method_7281(class_2960 stat) {
    }

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }

    public OptionalInt method_17355(@Nullable class_3908 factory) {
        return OptionalInt.empty();
    }

    public void method_7346() {
        if (field_7512 != field_7498) field_7512.method_7595(this);
        field_7512 = field_7498;
    }
}
