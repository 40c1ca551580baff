// Stand-in for Minecraft 1.20.1's World (intermediary class_1937): blocks, block entities and entities kept in maps, and the clock.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));
    static final int BOTTOM_Y = -64, TOP_Y = 320;

    final Map<class_2338, class_2680> blockStates = new HashMap<>();
    final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    final List<class_1297> entities = new ArrayList<>();
    private final class_5321<class_1937> key;
    private final boolean isClient;
    private final class_5819 random = class_5819.method_43047();
    long time, timeOfDay;

    protected class_1937(class_5321<class_1937> key, boolean isClient) {
        this.key = key;
        this.isClient = isClient;
    }

    public class_5321<class_1937> method_27983() { return key; }

    @Override
    public boolean method_8608() { return isClient; }

    public long method_8510() { return time; }

    public long method_8532() { return timeOfDay; }

    // Daylight as the game computes it from the sun's angle (clear weather).
    public boolean method_8530() {
        double d = timeOfDay / 24000.0 - 0.25;
        d -= Math.floor(d);
        double angle = (d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3.0;
        double light = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(angle * Math.PI * 2.0)));
        return (int) ((1.0 - light) * 11.0) < 4;
    }

    @Override
    public class_5819 method_8409() { return random; }

    @Override
    public class_1266 method_8404(class_2338 pos) { return new class_1266(); }

    @Override
    public class_5455 method_30349() {
        // Null without a server here, whereas a Minecraft world always has a registry manager.
        MinecraftServer server = method_8503();
        return server == null ? null : server.method_30611();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blockStates.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    @Override
    @Nullable
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    public void method_8544(class_2338 pos) {
        class_2586 removed = blockEntities.remove(pos);
        if (removed != null) removed.method_11012();
    }

    /** markDirty: the chunk at pos changed; block entities are saved with the world anyway. */
    public void method_8524(class_2338 pos) {
    }

    public boolean method_8477(class_2338 pos) {
        // Only height is checked; Minecraft also rejects x or z beyond 30 million.
        return pos.method_10264() >= BOTTOM_Y && pos.method_10264() < TOP_Y;
    }

    // As a chunk does: the old block sees the change, then a block-entity block gets its block entity.
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // Flags are ignored: no neighbour updates, onBlockAdded or listener calls, unlike
        // Minecraft.
        if (!method_8477(pos)) return false;
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_26215()) blockStates.remove(pos);
        else blockStates.put(pos, state);
        if (!isClient) old.method_26204().method_9536(old, this, pos, state, false);
        class_2586 existing = blockEntities.get(pos);
        if (existing != null && !state.method_27852(old.method_26204())) {
            method_8544(pos);
            existing = null;
        }
        if (existing != null) {
            existing.method_31664(state);
        } else if (state.method_26204() instanceof class_2343 provider) {
            class_2586 created = provider.method_10123(pos, state);
            if (created != null) {
                created.method_31662(this);
                blockEntities.put(pos, created);
            }
        }
        return true;
    }

    @Override
    public boolean method_22352(class_2338 pos, boolean drop) {
        return method_8651(pos, drop, null);
    }

    // The block's drops fall as item entities at the block when {@code drop} is set (server worlds only); the
    // breaking entity, if any, is the loot's this_entity.
    public boolean method_8651(class_2338 pos, boolean drop, @Nullable class_1297 breaker) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        if (drop && this instanceof class_3218 server) {
            class_8567.class_8568 loot = new class_8567.class_8568(server).method_51874(class_181.field_24424, class_243.method_24953(pos));
            if (breaker != null) loot.method_51874(class_181.field_1226, breaker);
            for (class_1799 stack : state.method_26204().method_9560(state, loot)) {
                method_8649(new class_1542(this, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack));
            }
        }
        // Always air here; Minecraft leaves the block's fluid behind, so a waterlogged block
        // becomes water.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        for (class_1297 other : entities) {
            if (other.method_5667().equals(entity.method_5667())) return false;
        }
        return entities.add(entity);
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(entities)) {
            T cast = filter.method_31796(entity);
            if (cast != null && entity.method_5829().method_994(box) && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return entities.stream().filter(e -> e instanceof class_1657).map(e -> (class_1657) e).toList();
    }

    // The top of the highest block in the column that blocks movement or holds a fluid (both motion-blocking
    // heightmaps; there are no leaves); the world's bottom if there is none.
    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        int top = BOTTOM_Y;
        for (Map.Entry<class_2338, class_2680> entry : blockStates.entrySet()) {
            class_2338 pos = entry.getKey();
            class_2680 state = entry.getValue();
            if (pos.method_10263() == x && pos.method_10260() == z
                    && (state.method_26204().field_23155.collidable || !state.method_26227().method_15769())) {
                top = Math.max(top, pos.method_10264() + 1);
            }
        }
        return top;
    }

    // No lighting engine: the sky is fully lit; block light is the brightest source less one a block, walls ignored.
    @Override
    public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) return 15;
        int light = 0;
        for (Map.Entry<class_2338, class_2680> entry : blockStates.entrySet()) {
            light = Math.max(light, entry.getValue().method_26213() - entry.getKey().method_19455(pos));
        }
        return light;
    }

    // The stand-in world has no chunks: everything is loaded.
    @Override
    public boolean method_22340(class_2338 pos) { return true; }

    @Override
    public boolean method_33597(int minX, int minZ, int maxX, int maxZ) { return true; }

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /**
     * Plays nothing here, unlike Minecraft.
     */
    public void method_43128(@Nullable class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch) {
    }

    public void method_17452(class_2394 particle, boolean alwaysSpawn, double x, double y, double z,
            double vx, double vy, double vz) {
    }

    // Explosions do nothing in the stand-in.
    @Nullable
    public class_1927 method_8437(@Nullable class_1297 entity, double x, double y, double z, float power, class_7867 source) {
        return null;
    }

    public enum class_7867 {
        field_40891
    }
}
