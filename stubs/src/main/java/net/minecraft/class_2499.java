// Stand-in for Minecraft 1.20.1's NbtList (intermediary class_2499): a list tag whose elements share one type.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() {
    }

    private void check(class_2520 element) {
        byte held = items.isEmpty() ? element.method_10711() : items.get(0).method_10711();
        if (element.method_10711() == 0 || element.method_10711() != held) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711() + " to list of " + held);
        }
    }

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        // Only a list of two or more is checked, so a sole element may be replaced by a tag of any
        // type; Minecraft's NbtList.set always checks the type.
        if (items.size() > 1) check(element);
        return items.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        check(element);
        items.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        return items.remove(index);
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public class_2520 method_10707() {
        class_2499 copy = new class_2499();
        items.forEach(e -> copy.items.add(e.method_10707()));
        return copy;
    }

    @Override
    public class_4614<?> method_23258() {
        return NbtScalar.TYPES[9];
    }

    @Override
    public int method_47988() {
        return 37 + 4 * items.size() + items.stream().mapToInt(class_2520::method_47988).sum();
    }
}
