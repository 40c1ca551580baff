package dev.miderel.tradery.menu;

import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

/**
 * A slot holding a sample: a copy set by clicking (see {@link GhostSlots}), never a real item, so nothing can be
 * put in or taken out of it.
 */
public class GhostSlot extends class_1735 {
    /**
     * Consulted only through accepts(); the overrides below refuse every ordinary placement and
     * removal.
     */
    private final Predicate<class_1799> filter;

    public GhostSlot(class_1263 inventory, int index, int x, int y, Predicate<class_1799> filter) {
        super(inventory, index, x, y);
        this.filter = filter;
    }

    /** Whether {@code stack} may become the sample. */
    public boolean accepts(class_1799 stack) {
        return filter.test(stack);
    }

    /**
     * Together with method_7674, this keeps the ordinary slot paths from moving items; the sample
     * changes only through GhostSlots.
     */
    @Override
    public boolean method_7680(class_1799 stack) {
        return false;
    }

    @Override
    public boolean method_7674(class_1657 player) {
        return false;
    }
}
