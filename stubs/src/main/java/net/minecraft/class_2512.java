// Stand-in for Minecraft 1.20.1's NbtHelper (intermediary class_2512): the NBT matching helper Tradery calls.
package net.minecraft;

public final class class_2512 {
    private class_2512() {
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
