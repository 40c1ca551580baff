package dev.miderel.tradery.client;

import dev.miderel.tradery.config.ClientConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.village.Villages;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * On-entry village title: the village name and its level (or the festival
 * line) as large 2D text with a fade in, a hold, and a fade out.
 *
 * <p>A fresh payload restarts the timer.
 *
 * <p>The text is drawn as plain GUI graphics (not as a widget), so it does not
 * capture input; while a screen is open or the GUI is hidden it stays hidden.
 * Scale and vertical offset come from {@link ClientConfig.VillageTitle}.
 */
public final class VillageTitle {

    /** Name row color (gold). */
    private static final int NAME = 0xFFD75E;
    /** Level row color. */
    private static final int LEVEL = 0xFFFFFF;
    /** Level row color during a festival. */
    private static final int FESTIVAL = 0xFF7AE0;

    private static final long FADE_IN_MS = 400;
    private static final long HOLD_MS = 3200;
    private static final long FADE_OUT_MS = 1200;
    /** Vertical distance between the two text rows (unscaled pixels). */
    private static final int ROW = 12;

    private static class_2561 name = class_2561.method_43473();
    private static class_2561 level = class_2561.method_43473();
    private static int nameWidth;
    private static int levelWidth;
    /** Show start; -1 = inactive. */
    private static long shownAt = -1;
    private static boolean festival;

    private VillageTitle() {}

    /** Restarts the show with the fresh village's text. */
    public static void onTitle(TraderyPayloads.VillageTitlePayload payload) {
        // An unknown village hides any title already showing instead of leaving the old name on
        // screen.
        if (!payload.known()) {
            shownAt = -1;
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        name = payload.name();
        level = payload.festival()
                ? class_2561.method_43471("tradery.festival.title")
                : Villages.levelName(payload.level());
        // Widths are measured once per payload, so render() does no text measuring each frame.
        nameWidth = font.method_27525(name);
        levelWidth = font.method_27525(level);
        festival = payload.festival();
        // Wall-clock milliseconds, so the fade timing follows real time rather than game ticks.
        shownAt = System.currentTimeMillis();
    }

    public static void render(class_332 graphics) {
        if (shownAt < 0) {
            return;
        }
        ClientConfig.VillageTitle config = TraderyConfig.client().villageTitle();
        class_310 mc = class_310.method_1551();
        long age = System.currentTimeMillis() - shownAt;
        // A negative age means the system clock moved backwards; the show ends rather than hanging
        // at full opacity.
        if (age > FADE_IN_MS + HOLD_MS + FADE_OUT_MS || age < 0) {
            shownAt = -1;
            return;
        }
        // These checks come after the expiry check, so time keeps running while the title is
        // hidden and it does not resume afterwards.
        if (!config.enabled() || mc.field_1724 == null || mc.field_1755 != null
                || mc.field_1690.field_1842) {
            return;
        }

        float opacity;
        if (age < FADE_IN_MS) {
            // For example, 200 ms in gives opacity 0.5 and alpha 127.
            opacity = age / (float) FADE_IN_MS;
        } else if (age < FADE_IN_MS + HOLD_MS) {
            opacity = 1.0f;
        } else {
            opacity = 1.0f - (float) (age - FADE_IN_MS - HOLD_MS) / FADE_OUT_MS;
        }
        int alpha = class_3532.method_15340((int) (255 * opacity), 0, 255);
        // Nearly transparent text is skipped entirely.
        if (alpha < 8) {
            return;
        }

        class_327 font = mc.field_1772;
        float scale = (float) config.scale();
        int rowWidth = Math.max(nameWidth, levelWidth);
        // Centered horizontally; drawn with a drop shadow.
        int x = Math.round((graphics.method_51421() - rowWidth * scale) / 2.0f);

        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        // Translate before scaling so the offset stays in screen pixels and only the text is
        // enlarged.
        pose.method_46416(x, config.offsetY(), 0.0f);
        pose.method_22905(scale, scale, 1.0f);
        graphics.method_51439(font, name, (rowWidth - nameWidth) / 2, 0,
                (alpha << 24) | NAME, true);
        graphics.method_51439(font, level, (rowWidth - levelWidth) / 2, ROW,
                (alpha << 24) | (festival ? FESTIVAL : LEVEL), true);
        pose.method_22909();
    }

    /** Stops the show immediately. */
    public static void reset() {
        shownAt = -1;
    }
}
