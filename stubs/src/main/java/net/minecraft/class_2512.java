// Stand-in for Minecraft 1.20.1's NbtHelper (intermediary class_2512): the NBT matching helper Tradery calls, and block states as NBT.
package net.minecraft;

public final class class_2512 {
    private class_2512() {
    }

    // fromBlockState: the block's id as Name and each property's value by name as Properties.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", class_7923.field_41175.method_10221(state.method_26204()).toString());
        // An empty Properties compound is written for a block without properties;
        // NbtHelper.fromBlockState leaves the key out then.
        class_2487 properties = new class_2487();
        for (class_2769 property : state.method_26204().method_9595().method_11659()) {
            properties.method_10582(property.method_11899(), property.method_11901(state.method_11654(property)));
        }
        nbt.method_10566("Properties", properties);
        return nbt;
    }

    // True when every tag in standard is found in subject (compounds may hold extra keys; with ignoreListOrder a
    // list matches when each standard element matches some subject element).
    public static boolean method_10687(class_2520 standard, class_2520 subject, boolean ignoreListOrder) {
        if (standard == subject || standard == null) return true;
        if (subject == null || standard.getClass() != subject.getClass()) return false;
        if (standard instanceof class_2487 compound) {
            class_2487 other = (class_2487) subject;
            for (String key : compound.method_10541()) {
                if (!method_10687(compound.entries.get(key), other.entries.get(key), ignoreListOrder)) return false;
            }
            return true;
        }
        if (standard instanceof class_2499 list && ignoreListOrder) {
            class_2499 other = (class_2499) subject;
            if (list.isEmpty()) return other.isEmpty();
            for (class_2520 element : list) {
                if (other.stream().noneMatch(e -> method_10687(element, e, true))) return false;
            }
            return true;
        }
        return standard.equals(subject);
    }
}
