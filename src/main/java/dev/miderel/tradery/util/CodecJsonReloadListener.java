/*
 * Lists the resources the converter finds in the manager, parses each as JSON and decodes it with
 * the codec into a fresh map keyed by the converted id. Read and decode errors are handled one
 * file at a time, so a bad file never aborts the loop or drops files already decoded.
 */
package dev.miderel.tradery.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.Tradery;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;
import net.minecraft.class_7654;

/**
 * Loads every JSON data file the converter finds and decodes it with a codec, keyed by its resource id.
 * Files that fail to read or parse are logged and skipped.
 */
public abstract class CodecJsonReloadListener<T> extends class_4080<Map<class_2960, T>> {
    private final Codec<T> codec;
    private final class_7654 converter;

    protected CodecJsonReloadListener(final Codec<T> codec, final class_7654 converter) {
        this.codec = codec;
        this.converter = converter;
    }

    @Override
    protected Map<class_2960, T> method_18789(final class_3300 manager, final class_3695 profiler) {
        final Map<class_2960, T> files = new HashMap<>();
        // The converter's own key is kept only for log messages, while the converted id from the
        // next line keys the result.
        for (final Map.Entry<class_2960, class_3298> entry : converter.method_45113(manager).entrySet()) {
            final class_2960 id = converter.method_45115(entry.getKey());
            // try-with-resources closes the reader even when parsing throws, and the catch also
            // covers Gson's runtime parse exceptions.
            try (final Reader reader = entry.getValue().method_43039()) {
                final JsonElement json = JsonParser.parseReader(reader);
                // resultOrPartial logs the error but still yields a partial value when the codec
                // produced one, so such a file is stored anyway; with no value, nothing is put.
                codec.parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> Tradery.LOGGER.error("Couldn't parse data file {} from {}: {}", id, entry.getKey(), error))
                        .ifPresent(value -> files.put(id, value));
            } catch (Exception e) {
                Tradery.LOGGER.error("Couldn't read data file {} from {}", id, entry.getKey(), e);
            }
        }
        // If two entries convert to the same id, the one decoded later replaces the earlier.
        return files;
    }
}
