// Stand-in for Minecraft 1.20.1's AbstractBlock (intermediary class_4970): the members Tradery calls and overrides.
package net.minecraft;

import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public abstract class class_4970 {
    private static final class_3610 NO_FLUID = new class_3610(null);
    protected final class_2251 field_23155;

    public class_4970(class_2251 settings) {
        this.field_23155 = settings;
    }

    protected abstract class_2248 method_26160();

    public boolean method_9498(class_2680 state) { return false; }

    public int method_9572(class_2680 state, class_1937 world, class_2338 pos) { return 0; }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return field_23155.collidable ? state.method_26204().method_9530(state, world, pos, context) : class_259.method_1073();
    }

    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    // Drops the block entity when the block itself changes.
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) world.method_8544(pos);
    }

    // A block drops what its loot table data/<ns>/loot_tables/blocks/<name>.json in the server's data rolls (pools of
    // item entries; rolls a number or {min, max}; entry weights); without a table it drops itself, unless its
    // settings say it drops nothing.
    public List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        if (field_23155.dropsNothing) return List.of();
        class_2960 id = class_7923.field_41175.method_10221(method_26160());
        java.util.Optional<class_3298> table = id == null ? java.util.Optional.empty() : builder.method_51870().method_8503()
                .method_34864().method_14486(new class_2960(id.method_12836(), "loot_tables/blocks/" + id.method_12832() + ".json"));
        if (table.isPresent()) return roll(table.get(), builder.method_51870().method_8409());
        // With no loot table the game drops nothing, because a missing table resolves to an empty
        // one; this stub falls back to the block's own item.
        class_1799 stack = new class_1799(method_26160().method_8389());
        return stack.method_7960() ? List.of() : List.of(stack);
    }

    private static List<class_1799> roll(class_3298 table, class_5819 random) {
        List<class_1799> drops = new java.util.ArrayList<>();
        try (java.io.Reader reader = table.method_43039()) {
            // Only "rolls" and each entry's "name" and "weight" are read here; conditions,
            // functions, bonus rolls and non-item entry types are ignored, unlike the game's loot
            // tables.
            for (com.google.gson.JsonElement pool : com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                com.google.gson.JsonElement rolls = pool.getAsJsonObject().get("rolls");
                int count = rolls.isJsonPrimitive() ? rolls.getAsInt() : rolls.getAsJsonObject().get("min").getAsInt()
                        + random.method_43048(rolls.getAsJsonObject().get("max").getAsInt() - rolls.getAsJsonObject().get("min").getAsInt() + 1);
                com.google.gson.JsonArray entries = pool.getAsJsonObject().getAsJsonArray("entries");
                int total = 0;
                for (com.google.gson.JsonElement entry : entries) total += weight(entry);
                for (int i = 0; i < count && total > 0; i++) {
                    int pick = random.method_43048(total);
                    for (com.google.gson.JsonElement entry : entries) {
                        if ((pick -= weight(entry)) < 0) {
                            drops.add(new class_1799(class_7923.field_41178.method_10223(new class_2960(entry.getAsJsonObject().get("name").getAsString()))));
                            break;
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return drops;
    }

    private static int weight(com.google.gson.JsonElement entry) {
        return entry.getAsJsonObject().has("weight") ? entry.getAsJsonObject().get("weight").getAsInt() : 1;
    }

    public class_2680 method_9598(class_2680 state, class_2470 rotation) { return state; }

    public class_2680 method_9569(class_2680 state, class_2415 mirror) { return state; }

    // As a bare hand mines: 1 / hardness / 30 per tick; unbreakable blocks (hardness -1) never progress.
    public float method_9594(class_2680 state, class_1657 player, class_1922 world, class_2338 pos) {
        float hardness = field_23155.hardness;
        if (hardness < 0) return 0.0F;
        // For example, hardness 1.5 gives 1 / 1.5 / 30, about 0.022 per tick, so roughly 45 ticks.
        // The game uses the player's mining speed and divides by 100 when a required tool is
        // missing; with hardness 0 it divides by zero and gets infinity, where this stub returns
        // 1.
        return hardness == 0 ? 1.0F : 1.0F / hardness / 30.0F;
    }

    public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }

    public class_3610 method_9545(class_2680 state) { return NO_FLUID; }

    public static class class_2251 {
        boolean collidable = true;
        boolean air;
        boolean replaceable;
        boolean dropsNothing;
        float hardness;
        float resistance;
        class_3619 pistonBehavior = class_3619.field_15974;
        java.util.function.ToIntFunction<class_2680> luminance = state -> 0;
        @Nullable
        class_2960 fluid;

        private class_2251() {}

        public static class_2251 method_9637() { return new class_2251(); }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        public class_2251 method_9632(float strength) { return method_9629(strength, strength); }

        public class_2251 method_9618() { return method_9632(0.0F); }

        public class_2251 method_9634() {
            this.collidable = false;
            return this;
        }

        public class_2251 method_26250() {
            this.air = true;
            return this;
        }

        public class_2251 method_51371() {
            this.replaceable = true;
            return this;
        }

        public class_2251 method_42327() {
            this.dropsNothing = true;
            return this;
        }

        public class_2251 method_9631(java.util.function.ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        public class_2251 method_50012(class_3619 behavior) {
            this.pistonBehavior = behavior;
            return this;
        }
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        public class_2248 method_26204() { return field_24739; }

        public int method_26213() { return field_24739.field_23155.luminance.applyAsInt((class_2680) this); }

        public boolean method_27852(class_2248 block) { return field_24739 == block; }

        // Tag membership as the block registry holds it.
        public boolean method_26164(class_6862<class_2248> tag) {
            for (class_6880<class_2248> entry : class_7923.field_41175.method_40286(tag)) {
                if (entry.comp_349() == field_24739) return true;
            }
            return false;
        }

        public boolean method_26215() { return field_24739.field_23155.air; }

        public boolean method_45474() { return field_24739.field_23155.replaceable; }

        public boolean method_31709() { return field_24739 instanceof class_2343; }

        public class_3619 method_26223() { return field_24739.field_23155.pistonBehavior; }

        public class_3610 method_26227() { return field_24739.method_9545(method_26233()); }

        public float method_26165(class_1657 player, class_1922 world, class_2338 pos) {
            return field_24739.method_9594(method_26233(), player, world, pos);
        }

        public class_2680 method_26186(class_2470 rotation) { return field_24739.method_9598(method_26233(), rotation); }

        public class_265 method_26220(class_1922 world, class_2338 pos) {
            return field_24739.method_9549(method_26233(), world, pos, class_3726.method_16194());
        }

        // True when one box of the shape covers that whole face of the block.
        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
            // In the game, a face covered only by several boxes together still counts as full;
            // this stub requires one box to cover it alone.
            for (class_238 b : method_26220(world, pos).method_1090()) {
                boolean full = switch (side.method_10166()) {
                    case field_11048 -> b.field_1322 <= 0 && b.field_1325 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1;
                    case field_11052 -> b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1;
                    case field_11051 -> b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1322 <= 0 && b.field_1325 >= 1;
                };
                double edge = switch (side) {
                    case field_11033 -> b.field_1322;
                    case field_11036 -> 1 - b.field_1325;
                    case field_11043 -> b.field_1321;
                    case field_11035 -> 1 - b.field_1324;
                    case field_11039 -> b.field_1323;
                    case field_11034 -> 1 - b.field_1320;
                };
                if (full && edge <= 0) return true;
            }
            return false;
        }

        protected abstract class_2680 method_26233();
    }
}
