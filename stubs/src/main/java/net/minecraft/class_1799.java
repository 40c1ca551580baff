// Stand-in for Minecraft 1.20.1's ItemStack (intermediary class_1799): the members Tradery calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    public static final Codec<class_1799> field_24671 = RecordCodecBuilder.create(instance -> instance.group(
            class_7923.field_41178.method_39673().fieldOf("id").forGetter(class_1799::method_7909),
            Codec.INT.fieldOf("Count").forGetter(stack -> stack.count),
            class_2487.field_25128.optionalFieldOf("tag").forGetter(stack -> Optional.ofNullable(stack.nbt))
    ).apply(instance, class_1799::new));

    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_6880<class_1792> entry) {
        this(entry.comp_349(), 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    private class_1799(class_1935 item, int count, Optional<class_2487> nbt) {
        this(item, count);
        nbt.ifPresent(tag -> this.nbt = tag.method_10553());
    }

    private class_1799(class_2487 nbt) {
        this(class_7923.field_41178.method_10223(new class_2960(nbt.method_10558("id"))), nbt.method_10571("Count"));
        if (nbt.method_10573("tag", 10)) this.nbt = nbt.method_10562("tag").method_10553();
    }

    public static class_1799 method_7915(class_2487 nbt) {
        try {
            return new class_1799(nbt);
        } catch (RuntimeException e) {
            return field_8037;
        }
    }

    public class_2487 method_7953(class_2487 nbt) {
        class_2960 id = class_7923.field_41178.method_10221(method_7909());
        nbt.method_10582("id", id == null ? "minecraft:air" : id.toString());
        nbt.method_10567("Count", (byte) count);
        if (this.nbt != null) nbt.method_10566("tag", this.nbt.method_10553());
        return nbt;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        for (class_6880<class_1792> entry : class_7923.field_41178.method_40286(tag)) {
            if (entry.comp_349() == method_7909()) return true;
        }
        return false;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    public void method_7934(int amount) {
        method_7933(-amount);
    }

    public int method_7914() {
        return method_7909().method_7882();
    }

    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, count);
        class_1799 split = method_46651(taken);
        method_7934(taken);
        return split;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(method_7909(), count);
        if (nbt != null) copy.nbt = nbt.method_10553();
        return copy;
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    public static boolean method_31577(class_1799 left, class_1799 right) {
        if (!left.method_31574(right.method_7909())) return false;
        if (left.method_7960() && right.method_7960()) return true;
        return Objects.equals(left.nbt, right.nbt);
    }

    public static boolean method_7973(class_1799 left, class_1799 right) {
        if (left == right) return true;
        return left.method_7947() == right.method_7947() && method_31577(left, right);
    }

    public boolean method_7985() {
        return !method_7960() && nbt != null && !nbt.method_33133();
    }

    public class_2487 method_7969() {
        return nbt;
    }

    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    public class_2487 method_7911(String key) {
        if (nbt != null && nbt.method_10573(key, 10)) return nbt.method_10562(key);
        class_2487 sub = new class_2487();
        method_7948().method_10566(key, sub);
        return sub;
    }

    public class_2561 method_7964() {
        if (nbt != null && nbt.method_10573("display", 10)) {
            class_2487 display = nbt.method_10562("display");
            if (display.method_10573("Name", 8)) {
                try {
                    class_2561 name = class_2561.class_2562.method_10877(display.method_10558("Name"));
                    // A Name that parses to null is kept here. The game's getName removes it, as
                    // it does on a parse error.
                    if (name != null) return name;
                } catch (Exception e) {
                    display.method_10551("Name");
                }
            }
        }
        return method_7909().method_7864(this);
    }

    public class_1799 method_7977(class_2561 name) {
        class_2487 display = method_7911("display");
        if (name != null) {
            display.method_10582("Name", class_2561.class_2562.method_10867(name));
        } else {
            display.method_10551("Name");
        }
        return this;
    }

    public void method_7978(class_1887 enchantment, int level) {
        class_2487 tag = method_7948();
        if (!tag.method_10573("Enchantments", 9)) tag.method_10566("Enchantments", new class_2499());
        class_2499 list = tag.method_10554("Enchantments", 10);
        class_2487 entry = new class_2487();
        entry.method_10582("id", String.valueOf(class_7923.field_41176.method_10221(enchantment)));
        entry.method_10575("lvl", (short) (byte) level);
        list.add(entry);
    }

    // Crafting statistics are not kept by the stand-in.
    public void method_7982(class_1937 world, class_1657 player, int amount) {
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
