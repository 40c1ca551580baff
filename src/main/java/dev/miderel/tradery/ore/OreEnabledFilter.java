/*
 * Placement filter whose test ignores the context, random source and position and passes only
 * while the server config's ore enabled flag is on. The flag is read on every test call.
 */
package dev.miderel.tradery.ore;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.registry.TraderyItems;

import net.minecraft.class_2338;
import net.minecraft.class_5444;
import net.minecraft.class_5819;
import net.minecraft.class_6661;
import net.minecraft.class_6798;

/**
 * Placement filter that only lets placement happen while the server config's {@code ore.enabled}
 * flag is on.
 */
public final class OreEnabledFilter extends class_6661 {
    public static final OreEnabledFilter INSTANCE = new OreEnabledFilter();
    /**
     * Codec.unit stores no data and always decodes to the shared INSTANCE, so the filter has no
     * parameters to serialize.
     */
    public static final Codec<OreEnabledFilter> CODEC =
        Codec.unit(() -> INSTANCE);

    private OreEnabledFilter() {}

    @Override
    protected boolean method_38918(class_5444 context, class_5819 random, class_2338 pos) {
        return TraderyConfig.server().ore().enabled();
    }

    @Override
    public class_6798<?> method_39615() {
        return TraderyItems.ORE_ENABLED_FILTER.get();
    }
}
