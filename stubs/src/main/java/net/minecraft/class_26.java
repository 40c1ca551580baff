// Stand-in for Minecraft 1.20.1's PersistentStateManager (intermediary class_26): saved data by name, kept in <dir>/<name>.dat.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DynamicOps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class class_26 {
    private static final DynamicOps<class_2520> OPS = class_2509.field_11560;
    private final Map<String, class_18> loadedStates = new HashMap<>();
    private final File directory;

    public class_26(File directory) {
        this.directory = directory;
    }

    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        T state = method_20786(readFunction, id);
        if (state != null) return state;
        T created = supplier.get();
        method_123(id, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(Function<class_2487, T> readFunction, String id) {
        class_18 state = loadedStates.get(id);
        if (state == null && !loadedStates.containsKey(id)) {
            File file = new File(directory, id + ".dat");
            // A failed read throws here, where the game logs the error and returns null; the game
            // also reads compressed NBT and upgrades old data versions, which this stub skips.
            if (file.exists()) state = readFunction.apply(read(file).method_10562("data"));
            loadedStates.put(id, state);
        }
        return (T) state;
    }

    public void method_123(String id, class_18 state) { loadedStates.put(id, state); }

    public void method_125() {
        loadedStates.forEach((id, state) -> {
            if (state != null) state.method_17919(new File(directory, id + ".dat"));
        });
    }

    // The file holds the compound in a small tagged binary form: compounds, lists, strings and typed numbers.
    static void write(File file, class_2487 nbt) {
        // This layout is not the game's compressed NBT, so neither side can read the other's
        // files; a failed write throws here, where the game logs it.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            writeElement(nbt, out);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + file, e);
        }
    }

    static class_2487 read(File file) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            return (class_2487) readElement(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load data " + file, e);
        }
    }

    private static void writeElement(class_2520 element, DataOutputStream out) throws IOException {
        Optional<List<Pair<class_2520, class_2520>>> map = OPS.getMapValues(element).result().map(s -> s.toList());
        if (map.isPresent()) {
            out.writeByte('c');
            out.writeInt(map.get().size());
            for (Pair<class_2520, class_2520> entry : map.get()) {
                writeString(OPS.getStringValue(entry.getFirst()).getOrThrow(false, e -> {}), out);
                writeElement(entry.getSecond(), out);
            }
            return;
        }
        Optional<Number> number = OPS.getNumberValue(element).result();
        if (number.isPresent()) {
            Number n = number.get();
            if (n instanceof Byte) { out.writeByte('b'); out.writeByte(n.byteValue()); }
            else if (n instanceof Short) { out.writeByte('h'); out.writeShort(n.shortValue()); }
            else if (n instanceof Integer) { out.writeByte('i'); out.writeInt(n.intValue()); }
            else if (n instanceof Long) { out.writeByte('j'); out.writeLong(n.longValue()); }
            else if (n instanceof Float) { out.writeByte('f'); out.writeFloat(n.floatValue()); }
            else { out.writeByte('d'); out.writeDouble(n.doubleValue()); }
            return;
        }
        Optional<String> string = OPS.getStringValue(element).result();
        if (string.isPresent()) {
            out.writeByte('s');
            writeString(string.get(), out);
            return;
        }
        List<class_2520> list = OPS.getStream(element).getOrThrow(false, e -> {}).toList();
        out.writeByte('l');
        out.writeInt(list.size());
        for (class_2520 item : list) writeElement(item, out);
    }

    private static class_2520 readElement(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 'c' -> {
                Map<class_2520, class_2520> map = new LinkedHashMap<>();
                for (int i = in.readInt(); i > 0; i--) map.put(OPS.createString(readString(in)), readElement(in));
                return OPS.createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
            }
            case 'l' -> {
                List<class_2520> list = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) list.add(readElement(in));
                return OPS.createList(list.stream());
            }
            case 's' -> { return OPS.createString(readString(in)); }
            case 'b' -> { return OPS.createByte(in.readByte()); }
            case 'h' -> { return OPS.createShort(in.readShort()); }
            case 'i' -> { return OPS.createInt(in.readInt()); }
            case 'j' -> { return OPS.createLong(in.readLong()); }
            case 'f' -> { return OPS.createFloat(in.readFloat()); }
            case 'd' -> { return OPS.createDouble(in.readDouble()); }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static void writeString(String s, DataOutputStream out) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
