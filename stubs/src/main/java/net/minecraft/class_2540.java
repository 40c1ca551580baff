// Stand-in for Minecraft 1.20.1's PacketByteBuf (intermediary class_2540): a ByteBuf wrapper with the game's value encodings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.jetbrains.annotations.Nullable;

public class class_2540 extends ByteBuf {
    private static final int MAX_TEXT_LENGTH = 262144;
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public class_2540 method_10791(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long method_10792() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public class_2540 method_10788(String string, int maxLength) {
        if (string.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String string = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    public class_2540 method_10812(class_2960 id) {
        return method_10788(id.toString(), 32767);
    }

    public class_2960 method_10810() {
        return new class_2960(method_10800(32767));
    }

    public class_2540 method_10805(class_2561 text) {
        return method_10788(class_2561.class_2562.method_10867(text), MAX_TEXT_LENGTH);
    }

    public class_2561 method_10808() {
        return class_2561.class_2562.method_10877(method_10800(MAX_TEXT_LENGTH));
    }

    public class_2540 method_10807(class_2338 pos) {
        writeLong(pos.method_10063());
        return this;
    }

    // Unpacks BlockPos.asLong: x in the top 26 bits, z in the next 26, y in the low 12.
    public class_2338 method_10811() {
        long packed = readLong();
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public void method_44113(class_4208 pos) {
        method_10812(pos.method_19442().method_29177());
        method_10807(pos.method_19446());
    }

    public class_4208 method_44117() {
        class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, method_10810());
        return class_4208.method_19443(dimension, method_10811());
    }

    // Item by registry id, count as a byte, then its NBT (a 0 byte when it has none); an empty stack is one false flag.
    public class_2540 method_10793(class_1799 stack) {
        if (stack.method_7960()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        method_10812(class_7923.field_41178.method_10221(stack.method_7909()));
        writeByte(stack.method_7947());
        writeNbt(stack.method_7969());
        return this;
    }

    public class_1799 method_10819() {
        if (!readBoolean()) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10223(method_10810());
        class_1799 stack = new class_1799(item, readByte());
        class_2487 nbt = readNbt();
        if (nbt != null) stack.method_7948().method_10543(nbt);
        return stack;
    }

    private void writeNbt(@Nullable class_2487 nbt) {
        if (nbt == null) {
            writeByte(0);
            return;
        }
        try {
            class_2507.method_10628(nbt, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private class_2487 readNbt() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            return class_2507.method_10627(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- ByteBuf, delegated to the wrapped buffer ----
    @Override public ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public ByteBuf asReadOnly() { return parent.asReadOnly(); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return parent.capacity(); }
    @Override public ByteBuf capacity(int a0) { return parent.capacity(a0); }
    @Override public ByteBuf clear() { return parent.clear(); }
    @Override public int compareTo(ByteBuf a0) { return parent.compareTo(a0); }
    @Override public ByteBuf copy() { return parent.copy(); }
    @Override public ByteBuf copy(int a0, int a1) { return parent.copy(a0, a1); }
    @Override public ByteBuf discardReadBytes() { return parent.discardReadBytes(); }
    @Override public ByteBuf discardSomeReadBytes() { return parent.discardSomeReadBytes(); }
    @Override public ByteBuf duplicate() { return parent.duplicate(); }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public ByteBuf ensureWritable(int a0) { return parent.ensureWritable(a0); }
    @Override public boolean equals(Object a0) { return parent.equals(a0); }
    @Override public int forEachByte(int a0, int a1, ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return parent.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return parent.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return parent.getBytes(a0, a1, a2, a3); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return parent.getBytes(a0, a1, a2); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return parent.getBytes(a0, a1); }
    @Override public ByteBuf getBytes(int a0, OutputStream a1, int a2) throws IOException { return parent.getBytes(a0, a1, a2); }
    @Override public ByteBuf getBytes(int a0, ByteBuffer a1) { return parent.getBytes(a0, a1); }
    @Override public int getBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, GatheringByteChannel a1, int a2) throws IOException { return parent.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public CharSequence getCharSequence(int a0, int a1, Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public ByteBuf markReaderIndex() { return parent.markReaderIndex(); }
    @Override public ByteBuf markWriterIndex() { return parent.markWriterIndex(); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public ByteOrder order() { return parent.order(); }
    @Override public ByteBuf order(ByteOrder a0) { return parent.order(a0); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return parent.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(byte[] a0) { return parent.readBytes(a0); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return parent.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return parent.readBytes(a0, a1); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return parent.readBytes(a0); }
    @Override public ByteBuf readBytes(OutputStream a0, int a1) throws IOException { return parent.readBytes(a0, a1); }
    @Override public ByteBuf readBytes(ByteBuffer a0) { return parent.readBytes(a0); }
    @Override public int readBytes(FileChannel a0, long a1, int a2) throws IOException { return parent.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(int a0) { return parent.readBytes(a0); }
    @Override public int readBytes(GatheringByteChannel a0, int a1) throws IOException { return parent.readBytes(a0, a1); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public CharSequence readCharSequence(int a0, Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public ByteBuf readRetainedSlice(int a0) { return parent.readRetainedSlice(a0); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public ByteBuf readSlice(int a0) { return parent.readSlice(a0); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return parent.readerIndex(a0); }
    @Override public ByteBuf resetReaderIndex() { return parent.resetReaderIndex(); }
    @Override public ByteBuf resetWriterIndex() { return parent.resetWriterIndex(); }
    @Override public ByteBuf retain() { return parent.retain(); }
    @Override public ByteBuf retain(int a0) { return parent.retain(a0); }
    @Override public ByteBuf retainedDuplicate() { return parent.retainedDuplicate(); }
    @Override public ByteBuf retainedSlice() { return parent.retainedSlice(); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return parent.retainedSlice(a0, a1); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return parent.setBoolean(a0, a1); }
    @Override public ByteBuf setByte(int a0, int a1) { return parent.setByte(a0, a1); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return parent.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return parent.setBytes(a0, a1); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return parent.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return parent.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return parent.setBytes(a0, a1); }
    @Override public int setBytes(int a0, InputStream a1, int a2) throws IOException { return parent.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, ByteBuffer a1) { return parent.setBytes(a0, a1); }
    @Override public int setBytes(int a0, FileChannel a1, long a2, int a3) throws IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, ScatteringByteChannel a1, int a2) throws IOException { return parent.setBytes(a0, a1, a2); }
    @Override public ByteBuf setChar(int a0, int a1) { return parent.setChar(a0, a1); }
    @Override public int setCharSequence(int a0, CharSequence a1, Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public ByteBuf setDouble(int a0, double a1) { return parent.setDouble(a0, a1); }
    @Override public ByteBuf setFloat(int a0, float a1) { return parent.setFloat(a0, a1); }
    @Override public ByteBuf setIndex(int a0, int a1) { return parent.setIndex(a0, a1); }
    @Override public ByteBuf setInt(int a0, int a1) { return parent.setInt(a0, a1); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return parent.setIntLE(a0, a1); }
    @Override public ByteBuf setLong(int a0, long a1) { return parent.setLong(a0, a1); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return parent.setLongLE(a0, a1); }
    @Override public ByteBuf setMedium(int a0, int a1) { return parent.setMedium(a0, a1); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return parent.setMediumLE(a0, a1); }
    @Override public ByteBuf setShort(int a0, int a1) { return parent.setShort(a0, a1); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return parent.setShortLE(a0, a1); }
    @Override public ByteBuf setZero(int a0, int a1) { return parent.setZero(a0, a1); }
    @Override public ByteBuf skipBytes(int a0) { return parent.skipBytes(a0); }
    @Override public ByteBuf slice() { return parent.slice(); }
    @Override public ByteBuf slice(int a0, int a1) { return parent.slice(a0, a1); }
    @Override public String toString() { return parent.toString(); }
    @Override public String toString(Charset a0) { return parent.toString(a0); }
    @Override public String toString(int a0, int a1, Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public ByteBuf touch() { return parent.touch(); }
    @Override public ByteBuf touch(Object a0) { return parent.touch(a0); }
    @Override public ByteBuf unwrap() { return parent.unwrap(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public ByteBuf writeBoolean(boolean a0) { return parent.writeBoolean(a0); }
    @Override public ByteBuf writeByte(int a0) { return parent.writeByte(a0); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return parent.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(byte[] a0) { return parent.writeBytes(a0); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return parent.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return parent.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return parent.writeBytes(a0); }
    @Override public int writeBytes(InputStream a0, int a1) throws IOException { return parent.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(ByteBuffer a0) { return parent.writeBytes(a0); }
    @Override public int writeBytes(FileChannel a0, long a1, int a2) throws IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(ScatteringByteChannel a0, int a1) throws IOException { return parent.writeBytes(a0, a1); }
    @Override public ByteBuf writeChar(int a0) { return parent.writeChar(a0); }
    @Override public int writeCharSequence(CharSequence a0, Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public ByteBuf writeDouble(double a0) { return parent.writeDouble(a0); }
    @Override public ByteBuf writeFloat(float a0) { return parent.writeFloat(a0); }
    @Override public ByteBuf writeInt(int a0) { return parent.writeInt(a0); }
    @Override public ByteBuf writeIntLE(int a0) { return parent.writeIntLE(a0); }
    @Override public ByteBuf writeLong(long a0) { return parent.writeLong(a0); }
    @Override public ByteBuf writeLongLE(long a0) { return parent.writeLongLE(a0); }
    @Override public ByteBuf writeMedium(int a0) { return parent.writeMedium(a0); }
    @Override public ByteBuf writeMediumLE(int a0) { return parent.writeMediumLE(a0); }
    @Override public ByteBuf writeShort(int a0) { return parent.writeShort(a0); }
    @Override public ByteBuf writeShortLE(int a0) { return parent.writeShortLE(a0); }
    @Override public ByteBuf writeZero(int a0) { return parent.writeZero(a0); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return parent.writerIndex(a0); }
    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int a0) { return parent.release(a0); }
}
