// Stand-in for Minecraft 1.20.1's TranslatableTextContent (intermediary class_2588): a translation key, fallback and arguments.
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;

public class class_2588 implements class_7417 {
    private static final Pattern ARG_FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    @Nullable
    public String method_48323() {
        return fallback;
    }

    public Object[] method_11023() {
        return args;
    }

    // No language is loaded here: the template is the fallback, else the key, with %s / %n$s filled as the game does.
    String resolve() {
        // Unlike the game, which splits the translated template into parts once per language and
        // caches them, this stub parses the template again on every call and returns one plain
        // string.
        String template = fallback != null ? fallback : key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG_FORMAT.matcher(template);
        int next = 0, end = 0;
        while (m.find(end)) {
            out.append(template, end, m.start());
            end = m.end();
            String type = m.group(2);
            if ("%".equals(type) && "%%".equals(m.group())) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) return template;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            out.append(arg instanceof class_2561 text ? text.getString() : String.valueOf(arg));
        }
        return out.append(template.substring(end)).toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2588 t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
