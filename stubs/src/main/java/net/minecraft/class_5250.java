// Stand-in for Minecraft 1.20.1's MutableText (intermediary class_5250): a Text that can be appended to and styled.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings;
    class_2583 style;

    class_5250(class_7417 content, List<class_2561> siblings, class_2583 style) {
        this.content = content;
        this.siblings = new ArrayList<>(siblings);
        this.style = style;
    }

    public static class_5250 method_43477(class_7417 content) {
        return new class_5250(content, List.of(), class_2583.field_24360);
    }

    @Override
    public class_7417 method_10851() {
        return content;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String string) {
        return method_10852(class_2561.method_43470(string));
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_27706(formatting);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_5250 t && content.equals(t.content) && style.equals(t.style)
                && siblings.equals(t.siblings);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * content.hashCode() + style.hashCode()) + siblings.hashCode();
    }

    @Override
    public String toString() {
        return "MutableText{content=" + content + ", style=" + style + ", siblings=" + siblings + "}";
    }
}
