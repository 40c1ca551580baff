package dev.miderel.tradery.client.screen;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** The drawing shared by the mod's screens: vanilla-style panels, slots and text that fits. */
final class Panels {
    private static final int FACE = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int DARK = 0xFF555555;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int GHOST = 0xFF9E9EB8;

    private Panels() {
    }

    /** A raised grey panel with a light top-left edge and a dark bottom-right edge. */
    static void panel(class_332 g, int x, int y, int width, int height) {
        // Each fill is drawn over the last: a SLOT_DARK outline, then DARK, then LIGHT one pixel
        // short on the right and bottom, then the face. This leaves a one-pixel light top-left
        // edge and a dark bottom-right edge inside the outline.
        g.method_25294(x, y, x + width, y + height, SLOT_DARK);
        g.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, DARK);
        g.method_25294(x + 1, y + 1, x + width - 2, y + height - 2, LIGHT);
        g.method_25294(x + 2, y + 2, x + width - 2, y + height - 2, FACE);
    }

    /** A sunken area, lit the other way round. */
    static void inset(class_332 g, int x, int y, int width, int height) {
        // The dark fill stops one pixel short of the right and bottom, so the light shows only
        // there. The slot colour then leaves a dark top-left edge.
        g.method_25294(x, y, x + width, y + height, LIGHT);
        g.method_25294(x, y, x + width - 1, y + height - 1, SLOT_DARK);
        g.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, SLOT);
    }

    /** An 18-pixel slot frame around the 16-pixel item at ({@code x}, {@code y}). */
    static void slot(class_332 g, int x, int y) {
        inset(g, x - 1, y - 1, 18, 18);
    }

    /** A slot that holds a sample rather than an item: tinted so it reads as a template. */
    static void ghostSlot(class_332 g, int x, int y) {
        slot(g, x, y);
        g.method_25294(x, y, x + 16, y + 16, GHOST);
    }

    /** The player inventory: three rows of nine, then the hotbar four pixels lower. */
    static void inventory(class_332 g, int x, int y) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // Row 3 is the hotbar. For example, it sits at y + 58 instead of y + 54.
                slot(g, x + col * 18, y + row * 18 + (row == 3 ? 4 : 0));
            }
        }
    }

    /** The text as is when it fits, otherwise cut and ended with an ellipsis. */
    static class_2561 fit(class_327 font, class_2561 text, int maxWidth) {
        if (font.method_27525(text) <= maxWidth) {
            return text;
        }
        String cut = text.getString();
        // Measured with the ellipsis included, so the result fits. If even "…" alone is too wide,
        // the loop ends at empty and "…" is returned anyway. The result is a new literal, so the
        // text's own style is lost.
        while (!cut.isEmpty() && font.method_27525(class_2561.method_43470(cut + "…")) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return class_2561.method_43470(cut + "…");
    }

    static void tooltip(class_332 g, class_327 font, List<? extends class_2561> lines, int x, int y) {
        // List.copyOf gives the exact list type the call takes; a null line throws here.
        g.method_51434(font, List.copyOf(lines), x, y);
    }
}
