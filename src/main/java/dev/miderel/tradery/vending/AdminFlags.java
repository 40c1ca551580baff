package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Operator settings of a vending machine, as market stalls use them: stock that never runs out, payments that
 * are destroyed instead of kept, and sales without the server fee.
 */
public record AdminFlags(boolean infiniteStock, boolean burnPayment, boolean noFee) {
    /**
     * The flags of an ordinary player machine: all three off.
     */
    public static final AdminFlags NONE = new AdminFlags(false, false, false);

    /**
     * Every key is optional and defaults to false, so a tag that lacks a key leaves that flag off.
     */
    public static final Codec<AdminFlags> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("infinite_stock", false).forGetter(AdminFlags::infiniteStock),
            Codec.BOOL.optionalFieldOf("burn_payment", false).forGetter(AdminFlags::burnPayment),
            Codec.BOOL.optionalFieldOf("no_fee", false).forGetter(AdminFlags::noFee)
    ).apply(i, AdminFlags::new));
}
