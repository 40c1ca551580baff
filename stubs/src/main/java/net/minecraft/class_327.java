// Stand-in for Minecraft 1.20.1's TextRenderer (intermediary class_327): plain-text metrics, 6 pixels a character.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private final class_5225 handler = new class_5225();

    public int method_27525(class_5348 text) {
        return handler.width(text.getString());
    }

    // getWidth(OrderedText)
    public int method_30880(class_5481 text) {
        // Any OrderedText not made by method_1728 measures 0 here, unlike the game's renderer.
        return text instanceof Line line ? handler.width(line.text()) : 0;
    }

    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String line : handler.wrap(text.getString(), width)) {
            lines.add(new Line(line));
        }
        return lines;
    }

    public class_5225 method_27527() {
        return handler;
    }

    // A wrapped line as laid out for drawing.
    private record Line(String text) implements class_5481 {
    }
}
