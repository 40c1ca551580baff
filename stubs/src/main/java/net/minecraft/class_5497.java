// Stand-in for Minecraft 1.20.1's StructureProcessorList (intermediary class_5497): the members Tradery uses.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

public class class_5497 {
    // The game's StructureProcessorType.CODEC: {"processor_type": id, ...}, read with that type's codec.
    private static final Codec<class_3491> PROCESSOR = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(class_3491 input, DynamicOps<T> ops, T prefix) {
            class_3828<class_3491> type = (class_3828<class_3491>) input.method_16772();
            return type.codec().encode(input, ops, prefix).flatMap(map -> ops.mergeToMap(map,
                    ops.createString("processor_type"), ops.createString(class_7923.field_41161.method_10221(type).toString())));
        }

        @Override
        public <T> DataResult<Pair<class_3491, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> class_7923.field_41161.method_39673().parse(ops, map.get("processor_type")))
                    .flatMap(type -> type.codec().parse(ops, input)).map(processor -> Pair.of(processor, ops.empty()));
        }
    };
    // The game's StructureProcessorType.PROCESSORS_CODEC: {"processors": [processor, ...]}.
    public static final Codec<class_5497> CODEC = PROCESSOR.listOf().fieldOf("processors")
            .xmap(class_5497::new, class_5497::method_31027).codec();

    private final List<class_3491> list;

    public class_5497(List<class_3491> list) {
        this.list = list;
    }

    public List<class_3491> method_31027() {
        return list;
    }
}
