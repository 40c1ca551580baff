/*
 * Exposes the shared Tradery REI plugin to REI's Forge client-plugin discovery.
 */
package dev.miderel.tradery.forge.compat;

import dev.miderel.tradery.compat.rei.TraderyReiPlugin;

import me.shedaniel.rei.forge.REIPluginClient;

/**
 * The annotation is what REI scans for; the empty body inherits everything.
 */
@REIPluginClient
public final class TraderyReiPluginForge extends TraderyReiPlugin {
}
