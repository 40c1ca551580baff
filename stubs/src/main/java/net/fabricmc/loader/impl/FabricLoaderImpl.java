// Stand-in for Fabric Loader's FabricLoaderImpl: reads every fabric.mod.json on the class path.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    // The game directory is the working directory unless the system property names another one.
    public static final String GAME_DIR_PROPERTY = "fabric.gameDir";
    private static final List<String> BUILTIN = List.of("java", "minecraft", "fabricloader", "fabric-api");

    private Map<String, JsonObject> mods;
    private final Map<String, List<Object>> entrypoints = new HashMap<>();

    private FabricLoaderImpl() {
    }

    private synchronized Map<String, JsonObject> mods() {
        if (mods == null) {
            Map<String, JsonObject> found = new LinkedHashMap<>();
            BUILTIN.forEach(id -> found.put(id, new JsonObject()));
            try {
                Enumeration<URL> urls = loader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        // Only the id key is recorded, so ids listed under provides are not loaded
                        // here, unlike Fabric Loader.
                        found.putIfAbsent(json.get("id").getAsString(), json);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = found;
        }
        return mods;
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoaderImpl.class.getClassLoader();
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, "")).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<Object> instances = entrypoints.get(key);
        if (instances == null) {
            instances = new ArrayList<>();
            for (JsonObject mod : mods().values()) {
                JsonObject points = mod.getAsJsonObject("entrypoints");
                if (points == null || !points.has(key)) {
                    continue;
                }
                for (JsonElement entry : points.getAsJsonArray(key)) {
                    // Only value is read and the class is built by its no-argument constructor;
                    // Fabric Loader also honours an adapter field and Class::member references.
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    try {
                        instances.add(Class.forName(name, true, loader()).getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Could not create entrypoint " + name + " (" + key + ")", e);
                    }
                }
            }
            entrypoints.put(key, instances);
        }
        List<T> result = new ArrayList<>();
        instances.forEach(instance -> result.add(type.cast(instance)));
        return Collections.unmodifiableList(result);
    }
}
