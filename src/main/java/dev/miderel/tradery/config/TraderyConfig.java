package dev.miderel.tradery.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The server and client settings, each read from its file in the config folder. A missing file is written with
 * the defaults and a comment above each key; a value the codec refuses is logged and its default used.
 */
public final class TraderyConfig {

    private static final Gson GSON = new Gson();

    private static ServerConfig server;
    private static ClientConfig client;

    private TraderyConfig() {
    }

    public static ServerConfig server() {
        // Loads on first use. After that the cached config is returned until loadServer or
        // setServerForTests replaces it.
        return server != null ? server : loadServer();
    }

    public static ClientConfig client() {
        // Unlike the server config, nothing here reloads the client file once it is cached.
        if (client == null) {
            client = load("tradery-client.json", ClientConfig.CODEC, ClientConfig.DEFAULT, ClientConfig.COMMENTS);
        }
        return client;
    }

    /** Reads the server config file again and makes it the one in force. */
    public static ServerConfig loadServer() {
        // Copied first because ServerConfig.COMMENTS comes from Map.ofEntries and is unmodifiable,
        // so putAll on it would throw.
        Map<String, String> comments = new HashMap<>(ServerConfig.COMMENTS);
        comments.putAll(VillagesConfig.COMMENTS);
        server = load("tradery-server.json", ServerConfig.CODEC, ServerConfig.DEFAULT, comments);
        return server;
    }

    /** Puts a config in force without reading or writing a file. */
    public static void setServerForTests(ServerConfig config) {
        server = config;
    }

    private static <T> T load(String name, Codec<T> codec, T defaults, Map<String, String> comments) {
        Path file = Platform.get().configDir().resolve(name);
        try {
            if (Files.notExists(file)) {
                // If encoding the defaults fails, getOrThrow throws and the catch below returns
                // the defaults without writing a file.
                JsonElement json = codec.encodeStart(JsonOps.INSTANCE, defaults).getOrThrow(false, error -> {});
                StringBuilder text = new StringBuilder();
                write(text, json, "", comments, "");
                Files.createDirectories(file.getParent());
                Files.writeString(file, text.append('\n'));
                return defaults;
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson's parseReader is lenient, which is what lets the // lines written by write
                // be read back.
                JsonElement json = JsonParser.parseReader(reader);
                // Each refused value falls back to its default; the rest of the file still applies.
                return codec.parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> Tradery.LOGGER.error("Config {}: {}", file, error))
                        .orElse(defaults);
            }
        } catch (IOException | RuntimeException e) {
            // On any read or parse failure the file is left as it is and the defaults apply.
            Tradery.LOGGER.error("Couldn't read config {}, using the defaults", file, e);
            return defaults;
        }
    }

    /** Writes JSON with a {@code //} comment line above each key that has one. */
    private static void write(StringBuilder out, JsonElement json, String path, Map<String, String> comments,
            String indent) {
        // Only objects are expanded. Arrays and plain values are printed inline, so keys inside an
        // array never get a comment.
        if (!(json instanceof JsonObject object)) {
            out.append(GSON.toJson(json));
            return;
        }
        out.append("{");
        String inner = indent + "  ";
        String separator = "\n";
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // For example, the key wages inside villagers gives the path villagers.wages.
            String key = path.isEmpty() ? entry.getKey() : path + "." + entry.getKey();
            out.append(separator);
            String comment = comments.get(key);
            if (comment != null) {
                out.append(inner).append("// ").append(comment).append('\n');
            }
            out.append(inner).append(GSON.toJson(entry.getKey())).append(": ");
            write(out, entry.getValue(), key, comments, inner);
            // Commas go only between entries. An empty object prints as an opening brace, a
            // newline and a closing brace.
            separator = ",\n";
        }
        out.append('\n').append(indent).append('}');
    }
}
