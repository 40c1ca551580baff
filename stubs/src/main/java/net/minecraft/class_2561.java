// Stand-in for Minecraft 1.20.1's Text (intermediary class_2561): content, style and siblings, with its JSON form.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public interface class_2561 extends class_5348 {
    class_2583 method_10866();

    class_7417 method_10851();

    List<class_2561> method_10855();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        class_7417 content = method_10851();
        if (content instanceof class_2585 literal) out.append(literal.comp_737());
        else if (content instanceof class_2588 translatable) out.append(translatable.resolve());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    default class_5250 method_27661() {
        return new class_5250(method_10851(), method_10855(), method_10866());
    }

    static class_5250 method_43470(String string) {
        return class_5250.method_43477(new class_2585(string));
    }

    static class_5250 method_43471(String key) {
        return class_5250.method_43477(new class_2588(key, null, new Object[0]));
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.method_43477(new class_2588(key, null, args));
    }

    static class_5250 method_48321(String key, @Nullable String fallback) {
        return class_5250.method_43477(new class_2588(key, fallback, new Object[0]));
    }

    static class_5250 method_48322(String key, @Nullable String fallback, Object... args) {
        return class_5250.method_43477(new class_2588(key, fallback, args));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    class class_2562 {
        private class_2562() {
        }

        public static String method_10867(class_2561 text) {
            return toJsonTree(text).toString();
        }

        @Nullable
        public static class_5250 method_10877(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJsonTree(element);
        }

        private static JsonElement toJsonTree(class_2561 text) {
            JsonObject json = new JsonObject();
            class_2583 style = text.method_10866();
            if (style.color != null) json.addProperty("color", style.color.method_537());
            if (style.bold != null) json.addProperty("bold", style.bold);
            if (style.strikethrough != null) json.addProperty("strikethrough", style.strikethrough);
            if (!text.method_10855().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : text.method_10855()) extra.add(toJsonTree(sibling));
                json.add("extra", extra);
            }
            class_7417 content = text.method_10851();
            if (content instanceof class_2588 translatable) {
                json.addProperty("translate", translatable.method_11022());
                if (translatable.method_48323() != null) json.addProperty("fallback", translatable.method_48323());
                if (translatable.method_11023().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.method_11023()) {
                        with.add(arg instanceof class_2561 t ? toJsonTree(t) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                // Any content that is not translatable is written as literal text, empty when not
                // literal, whereas Minecraft writes score, selector, keybind and nbt contents
                // under their own keys.
                json.addProperty("text", content instanceof class_2585 literal ? literal.comp_737() : "");
            }
            return json;
        }

        private static class_5250 fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) return method_43470(element.getAsString());
            if (element.isJsonArray()) {
                class_5250 text = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    class_5250 next = fromJsonTree(part);
                    if (text == null) text = next;
                    else text.method_10852(next);
                }
                if (text == null) throw new JsonParseException("Unexpected empty array of components");
                return text;
            }
            if (!element.isJsonObject()) throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            JsonObject json = element.getAsJsonObject();
            class_5250 text;
            // Only text and translate objects are read, so score, selector, keybind and nbt
            // objects throw here though Minecraft reads them.
            if (json.has("text")) {
                text = method_43470(json.get("text").getAsString());
            } else if (json.has("translate")) {
                String key = json.get("translate").getAsString();
                String fallback = json.has("fallback") ? json.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        class_5250 arg = fromJsonTree(with.get(i));
                        boolean plain = arg.method_10851() instanceof class_2585 && arg.method_10866().equals(class_2583.field_24360)
                                && arg.method_10855().isEmpty();
                        args[i] = plain ? ((class_2585) arg.method_10851()).comp_737() : arg;
                    }
                }
                text = method_48322(key, fallback, args);
            } else {
                throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            }
            if (json.has("extra")) {
                JsonArray extra = json.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("Unexpected empty array of components");
                for (JsonElement part : extra) text.method_10852(fromJsonTree(part));
            }
            // Only these three style keys are read, and the colour only as a class_124 value,
            // whereas Minecraft reads every style field and also accepts hex colours.
            class_124 color = json.has("color") ? class_124.method_533(json.get("color").getAsString()) : null;
            Boolean bold = json.has("bold") ? json.get("bold").getAsBoolean() : null;
            Boolean strike = json.has("strikethrough") ? json.get("strikethrough").getAsBoolean() : null;
            text.style = new class_2583(color != null && color.method_543() ? color : null, bold, strike);
            return text;
        }
    }
}
