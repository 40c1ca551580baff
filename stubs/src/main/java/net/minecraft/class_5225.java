// Stand-in for Minecraft 1.20.1's TextHandler (intermediary class_5225): measures and word-wraps plain text at a fixed width per character.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5225 {
    static final int CHAR_WIDTH = 6;

    int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /**
     * The style argument is ignored here, and every line comes back as plain literal text.
     */
    public List<class_5348> method_27495(class_5348 text, int maxWidth, class_2583 style) {
        List<class_5348> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            lines.add(class_2561.method_43470(line));
        }
        return lines;
    }

    // Breaks at newlines and at the last space that fits; a word wider than the line is cut.
    List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > perLine) {
                int cut = rest.offsetByCodePoints(0, perLine);
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
