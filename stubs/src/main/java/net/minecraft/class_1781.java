// Stand-in for Minecraft 1.20.1's FireworkRocketItem (intermediary class_1781): the members Tradery calls.
package net.minecraft;

public class class_1781 extends class_1792 {
    public class_1781(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Three of Minecraft's five shape types.
     */
    public enum class_1782 {
        field_7977(1),
        field_7973(2),
        field_7970(4);

        private final int id;

        class_1782(int id) {
            this.id = id;
        }

        public int method_7816() {
            return id;
        }
    }
}
