// Stand-in for Minecraft 1.20.1's ServerWorld (intermediary class_3218): a world of the server, with its saved data and points of interest.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final class_26 persistentStateManager;
    private final class_4153 pointOfInterestStorage = new class_4153();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_5138 structureAccessor = new class_5138();
    private final class_3767 raidManager = new class_3767();
    final File directory;

    // The world keeps its saved data in {@code directory}/data and its blocks in {@code directory}/blocks.dat.
    public class_3218(MinecraftServer server, class_5321<class_1937> key, File directory) {
        super(key, false);
        this.server = server;
        this.directory = directory;
        this.persistentStateManager = new class_26(new File(directory, "data"));
    }

    @Override
    public MinecraftServer method_8503() { return server; }

    @Override
    public class_3218 method_8410() { return this; }

    // No world generation, so no seed.
    @Override
    public long method_8412() { return 0L; }

    public class_26 method_17983() { return persistentStateManager; }

    public class_4153 method_19494() { return pointOfInterestStorage; }

    public class_3215 method_14178() { return chunkManager; }

    public class_5138 method_27056() { return structureAccessor; }

    // Blocks that make a point of interest (bells) register it, as the game's chunk update does; the local client's
    // world gets the block and its block entity's update.
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (!super.method_8652(pos, state, flags)) return false;
        pointOfInterestStorage.method_19112(pos);
        class_7477.typeFor(state).ifPresent(type -> pointOfInterestStorage.method_19115(pos, type));
        class_638 client = clientWorld();
        if (client != null) {
            client.method_8652(pos, state, flags);
            method_8413(pos, state, state, flags);
        }
        return true;
    }

    // updateListeners: the block entity's update packet reaches the local client's world, which reads its data.
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        class_638 client = clientWorld();
        class_2586 blockEntity = method_8321(pos);
        class_2586 copy = client == null ? null : client.method_8321(pos);
        if (copy != null && blockEntity != null && blockEntity.method_38235() instanceof class_2622 packet) {
            copy.method_11014(packet.nbt);
        }
    }

    // The world as a joining client gets it: the clocks, every block and each block entity's initial chunk data.
    public void sendTo(class_638 client) {
        client.time = time;
        client.timeOfDay = timeOfDay;
        blockStates.forEach((pos, state) -> client.method_8652(pos, state, 3));
        blockEntities.forEach((pos, blockEntity) -> {
            class_2586 copy = client.method_8321(pos);
            if (copy != null) copy.method_11014(blockEntity.method_16887());
        });
    }

    // The local client's copy of this world, if its player is here.
    @Nullable
    private class_638 clientWorld() {
        for (class_1297 entity : entities) {
            class_310 client = entity instanceof class_3222 player ? ClientPlayNetworking.clientOf(player) : null;
            if (client != null) return client.field_1687;
        }
        return null;
    }

    @Nullable
    public class_1297 method_14190(UUID uuid) {
        for (class_1297 entity : entities) {
            if (entity.method_5667().equals(uuid)) return entity;
        }
        return null;
    }

    public <T extends class_1297> List<T> method_18198(class_5575<class_1297, T> filter, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(entities)) {
            T cast = filter.method_31796(entity);
            if (cast != null && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public List<class_3222> method_18456() {
        return entities.stream().filter(e -> e instanceof class_3222).map(e -> (class_3222) e).toList();
    }

    /**
     * Sends no particles and always returns 0; the game's spawnParticles returns how many players
     * it sent them to.
     */
    public int method_14199(class_2394 particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public class_3767 method_19495() { return raidManager; }

    // The raid within 96 blocks of pos, as the game's getRaidAt asks its raid manager.
    @Nullable
    public class_3765 method_19502(class_2338 pos) { return raidManager.method_19209(pos, 9216); }

    public boolean method_37118(class_2338 pos) { return true; }

    // setTimeOfDay
    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; }

    // One game tick: the clocks advance, the entities tick, then block entities with a ticker tick.
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        // Only the clocks, entities and block entity tickers advance here; the game's tick also
        // runs weather, chunks and scheduled ticks.
        time++;
        timeOfDay++;
        for (class_1297 entity : List.copyOf(entities)) {
            entity.method_5773();
        }
        for (class_2586 blockEntity : List.copyOf(blockEntities.values())) {
            tick(blockEntity);
        }
    }

    private <T extends class_2586> void tick(T blockEntity) {
        class_2680 state = blockEntity.method_11010();
        if (!blockEntity.method_11015() && state.method_26204() instanceof class_2343 provider) {
            @SuppressWarnings("unchecked")
            class_5558<T> ticker = provider.method_31645(this, state, (class_2591<T>) blockEntity.method_11017());
            if (ticker != null) ticker.method_31703(this, blockEntity.method_11016(), state, blockEntity);
        }
    }
}
