// Stand-in for Minecraft 1.20.1's NbtCompound (intermediary class_2487): a string-keyed map of NBT tags.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    public static final Codec<class_2487> field_25128 = Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
        class_2520 element = dynamic.convert(class_2509.field_11560).getValue();
        return element instanceof class_2487 compound
                ? DataResult.success(compound == dynamic.getValue() ? compound.method_10553() : compound)
                : DataResult.error(() -> "Not a compound tag: " + element);
    }, compound -> new Dynamic<>(class_2509.field_11560, compound.method_10553()));

    final Map<String, class_2520> entries = new HashMap<>();

    public class_2487() {
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public void method_10567(String key, byte value) {
        entries.put(key, new NbtScalar(1, value));
    }

    public void method_10575(String key, short value) {
        entries.put(key, new NbtScalar(2, value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, new NbtScalar(3, value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, new NbtScalar(4, value));
    }

    public void method_10548(String key, float value) {
        entries.put(key, new NbtScalar(5, value));
    }

    public void method_10556(String key, boolean value) {
        method_10567(key, (byte) (value ? 1 : 0));
    }

    public void method_10582(String key, String value) {
        entries.put(key, new NbtScalar(8, java.util.Objects.requireNonNull(value, "Null string not allowed")));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new NbtScalar(11, value));
    }

    private byte typeOf(String key) {
        class_2520 element = entries.get(key);
        return element == null ? 0 : element.method_10711();
    }

    private Number number(String key) {
        return entries.get(key) instanceof NbtScalar s && s.value instanceof Number n ? n : 0;
    }

    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public float method_10583(String key) {
        return number(key).floatValue();
    }

    public boolean method_10577(String key) {
        return number(key).byteValue() != 0;
    }

    public String method_10558(String key) {
        return typeOf(key) == 8 ? (String) ((NbtScalar) entries.get(key)).value : "";
    }

    public class_2487 method_10562(String key) {
        return typeOf(key) == 10 ? (class_2487) entries.get(key) : new class_2487();
    }

    // An empty list is returned when the key holds no list or a list of another element type.
    public class_2499 method_10554(String key, int type) {
        if (typeOf(key) != 9) return new class_2499();
        class_2499 list = (class_2499) entries.get(key);
        return !list.isEmpty() && list.get(0).method_10711() != type ? new class_2499() : list;
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    // Type 99 matches any numeric tag.
    public boolean method_10573(String key, int type) {
        int held = typeOf(key);
        return held == type || type == 99 && held >= 1 && held <= 6;
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    // Merges source into this compound: nested compounds merge recursively, other tags are replaced by copies.
    public class_2487 method_10543(class_2487 source) {
        source.entries.forEach((k, v) -> {
            if (v instanceof class_2487 c && entries.get(k) instanceof class_2487 own) own.method_10543(c);
            else entries.put(k, v.method_10707());
        });
        return this;
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public class_4614<?> method_23258() {
        return NbtScalar.TYPES[10];
    }

    @Override
    public int method_47988() {
        int size = 48;
        for (Map.Entry<String, class_2520> e : entries.entrySet()) size += 64 + 2 * e.getKey().length() + e.getValue().method_47988();
        return size;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof class_2487 c && entries.equals(c.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys come out in hash-map order and never quoted; Minecraft's NbtCompound.toString sorts
        // the keys and quotes any key that is not a simple name.
        entries.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
