// Stand-in for REI's EntryStack: an entry in REI's list and the value it wraps.
package me.shedaniel.rei.api.common.entry;

public interface EntryStack<T> {
    T getValue();
}
