// Stand-in for Minecraft 1.20.1's Item (intermediary class_1792): the members Tradery calls.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final int maxCount;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public final int method_7882() {
        return maxCount;
    }

    /**
     * Unlike the game's Item.use, food is never started eating here, and every call gives back the
     * held stack.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1271.method_22430(user.method_5998(hand));
    }

    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        if (id == null) return "item.unregistered_sadface";
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43471(method_7876());
    }

    public boolean method_7886(class_1799 stack) {
        return stack.method_7985() && stack.method_7969().method_10573("Enchantments", 9);
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.method_12832();
    }

    public static class class_1793 {
        int maxCount = 64;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }
    }
}
