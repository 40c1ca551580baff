// Stand-in for Minecraft 1.20.1's GlobalPos (intermediary class_4208): the members Tradery calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public final class class_4208 {
    public static final Codec<class_4208> field_25066 = RecordCodecBuilder.create(instance -> instance.group(
            class_5321.method_39154(class_7924.field_41223).fieldOf("dimension").forGetter(class_4208::method_19442),
            class_2338.field_25064.fieldOf("pos").forGetter(class_4208::method_19446)
    ).apply(instance, class_4208::method_19443));

    private final class_5321<class_1937> dimension;
    private final class_2338 pos;

    private class_4208(class_5321<class_1937> dimension, class_2338 pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public static class_4208 method_19443(class_5321<class_1937> dimension, class_2338 pos) {
        return new class_4208(dimension, pos);
    }

    public class_5321<class_1937> method_19442() { return dimension; }

    public class_2338 method_19446() { return pos; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_4208 g && dimension.equals(g.dimension) && pos.equals(g.pos);
    }

    @Override
    public int hashCode() { return Objects.hash(dimension, pos); }

    @Override
    public String toString() { return dimension + " " + pos; }
}
