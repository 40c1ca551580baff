// Stand-in for Minecraft 1.20.1's Property (intermediary class_2769): a named block-state property and its values.
package net.minecraft;

import java.util.Collection;

/**
 * Properties are equal only by identity here; Minecraft compares their name, value type and
 * allowed values.
 */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String method_11899() { return name; }

    public Class<T> method_11902() { return type; }

    public abstract Collection<T> method_11898();

    public abstract String method_11901(T value);

    @Override
    public String toString() { return name; }
}
