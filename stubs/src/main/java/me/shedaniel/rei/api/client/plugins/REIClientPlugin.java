// Stand-in for REI's REIClientPlugin: the screen registration hook a drag-and-drop plugin overrides.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

public interface REIClientPlugin {
    default void registerScreens(ScreenRegistry registry) {
    }
}
