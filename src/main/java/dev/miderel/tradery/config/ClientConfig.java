/*
 * Holds the client settings as two nested records, each with a DEFAULT and a CODEC built from
 * ConfigCodecs.field. A missing key takes its default, and an out-of-range value is reported as an
 * error while still giving the default. ClientConfig.CODEC nests the two section codecs under
 * "vending" and "villageTitle".
 */
package dev.miderel.tradery.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

/**
 * The player's own settings, read from {@code config/tradery-client.json}.
 */
public record ClientConfig(VendingSection vending, VillageTitle villageTitle) {

    /** Where the look-at hints of shops are drawn. */
    public record VendingSection(int hintY) {
        static final VendingSection DEFAULT = new VendingSection(10);

        /**
         * hintY must be 0 to 4000; for example, 5000 gives an error and 10 is used.
         */
        static final Codec<VendingSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.intRange(0, 4000), "hintY", DEFAULT.hintY).forGetter(VendingSection::hintY)
        ).apply(i, VendingSection::new));
    }

    /** The village's name shown on entering it. */
    public record VillageTitle(boolean enabled, double scale, float offsetY) {
        static final VillageTitle DEFAULT = new VillageTitle(true, 2.0, -40.0F);

        static final Codec<VillageTitle> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(VillageTitle::enabled),
            ConfigCodecs.field(Codec.doubleRange(0.5, 8), "scale", DEFAULT.scale).forGetter(VillageTitle::scale),
            ConfigCodecs.field(Codec.doubleRange(-1000, 1000).xmap(Double::floatValue, Float::doubleValue), "offsetY",
                DEFAULT.offsetY).forGetter(VillageTitle::offsetY)
        ).apply(i, VillageTitle::new));
    }

    /**
     * Declared before CODEC, which reads DEFAULT.vending and DEFAULT.villageTitle while the class
     * initializes; in the other order those defaults would be read from a null field.
     */
    public static final ClientConfig DEFAULT = new ClientConfig(VendingSection.DEFAULT, VillageTitle.DEFAULT);

    static final Codec<ClientConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
        ConfigCodecs.field(VendingSection.CODEC, "vending", DEFAULT.vending).forGetter(ClientConfig::vending),
        ConfigCodecs.field(VillageTitle.CODEC, "villageTitle", DEFAULT.villageTitle).forGetter(ClientConfig::villageTitle)
    ).apply(i, ClientConfig::new));

    /**
     * Keys are dotted paths such as "vending.hintY", or a whole section name; Map.of throws at
     * class initialization if a key is repeated.
     */
    static final Map<String, String> COMMENTS = Map.of(
        "vending.hintY", "Height on screen of the hint shown when looking at a shop",
        "villageTitle", "The village's name shown on entering it: size and height"
    );
}
