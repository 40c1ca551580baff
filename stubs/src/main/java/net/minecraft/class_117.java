// Stand-in for Minecraft 1.20.1's LootFunction (intermediary class_117): a change applied to a looted stack.
package net.minecraft;

import java.util.function.BiFunction;

public interface class_117 extends BiFunction<class_1799, class_47, class_1799> {
}
