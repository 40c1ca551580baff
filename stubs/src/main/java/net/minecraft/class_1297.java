// Stand-in for Minecraft 1.20.1's Entity (intermediary class_1297): the members Tradery calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class class_1297 implements class_1275, class_5568, class_2165, class_7265 {
    final class_1299<?> type;
    private class_1937 world;
    UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw, pitch;
    private boolean removed, sneaking;
    @Nullable
    private class_2561 customName;
    private final Set<String> commandTags = new HashSet<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    @Override
    public UUID method_5667() { return uuid; }

    // writeNbt and readNbt: the entity's own data (the stand-in keeps no position or motion in files).
    public class_2487 method_5647(class_2487 nbt) {
        method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) { method_5749(nbt); }

    protected void method_5652(class_2487 nbt) {}

    protected void method_5749(class_2487 nbt) {}

    @Override
    public class_1937 method_37908() { return world; }

    @Override
    public class_243 method_19538() { return new class_243(x, y, z); }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    /**
     * Eye height is 0.85 of the type's height for every entity here; the game asks each entity, so
     * a standing player's eyes are 1.62 up, not the 1.53 this gives.
     */
    public double method_23320() { return y + type.height * 0.85; }

    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public int method_31478() { return (int) Math.floor(y); }

    @Override
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public class_238 method_5829() { return type.method_17683(x, y, z); }

    public float method_36454() { return yaw; }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }

    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }

    @Override
    public boolean method_31481() { return removed; }

    // tick: an entity does nothing of itself; mobs run their brain.
    public void method_5773() {
    }

    // Removes the entity from its world.
    public void method_31472() {
        removed = true;
        world.entities.remove(this);
    }

    public boolean method_5805() { return !removed; }

    public boolean method_5715() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    public boolean method_7325() { return false; }

    // Riding is not modelled, so an entity never has a vehicle.
    public boolean method_5765() { return false; }

    public Set<String> method_5752() { return commandTags; }

    public boolean method_5780(String tag) { return commandTags.size() < 1024 && commandTags.add(tag); }

    public void method_5665(@Nullable class_2561 name) { customName = name; }

    @Override
    @Nullable
    public class_2561 method_5797() { return customName; }

    @Override
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43471(type.method_5882());
    }

    // Sounds are not played; no category.
    @Nullable
    public class_3419 method_5634() { return null; }

    @Override
    public void method_43496(class_2561 message) {
    }
}
