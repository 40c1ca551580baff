// Stand-in for Minecraft 1.20.1's SinglePreparationResourceReloader (intermediary class_4080): prepare from the resources, then apply.
package net.minecraft;

public abstract class class_4080<T> implements class_3302 {
    protected abstract T method_18789(class_3300 manager, class_3695 profiler);

    protected abstract void method_18788(T prepared, class_3300 manager, class_3695 profiler);

    /** One reload, as the game runs it on a data pack (re)load: prepare, then apply the prepared value. */
    public final void reload(class_3300 manager) {
        method_18788(method_18789(manager, class_3695.DUMMY), manager, class_3695.DUMMY);
    }
}
