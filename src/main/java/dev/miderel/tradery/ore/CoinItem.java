package dev.miderel.tradery.ore;

import net.minecraft.class_1792;

/** A coin: worth its tier's value as currency. */
public class CoinItem extends class_1792 {

    /**
     * Set once. TraderyItems registers exactly one coin item per tier.
     */
    private final CoinTier tier;

    public CoinItem(CoinTier tier, class_1792.class_1793 settings) {
        super(settings);
        this.tier = tier;
    }

    public CoinTier tier() {
        return tier;
    }
}
