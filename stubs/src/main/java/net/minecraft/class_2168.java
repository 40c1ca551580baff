// Stand-in for Minecraft 1.20.1's ServerCommandSource (intermediary class_2168): who runs a command, where, with what rights.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_2168 {
    private final class_2165 output;
    private final MinecraftServer server;
    @Nullable
    private final class_1297 entity;

    public class_2168(class_2165 output, class_243 position, class_3218 world, int level, MinecraftServer server,
            @Nullable class_1297 entity) {
        this.output = output;
        this.server = server;
        this.entity = entity;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also sends the feedback on to operators when
        // it is true.
        output.method_43496(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output.method_43496(message);
    }

    @Nullable
    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }

    public MinecraftServer method_9211() { return server; }
}
