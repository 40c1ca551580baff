// Stand-in for Minecraft 1.20.1's EntityType (intermediary class_1299): the types Tradery uses, their size and factory.
package net.minecraft;

import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    public static final class_1299<class_1646> field_6077 = new class_1299<>(class_1646::new, "villager", 0.6F, 1.95F);
    public static final class_1299<class_3989> field_17713 = new class_1299<>(class_3989::new, "wandering_trader", 0.6F, 1.95F);
    public static final class_1299<class_3986> field_17714 = new class_1299<>(class_3986::new, "trader_llama", 0.9F, 1.87F);
    public static final class_1299<class_1439> field_6147 = new class_1299<>(class_1439::new, "iron_golem", 1.4F, 2.7F);
    public static final class_1299<class_1542> field_6052 = new class_1299<>(class_1542::new, "item", 0.25F, 0.25F);
    public static final class_1299<class_1671> field_6133 = new class_1299<>(class_1671::new, "firework_rocket", 0.25F, 0.25F);
    // Players are made by the server, never from their type.
    public static final class_1299<class_1657> field_6097 = new class_1299<>((type, world) -> null, "player", 0.6F, 1.8F);

    private final BiFunction<class_1299<T>, class_1937, T> factory;
    private final String id;
    final float width, height;

    private class_1299(BiFunction<class_1299<T>, class_1937, T> factory, String id, float width, float height) {
        this.factory = factory;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * No feature-flag check here; the game's create returns null for a type not enabled in the
     * world.
     */
    @Nullable
    public T method_5883(class_1937 world) {
        return factory.apply(this, world);
    }

    @Nullable
    public T method_47821(class_3218 world, class_2338 pos, class_3730 reason) {
        T entity = method_5883(world);
        if (entity == null) return null;
        entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5,
                world.method_8409().method_43057() * 360.0F, 0.0F);
        if (entity instanceof class_1308 mob) {
            mob.method_5943(world, world.method_8404(pos), reason, null, null);
        }
        world.method_8649(entity);
        return entity;
    }

    public class_238 method_17683(double x, double y, double z) {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public String method_5882() {
        return "entity.minecraft." + id;
    }

    // As a type filter: the entities of exactly this type.
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public T method_31796(class_1297 entity) {
        return entity.type == this ? (T) entity : null;
    }

    @Override
    public Class<? extends class_1297> method_31794() {
        return class_1297.class;
    }

    // EntityType.Builder: a type from its factory (the spawn group is not modelled), sized as the game's default.
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;

        private class_1300(class_4049<T> factory) {
            this.factory = factory;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory);
        }

        public class_1299<T> method_5905(String id) {
            return new class_1299<>(factory::method_18384, id, 0.6F, 1.8F);
        }
    }

    // EntityType.EntityFactory.
    public interface class_4049<T extends class_1297> {
        T method_18384(class_1299<T> type, class_1937 world);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
