// Stand-in for Minecraft 1.20.1's SinglePoolElement (intermediary class_3781): one template placed with a processor list.
package net.minecraft;

import com.mojang.datafixers.util.Either;

import dev.miderel.tradery.mixin.SinglePoolElementAccessor;

// Implements Tradery's accessor as its mixin (tradery.mixins.json) makes the class do in the game.
public class class_3781 extends class_3784 implements SinglePoolElementAccessor {
    protected final Either<class_2960, class_3499> field_24015;
    protected final class_6880<class_5497> field_16674;

    protected class_3781(Either<class_2960, class_3499> location, class_6880<class_5497> processors,
            class_3785.class_3786 projection) {
        super(projection);
        this.field_24015 = location;
        this.field_16674 = processors;
    }

    @Override
    public Either<class_2960, class_3499> tradery$template() {
        return field_24015;
    }

    private class_3499 template(class_3485 templates) {
        return field_24015.map(id -> templates.method_15094(id)
                .orElseThrow(() -> new IllegalStateException("Missing template " + id)), template -> template);
    }

    @Override
    public class_3341 method_16628(class_3485 templates, class_2338 pos, class_2470 rotation) {
        class_3492 data = new class_3492();
        data.rotation = rotation;
        return template(templates).calculateBoundingBox(data, pos);
    }

    @Override
    public boolean method_16626(class_3485 templates, class_5281 world, class_5138 structures, class_2794 generator,
            class_2338 pos, class_2338 pivot, class_2470 rotation, class_3341 box, class_5819 random,
            boolean keepJigsaws) {
        // The game also adds a structure-block-dropping processor and the projection's processors,
        // and handles data markers after placing; none of that happens here.
        class_3492 data = new class_3492();
        data.rotation = rotation;
        data.box = box;
        if (!placesAir()) {
            data.processors.add(IgnoreAir.INSTANCE);
        }
        if (!keepJigsaws) {
            data.processors.add(JigsawReplacement.INSTANCE);
        }
        data.processors.addAll(field_16674.comp_349().method_31027());
        return template(templates).method_15172(world, pos, pivot, data, random, 18);
    }

    /** Legacy elements leave air out of the placement. */
    boolean placesAir() {
        return true;
    }

    // The game's BlockIgnoreStructureProcessor as legacy elements use it: air is not placed.
    private static final class IgnoreAir extends class_3491 {
        static final IgnoreAir INSTANCE = new IgnoreAir();

        @Override
        public class_3499.class_3501 method_15110(class_4538 world, class_2338 pos, class_2338 pivot,
                class_3499.class_3501 original, class_3499.class_3501 current, class_3492 data) {
            return current.comp_1342().method_26215() ? null : current;
        }

        @Override
        protected class_3828<?> method_16772() {
            // Gives no processor type, unlike the game's processors.
            return null;
        }
    }

    // The game's JigsawReplacementStructureProcessor: a jigsaw block becomes its "final_state" (air by default).
    private static final class JigsawReplacement extends class_3491 {
        static final JigsawReplacement INSTANCE = new JigsawReplacement();

        @Override
        public class_3499.class_3501 method_15110(class_4538 world, class_2338 pos, class_2338 pivot,
                class_3499.class_3501 original, class_3499.class_3501 current, class_3492 data) {
            if (!current.comp_1342().method_27852(class_2246.field_16540)) {
                return current;
            }
            // A jigsaw without NBT becomes air here, where the game logs a warning and keeps it; a
            // structure-void final state is placed, where the game drops it.
            String finalState = current.comp_1343() != null && current.comp_1343().method_10545("final_state")
                    ? current.comp_1343().method_10558("final_state") : "minecraft:air";
            return new class_3499.class_3501(current.comp_1341(), class_3499.parseState(finalState), null);
        }

        @Override
        protected class_3828<?> method_16772() {
            return null;
        }
    }
}
