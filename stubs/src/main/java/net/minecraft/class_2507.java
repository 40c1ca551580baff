// Stand-in for Minecraft 1.20.1's NbtIo (intermediary class_2507): a root compound in the binary NBT format, plain or gzipped.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static void method_10628(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        NbtScalar.write(nbt, out);
    }

    public static class_2487 method_10627(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a compound, got type " + type);
        }
        in.readUTF();
        return (class_2487) NbtScalar.read(type, in);
    }

    // readCompressed: a gzipped root compound, as structure files hold.
    public static class_2487 method_10629(InputStream in) throws IOException {
        // Leaves the given stream open; NbtIo.readCompressed closes it.
        return method_10627(new DataInputStream(new GZIPInputStream(in)));
    }

    // writeCompressed
    public static void method_10634(class_2487 nbt, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
            method_10628(nbt, data);
        }
    }
}
