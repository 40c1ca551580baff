// Stand-in for Minecraft 1.20.1's NbtElement (intermediary class_2520): the NBT tag interface.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface class_2520 {
    byte method_10711();

    class_2520 method_10707();

    class_4614<?> method_23258();

    int method_47988();
}

// The scalar and array tags (end, byte, short, int, long, float, double, byte[], string, int[], long[]) as one
// small immutable value class; type ids as in Minecraft.
final class NbtScalar implements class_2520 {
    static final NbtScalar END = new NbtScalar(0, null);
    private static final String[] NAMES = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "BYTE[]", "STRING",
            "LIST", "COMPOUND", "INT[]", "LONG[]"};
    @SuppressWarnings("unchecked")
    static final class_4614<class_2520>[] TYPES = Arrays.stream(NAMES).map(n -> (class_4614<class_2520>) () -> n)
            .toArray(class_4614[]::new);

    final byte type;
    final Object value;

    NbtScalar(int type, Object value) {
        this.type = (byte) type;
        this.value = value;
    }

    boolean isArray() {
        return type == 7 || type == 11 || type == 12;
    }

    Stream<class_2520> elements() {
        return switch (type) {
            case 7 -> IntStream.range(0, ((byte[]) value).length).mapToObj(i -> new NbtScalar(1, ((byte[]) value)[i]));
            case 11 -> Arrays.stream((int[]) value).mapToObj(i -> new NbtScalar(3, i));
            default -> Arrays.stream((long[]) value).mapToObj(l -> new NbtScalar(4, l));
        };
    }

    @Override
    public byte method_10711() {
        return type;
    }

    @Override
    public class_2520 method_10707() {
        return switch (type) {
            case 7 -> new NbtScalar(7, ((byte[]) value).clone());
            case 11 -> new NbtScalar(11, ((int[]) value).clone());
            case 12 -> new NbtScalar(12, ((long[]) value).clone());
            default -> this;
        };
    }

    @Override
    public class_4614<?> method_23258() {
        return TYPES[type];
    }

    @Override
    public int method_47988() {
        return switch (type) {
            case 0 -> 8;
            case 1 -> 9;
            case 2 -> 10;
            case 3, 5 -> 12;
            case 4, 6 -> 16;
            case 7 -> 24 + ((byte[]) value).length;
            case 8 -> 36 + 2 * ((String) value).length();
            case 11 -> 24 + 4 * ((int[]) value).length;
            default -> 24 + 8 * ((long[]) value).length;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NbtScalar s && type == s.type && Objects.deepEquals(value, s.value);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.deepHashCode(new Object[]{value});
    }

    @Override
    public String toString() {
        return switch (type) {
            case 0 -> "END";
            case 1 -> value + "b";
            case 2 -> value + "s";
            case 4 -> value + "L";
            case 5 -> value + "f";
            case 6 -> value + "d";
            // Elements print through the byte case with a lowercase b; Minecraft writes byte array
            // entries with an uppercase B, as in [B;1B,2B].
            case 7 -> "[B;" + join(elements()) + "]";
            // Always wraps the string in double quotes; Minecraft's NbtString switches to single
            // quotes when the first quote character inside the string is a double quote.
            case 8 -> "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            case 11 -> "[I;" + join(elements()) + "]";
            case 12 -> "[L;" + join(elements()) + "]";
            default -> String.valueOf(value);
        };
    }

    // Minecraft's binary NBT payload format, for the NbtIo stand-in (class_2507) in this package.
    static void write(class_2520 element, DataOutput out) throws IOException {
        if (element instanceof class_2487 compound) {
            for (var e : compound.entries.entrySet()) {
                out.writeByte(e.getValue().method_10711());
                out.writeUTF(e.getKey());
                write(e.getValue(), out);
            }
            out.writeByte(0);
        } else if (element instanceof class_2499 list) {
            out.writeByte(list.isEmpty() ? 0 : list.get(0).method_10711());
            out.writeInt(list.size());
            for (class_2520 e : list) write(e, out);
        } else {
            NbtScalar s = (NbtScalar) element;
            switch (s.type) {
                case 1 -> out.writeByte((Byte) s.value);
                case 2 -> out.writeShort((Short) s.value);
                case 3 -> out.writeInt((Integer) s.value);
                case 4 -> out.writeLong((Long) s.value);
                case 5 -> out.writeFloat((Float) s.value);
                case 6 -> out.writeDouble((Double) s.value);
                case 8 -> out.writeUTF((String) s.value);
                case 7, 11, 12 -> {
                    List<class_2520> items = s.elements().toList();
                    out.writeInt(items.size());
                    for (class_2520 e : items) write(e, out);
                }
                default -> { }
            }
        }
    }

    /**
     * Nesting has no depth limit here; Minecraft's NbtIo throws a RuntimeException once compounds
     * or lists nest deeper than 512 levels.
     */
    static class_2520 read(byte type, DataInput in) throws IOException {
        switch (type) {
            case 0: return END;
            case 1: return new NbtScalar(1, in.readByte());
            case 2: return new NbtScalar(2, in.readShort());
            case 3: return new NbtScalar(3, in.readInt());
            case 4: return new NbtScalar(4, in.readLong());
            case 5: return new NbtScalar(5, in.readFloat());
            case 6: return new NbtScalar(6, in.readDouble());
            case 8: return new NbtScalar(8, in.readUTF());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new NbtScalar(7, a); }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new NbtScalar(11, a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new NbtScalar(12, a); }
            case 9: {
                byte held = in.readByte();
                class_2499 list = new class_2499();
                for (int i = in.readInt(); i > 0; i--) list.add(read(held, in));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) compound.entries.put(in.readUTF(), read(t, in));
                return compound;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static String join(Stream<class_2520> elements) {
        return String.join(",", elements.map(Object::toString).toList());
    }
}
