// Stand-in for Minecraft 1.20.1's NbtOps (intermediary class_2509): DynamicOps over NBT tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {
    }

    @Override
    public class_2520 empty() {
        return NbtScalar.END;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, class_2520 input) {
        Object value = input instanceof NbtScalar s ? s.value : null;
        return switch (input.method_10711()) {
            case 0 -> outOps.empty();
            case 1 -> outOps.createByte((Byte) value);
            case 2 -> outOps.createShort((Short) value);
            case 3 -> outOps.createInt((Integer) value);
            case 4 -> outOps.createLong((Long) value);
            case 5 -> outOps.createFloat((Float) value);
            case 6 -> outOps.createDouble((Double) value);
            case 8 -> outOps.createString((String) value);
            case 10 -> convertMap(outOps, input);
            case 11 -> outOps.createIntList(IntStream.of((int[]) value));
            // Byte and long arrays fall through to convertList, which passes their elements one by
            // one to outOps.createList; Minecraft's NbtOps hands them to outOps.createByteList and
            // outOps.createLongList.
            default -> convertList(outOps, input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof NbtScalar s && s.value instanceof Number n ? DataResult.success(n) : DataResult.error(() -> "Not a number");
    }

    @Override
    public class_2520 createNumeric(Number i) {
        return new NbtScalar(6, i.doubleValue());
    }

    @Override
    public class_2520 createByte(byte value) {
        return new NbtScalar(1, value);
    }

    @Override
    public class_2520 createShort(short value) {
        return new NbtScalar(2, value);
    }

    @Override
    public class_2520 createInt(int value) {
        return new NbtScalar(3, value);
    }

    @Override
    public class_2520 createLong(long value) {
        return new NbtScalar(4, value);
    }

    @Override
    public class_2520 createFloat(float value) {
        return new NbtScalar(5, value);
    }

    @Override
    public class_2520 createDouble(double value) {
        return new NbtScalar(6, value);
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof NbtScalar s && s.type == 8 ? DataResult.success((String) s.value) : DataResult.error(() -> "Not a string");
    }

    @Override
    public class_2520 createString(String value) {
        return new NbtScalar(8, value);
    }

    @Override
    public DataResult<class_2520> mergeToList(class_2520 list, class_2520 value) {
        if (list.method_10711() == 0) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).<class_2520>map(s -> createList(Stream.concat(s, Stream.of(value))))
                .mapError(e -> "mergeToList called with not a list: " + list);
    }

    @Override
    public DataResult<class_2520> mergeToMap(class_2520 map, class_2520 key, class_2520 value) {
        if (!(map instanceof class_2487) && map.method_10711() != 0) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (key.method_10711() != 8) return DataResult.error(() -> "key is not a string: " + key, map);
        class_2487 result = new class_2487();
        if (map instanceof class_2487 compound) result.entries.putAll(compound.entries);
        result.entries.put((String) ((NbtScalar) key).value, value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<class_2520, class_2520>>> getMapValues(class_2520 input) {
        if (!(input instanceof class_2487 compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.entries.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())));
    }

    @Override
    public class_2520 createMap(Stream<Pair<class_2520, class_2520>> map) {
        class_2487 result = new class_2487();
        map.forEach(p -> result.entries.put(String.valueOf(((NbtScalar) p.getFirst()).value), p.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        if (input instanceof class_2499 list) return DataResult.success(list.stream());
        if (input instanceof NbtScalar s && s.isArray()) return DataResult.success(s.elements());
        return DataResult.error(() -> "Not a list");
    }

    // As in Minecraft: bytes, ints and longs become typed arrays, anything else a list (end tags are skipped).
    @Override
    public class_2520 createList(Stream<class_2520> input) {
        List<class_2520> elements = input.toList();
        byte type = elements.isEmpty() ? 0 : elements.get(0).method_10711();
        if (type == 1) {
            byte[] bytes = new byte[elements.size()];
            // Here and in the int and long cases below, a later element that is not a number
            // becomes 0 and any other number is narrowed, since getNumberValue with a default does
            // not throw; Minecraft's NbtOps casts each element to the first element's tag class,
            // so a mixed stream throws ClassCastException.
            for (int i = 0; i < bytes.length; i++) bytes[i] = getNumberValue(elements.get(i), 0).byteValue();
            return new NbtScalar(7, bytes);
        }
        if (type == 3) return new NbtScalar(11, elements.stream().mapToInt(e -> getNumberValue(e, 0).intValue()).toArray());
        if (type == 4) return new NbtScalar(12, elements.stream().mapToLong(e -> getNumberValue(e, 0).longValue()).toArray());
        class_2499 list = new class_2499();
        for (Iterator<class_2520> it = elements.iterator(); it.hasNext(); ) {
            class_2520 element = it.next();
            if (element.method_10711() != 0) list.add(element);
        }
        return list;
    }

    @Override
    public DataResult<IntStream> getIntStream(class_2520 input) {
        return input instanceof NbtScalar s && s.type == 11 ? DataResult.success(IntStream.of((int[]) s.value)) : DynamicOps.super.getIntStream(input);
    }

    @Override
    public class_2520 createIntList(IntStream input) {
        return new NbtScalar(11, input.toArray());
    }

    @Override
    public class_2520 remove(class_2520 input, String key) {
        if (!(input instanceof class_2487 compound)) return input;
        class_2487 result = new class_2487();
        compound.entries.forEach((k, v) -> {
            if (!k.equals(key)) result.entries.put(k, v);
        });
        return result;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
