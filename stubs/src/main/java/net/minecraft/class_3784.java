// Stand-in for Minecraft 1.20.1's StructurePoolElement (intermediary class_3784): the members Tradery uses.
package net.minecraft;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Function;

public abstract class class_3784 {
    private final class_3785.class_3786 projection;

    protected class_3784(class_3785.class_3786 projection) {
        this.projection = projection;
    }

    // The game's StructurePoolElement.CODEC for its single-template kinds: {"element_type", "location",
    // "processors": a processor list id or one written out, "projection": "rigid"}.
    static Codec<class_3784> codec(class_2378<class_5497> processorLists) {
        Codec<class_6880<class_5497>> processors = Codec.either(class_2960.field_25139, class_5497.CODEC).comapFlatMap(
                either -> either.map(id -> processorLists.method_40264(class_5321.method_29179(processorLists.method_30517(), id))
                                .<DataResult<class_6880<class_5497>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Unknown processor list " + id)),
                        list -> DataResult.success(class_6880.method_40223(list))),
                holder -> holder.method_40230().<Either<class_2960, class_5497>>map(key -> Either.left(key.method_29177()))
                        .orElseGet(() -> Either.right(holder.comp_349())));
        // Only the two single-template element types are accepted here. The game's codec also
        // reads empty, list and feature pool elements, which give an error here.
        Codec<String> type = Codec.STRING.comapFlatMap(t -> List.of(SINGLE, LEGACY).contains(t) ? DataResult.success(t)
                : DataResult.error(() -> "Unknown pool element type " + t), t -> t);
        // This codec only reads and writes the projection "rigid". The game also accepts
        // "terrain_matching", which gives an error here.
        return RecordCodecBuilder.<class_3781>create(i -> i.group(
                type.fieldOf("element_type").forGetter(e -> e instanceof class_3782 ? LEGACY : SINGLE),
                class_2960.field_25139.fieldOf("location").forGetter(e -> e.field_24015.left().orElseThrow()),
                processors.fieldOf("processors").forGetter(e -> e.field_16674),
                Codec.STRING.comapFlatMap(p -> p.equals("rigid") ? DataResult.success(class_3785.class_3786.field_16687)
                        : DataResult.error(() -> "Unknown projection " + p), p -> "rigid").fieldOf("projection").forGetter(e -> ((class_3784) e).projection)
        ).apply(i, (t, location, lists, projection) -> t.equals(LEGACY)
                ? new class_3782(Either.left(location), lists, projection) : new class_3781(Either.left(location), lists, projection)))
                .flatXmap(DataResult::success, e -> e instanceof class_3781 single ? DataResult.success(single)
                        : DataResult.error(() -> "Not a single pool element: " + e));
    }

    private static final String SINGLE = "minecraft:single_pool_element";
    private static final String LEGACY = "minecraft:legacy_single_pool_element";

    public abstract class_3341 method_16628(class_3485 templates, class_2338 pos, class_2470 rotation);

    public abstract boolean method_16626(class_3485 templates, class_5281 world, class_5138 structures,
            class_2794 generator, class_2338 pos, class_2338 pivot, class_2470 rotation, class_3341 box,
            class_5819 random, boolean keepJigsaws);

    public static Function<class_3785.class_3786, class_3782> method_30426(String id,
            class_6880<class_5497> processors) {
        return projection -> new class_3782(com.mojang.datafixers.util.Either.left(new class_2960(id)), processors,
                projection);
    }
}
