// Stand-in for Minecraft 1.20.1's LootContextTypes (intermediary class_173): the context types Tradery uses.
package net.minecraft;

import java.util.Set;

public final class class_173 {
    public static final class_176 field_1179 = new class_176(Set.of(class_181.field_24424),
            Set.of(class_181.field_24424, class_181.field_1226));

    private class_173() {
    }
}
