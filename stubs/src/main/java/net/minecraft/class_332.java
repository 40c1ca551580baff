// Stand-in for Minecraft 1.20.1's DrawContext (intermediary class_332): draw calls do nothing; text calls return where the text ends.
package net.minecraft;

import java.util.List;

public class class_332 {
    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() {
        return matrices;
    }

    /**
     * This stub always returns the fixed 427, while the game's DrawContext returns the window's
     * current scaled width.
     */
    public int method_51421() {
        return class_310.SCALED_WIDTH;
    }

    public void method_51422(float red, float green, float blue, float alpha) {
    }

    public void method_25291(class_2960 texture, int x, int y, int z, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return x + renderer.method_27525(text) + (shadow ? 1 : 0);
    }

    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return x + renderer.method_30880(text) + (shadow ? 1 : 0);
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51445(class_1799 stack, int x, int y) {
    }

    public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
    }

    public void method_51432(class_327 renderer, class_1799 stack, int x, int y, String countLabel) {
    }

    public void method_51446(class_327 renderer, class_1799 stack, int x, int y) {
    }

    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
    }
}
