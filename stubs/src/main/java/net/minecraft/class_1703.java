// Stand-in for Minecraft 1.20.1's ScreenHandler (intermediary class_1703): the members Tradery calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    private final List<class_3915> properties = new ArrayList<>();
    private class_1799 cursorStack = class_1799.field_8037;
    private final class_3917<?> type;
    public final int field_7763;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() {
        if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return type;
    }

    protected static boolean method_17695(class_3914 context, class_1657 player, class_2248 block) {
        return context.method_17396((world, pos) -> world.method_8320(pos).method_27852(block)
                && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0, true);
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    protected class_3915 method_17362(class_3915 property) {
        properties.add(property);
        return property;
    }

    // sendContentUpdates: the slots' stacks and the data slots go to the local client's copy of this menu, as the slot
    // and property packets do.
    public void method_7623() {
        // Copies every slot and property on each call, where the game sends only values that
        // changed since they were last tracked. The cursor stack is not synced here, though the
        // game syncs it.
        class_1703 copy = ClientPlayNetworking.clientMenu(this);
        for (int i = 0; copy != null && i < Math.min(field_7761.size(), copy.field_7761.size()); i++) {
            copy.field_7761.get(i).method_48931(field_7761.get(i).method_7677().method_7972());
        }
        for (int i = 0; copy != null && i < Math.min(properties.size(), copy.properties.size()); i++) {
            copy.properties.get(i).method_17404(properties.get(i).method_17407());
        }
    }

    public boolean method_7604(class_1657 player, int id) {
        return false;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public abstract boolean method_7597(class_1657 player);

    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Only PICKUP and QUICK_MOVE clicks with button 0 or 1 are handled. The game's onSlotClick
        // also handles swapping, cloning, throwing, drag-splitting and gathering.
        if (actionType != class_1713.field_7790 && actionType != class_1713.field_7794 || button != 0 && button != 1) return;
        boolean left = button == 0;
        if (slotIndex == -999) {
            if (!cursorStack.method_7960()) {
                drop(player, left ? cursorStack : cursorStack.method_7971(1));
                if (left) cursorStack = class_1799.field_8037;
            }
            return;
        }
        if (slotIndex < 0) return;
        class_1735 slot = field_7761.get(slotIndex);
        if (actionType == class_1713.field_7794) {
            if (!slot.method_7674(player)) return;
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && moved.method_31574(slot.method_7677().method_7909())) {
                moved = method_7601(player, slotIndex);
            }
            return;
        }
        class_1799 inSlot = slot.method_7677();
        class_1799 cursor = cursorStack;
        if (inSlot.method_7960()) {
            if (!cursor.method_7960()) {
                method_34254(slot.method_32756(cursor, left ? cursor.method_7947() : 1));
            }
        } else if (slot.method_7674(player)) {
            if (cursor.method_7960()) {
                int amount = left ? inSlot.method_7947() : (inSlot.method_7947() + 1) / 2;
                Optional<class_1799> taken = slot.method_34264(amount, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    method_34254(stack);
                    slot.method_7667(player, stack);
                });
            } else if (slot.method_7680(cursor)) {
                if (class_1799.method_31577(inSlot, cursor)) {
                    method_34254(slot.method_32756(cursor, left ? cursor.method_7947() : 1));
                } else if (cursor.method_7947() <= slot.method_7676(cursor)) {
                    method_34254(inSlot);
                    slot.method_48931(cursor);
                }
            } else if (class_1799.method_31577(inSlot, cursor)) {
                Optional<class_1799> taken = slot.method_34264(inSlot.method_7947(),
                        cursor.method_7914() - cursor.method_7947(), player);
                taken.ifPresent(stack -> {
                    cursor.method_7933(stack.method_7947());
                    slot.method_7667(player, stack);
                });
            }
        }
        slot.method_7668();
    }

    /**
     * Spawns a bare item entity at eye height less 0.3, without the pickup delay, motion and
     * thrower that the game's dropItem gives for cursor drops.
     */
    private static void drop(class_1657 player, class_1799 stack) {
        class_1937 world = player.method_37908();
        world.method_8649(new class_1542(world, player.method_23317(), player.method_23320() - 0.3, player.method_23321(), stack));
    }

    public boolean method_7613(class_1799 stack, class_1735 slot) {
        return true;
    }

    /**
     * Always offers the cursor stack to the inventory. The game's onClosed does this only for a
     * server player, and drops the stack instead when that player is dead or disconnected.
     */
    public void method_7595(class_1657 player) {
        if (!cursorStack.method_7960()) {
            player.method_31548().method_7398(cursorStack);
            cursorStack = class_1799.field_8037;
        }
    }

    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean inserted = false;
        int i = fromLast ? endIndex - 1 : startIndex;
        if (stack.method_7914() > 1) {
            while (!stack.method_7960() && (fromLast ? i >= startIndex : i < endIndex)) {
                class_1735 slot = field_7761.get(i);
                class_1799 target = slot.method_7677();
                if (!target.method_7960() && class_1799.method_31577(stack, target)) {
                    int total = target.method_7947() + stack.method_7947();
                    if (total <= stack.method_7914()) {
                        stack.method_7939(0);
                        target.method_7939(total);
                        slot.method_7668();
                        inserted = true;
                    } else if (target.method_7947() < stack.method_7914()) {
                        stack.method_7934(stack.method_7914() - target.method_7947());
                        target.method_7939(stack.method_7914());
                        slot.method_7668();
                        inserted = true;
                    }
                }
                i += fromLast ? -1 : 1;
            }
        }
        if (!stack.method_7960()) {
            i = fromLast ? endIndex - 1 : startIndex;
            while (fromLast ? i >= startIndex : i < endIndex) {
                class_1735 slot = field_7761.get(i);
                if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                    slot.method_48931(stack.method_7971(Math.min(stack.method_7947(), slot.method_7675())));
                    slot.method_7668();
                    inserted = true;
                    break;
                }
                i += fromLast ? -1 : 1;
            }
        }
        return inserted;
    }

    public boolean method_7615(class_1735 slot) {
        return true;
    }

    public void method_34254(class_1799 stack) {
        cursorStack = stack;
    }

    public class_1799 method_34255() {
        return cursorStack;
    }
}
