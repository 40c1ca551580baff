package dev.miderel.tradery.market;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.registry.TraderyWorldgen;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_3486;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3828;
import net.minecraft.class_4538;
import net.minecraft.class_5425;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Stocks the vending blocks marked in the market stall templates as they are placed, and
 * drops stall pieces that would stand under water.
 */
public final class MarketStockProcessor extends class_3491 {

    public static final MarketStockProcessor INSTANCE = new MarketStockProcessor();
    public static final Codec<MarketStockProcessor> CODEC = Codec.unit(INSTANCE);

    /** Block entity NBT key the stall templates mark their vendors with. */
    public static final String MARKER = "tradery_market";

    /** Sells goods rolled from the market table the marker names. */
    public static final String ROLE_OFFER = "offer";

    /** Sells emeralds at the configured emerald sell price. */
    public static final String ROLE_EMERALD_SELL = "emerald_sell";

    /** Buys emeralds back at the configured emerald buy price. */
    public static final String ROLE_EMERALD_BUY = "emerald_buy";

    private MarketStockProcessor() {
    }

    @Override
    protected class_3828<?> method_16772() {
        return TraderyWorldgen.MARKET_STOCK.get();
    }

    @Override
    public class_3499.@Nullable class_3501 method_15110(class_4538 level, class_2338 offset, class_2338 pos,
            class_3499.class_3501 original, class_3499.class_3501 info, class_3492 settings) {
        class_2487 nbt = info.comp_1343();
        // Anything other than a marked vending block passes through unchanged.
        if (nbt == null || !nbt.method_10545(MARKER)
                || !info.comp_1342().method_27852(TraderyBlocks.VENDING_BLOCK.get())) {
            return info;
        }
        class_2487 marker = nbt.method_10562(MARKER);
        // The marker is stripped from a copy so the placed block never keeps it, whether or not
        // stocking succeeds.
        class_2487 stocked = nbt.method_10553();
        stocked.method_10551(MARKER);

        class_2680 state = info.comp_1342();
        // Offers can only be rolled with a server level; otherwise the marker is just removed.
        if (level instanceof class_5425 accessor) {
            class_3218 serverLevel = accessor.method_8410();
            Optional<VendingSettings> offer =
                    offer(serverLevel, info.comp_1341(), marker.method_10558("role"), marker.method_10558("table"));
            if (offer.isPresent()) {
                stocked.method_10566("settings",
                        VendingSettings.CODEC.encodeStart(class_2509.field_11560, offer.get())
                                .getOrThrow(false, error -> {}));
                // The block is marked as stocked only when an offer was actually found.
                state = state.method_11657(VendingBlock.STOCKED, true);
            }
        }

        return new class_3499.class_3501(info.comp_1341(), state, stocked);
    }

    /** During world generation, a piece that would stand under water is not placed at all. */
    @Override
    public List<class_3499.class_3501> method_49887(class_5425 level, class_2338 offset, class_2338 pos,
            List<class_3499.class_3501> original, List<class_3499.class_3501> processed, class_3492 settings) {
        // Only applies during chunk generation; placing the template elsewhere keeps every block.
        return level instanceof class_3233 && underWater(level, processed) ? new ArrayList<>() : processed;
    }

    /**
     * Whether there is water one block above the piece's lowest layer, anywhere over its
     * footprint or one block around it.
     */
    public static boolean underWater(class_4538 level, List<class_3499.class_3501> blocks) {
        if (blocks.isEmpty()) {
            return false;
        }
        // Only the lowest Y matters, because water is checked on the layer just above it.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (class_3499.class_3501 info : blocks) {
            class_2338 at = info.comp_1341();
            minX = Math.min(minX, at.method_10263());
            minY = Math.min(minY, at.method_10264());
            minZ = Math.min(minZ, at.method_10260());
            maxX = Math.max(maxX, at.method_10263());
            maxZ = Math.max(maxZ, at.method_10260());
        }
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // The scan reaches one block past each edge, so water right beside the stall also counts.
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                if (level.method_8316(cursor.method_10103(x, minY + 1, z)).method_15767(class_3486.field_15517)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What one stall sells, or empty when its role or table is unknown. */
    static Optional<VendingSettings> offer(class_3218 level, class_2338 pos,
            String role, String table) {
        MinecraftServer server = level.method_8503();
        ServerConfig config = TraderyConfig.server();
        // The same decimals must be used for rolling and for pricing, or minor units would not
        // line up.
        int decimals = decimals(server);
        VendingSettings base = VendingSettings.EMPTY.withPriceMode(PriceMode.CURRENCY)
                .withAnimation(config.vending().defaultAnimation());

        return switch (role) {
            case ROLE_OFFER -> {
                // Seeded from the world seed and the position, so the roll is the same for
                // the same stall in the same world.
                class_5819 random = class_5819.method_43049(level.method_8412()).method_38421()
                        .method_38419(pos);
                Optional<MarketTables.Table> found = MarketTables.get(server, table);
                if (found.isEmpty()) {
                    Tradery.LOGGER.warn("No market table \"{}\" for the stall vendor at {}", table, pos);
                }
                yield found.flatMap(t -> t.roll(level, pos, random, decimals))
                        .map(rolled -> base.withGoods(rolled.goods()).withPrice(rolled.price()));
            }
            // Both changer roles sell a single emerald; the buy role differs only in price and by
            // buying back.
            case ROLE_EMERALD_SELL -> Optional.of(base.withGoods(new class_1799(class_1802.field_8687))
                    .withPrice(changerPrices(config.market(), decimals).sell()));
            case ROLE_EMERALD_BUY -> Optional.of(base.withGoods(new class_1799(class_1802.field_8687))
                    .withPrice(changerPrices(config.market(), decimals).buy())
                    .withBuyback(true));
            default -> {
                Tradery.LOGGER.warn("Unknown market stall role \"{}\" at {}", role, pos);
                yield Optional.<VendingSettings>empty();
            }
        };
    }

    /** Minor-unit prices of the emerald changer's sell and buy offers. */
    public record ChangerPrices(long sell, long buy) {}

    /**
     * The changer's prices in minor units. A buy price above the sell price would let players
     * profit by selling and buying back, so the buy side is clamped to the sell side, with a
     * warning once per config. A price too large for the currency becomes
     * {@link Long#MAX_VALUE}.
     */
    public static ChangerPrices changerPrices(ServerConfig.MarketSection market, int decimals) {
        long sell = minorOrMax(market.emeraldSellPrice(), decimals);
        long buy = minorOrMax(market.emeraldBuyPrice(), decimals);
        if (buy > sell) {
            // Compared by identity, so the warning repeats only once the config object is
            // replaced, such as after a reload.
            if (warnedAbout != market) {
                warnedAbout = market;
                Tradery.LOGGER.warn("market.emeraldBuyPrice ({}) is above market.emeraldSellPrice ({}); the changer pays the sell price",
                        market.emeraldBuyPrice().toPlainString(), market.emeraldSellPrice().toPlainString());
            }
            // With the clamp, selling an emerald and buying it back never gains money.
            buy = sell;
        }
        return new ChangerPrices(sell, buy);
    }

    private static volatile ServerConfig.@Nullable MarketSection warnedAbout;

    public static int decimals(@Nullable MinecraftServer server) {
        // Once the server is ready the economy's default currency decides; before that, or with no
        // server, the configured currency's decimals are used.
        return server != null && server.method_3820()
                ? EconomyService.INSTANCE.defaultCurrency().decimals()
                : TraderyConfig.server().currency().decimals();
    }

    private static long minorOrMax(BigDecimal major, int decimals) {
        try {
            return Money.toMinor(major, decimals);
        } catch (ArithmeticException tooBig) {
            return Long.MAX_VALUE;
        }
    }
}
