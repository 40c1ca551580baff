/*
 * Works out, on the server, the stock count and village state that Tradery's block tooltips show,
 * with no icons or styling. vendingStock is a standalone calculation for vending blocks. bell()
 * looks up the village for a bell's position and packs what a tooltip needs into a Bell record.
 * Bell.write and Bell.read use the same tag keys, so a Bell can be sent as a compound tag and
 * rebuilt on the other side; text fields travel as JSON strings.
 */
package dev.miderel.tradery.compat;

import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.village.VillageBuildings;
import dev.miderel.tradery.village.VillageCouncil;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.Villages;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/**
 * The data side of Tradery's block tooltips — stock and village state, with no
 * icon or chrome attached.
 */
public final class TooltipData {

    private TooltipData() {
    }

    /** Trades a vendor can sell, or — for a buyback — how many it can still take in. */
    public static int vendingStock(VendingBlockEntity vendor) {
        VendingSettings settings = vendor.settings();
        // A buyback vendor with finite stock reports how many more whole trades of goods still
        // fit: free space for the goods divided by perTrade, capped at 9999, which TooltipLines
        // shows as unlimited. For example, space 640 with perTrade 16 gives 40, and space 650
        // still gives 40 because integer division drops the partial trade. The cap also keeps the
        // long within int range before the cast.
        if (settings.isBuyback() && !vendor.admin().infiniteStock()) {
            return (int) Math.min(9999L,
                    StackMath.space(vendor.stock().getItems(), settings.goods()) / settings.perTrade());
        }
        // Selling vendors and buyback vendors with infinite stock report tradesInStock unchanged.
        return vendor.tradesInStock();
    }

    /** A village's state, as an overlay wants to show it. {@code known} false when the bell names no village. */
    public record Bell(boolean known, class_2561 name, int level, int prosperity, long treasury,
            class_2561 saving, long savings, long savingsNeed, String specialization, String patron) {

        /**
         * Sentinel for a bell with no village: known is false, the texts are empty and the numbers
         * are zero, so TooltipLines.bell prints nothing for it.
         */
        public static final Bell NONE = new Bell(false, class_2561.method_43473(), 0, 0, 0L,
                class_2561.method_43473(), 0L, 0L, "", "");

        /**
         * The keys here must stay identical to those read() uses. Text fields are stored as JSON
         * strings rather than as text objects.
         */
        public class_2487 write() {
            class_2487 tag = new class_2487();
            tag.method_10556("known", known);
            tag.method_10582("name", class_2561.class_2562.method_10867(name));
            tag.method_10569("level", level);
            tag.method_10569("prosperity", prosperity);
            tag.method_10544("treasury", treasury);
            tag.method_10582("saving", class_2561.class_2562.method_10867(saving));
            tag.method_10544("savings", savings);
            tag.method_10544("savings_need", savingsNeed);
            tag.method_10582("specialization", specialization);
            tag.method_10582("patron", patron);
            return tag;
        }

        /**
         * Each field is read back under the key write() used for it, in the record's component
         * order.
         */
        public static Bell read(class_2487 tag) {
            return new Bell(
                    tag.method_10577("known"),
                    text(tag.method_10558("name")),
                    tag.method_10550("level"),
                    tag.method_10550("prosperity"),
                    tag.method_10537("treasury"),
                    text(tag.method_10558("saving")),
                    tag.method_10537("savings"),
                    tag.method_10537("savings_need"),
                    tag.method_10558("specialization"),
                    tag.method_10558("patron"));
        }

        /**
         * JSON that fails to parse or parses to null becomes empty text, so a bad string in the
         * tag can't make read() throw.
         */
        private static class_2561 text(String json) {
            try {
                class_2561 parsed = class_2561.class_2562.method_10877(json);
                return parsed == null ? class_2561.method_43473() : parsed;
            } catch (RuntimeException e) {
                return class_2561.method_43473();
            }
        }
    }

    /** Resolve a bell's tooltip state server-side, where the village records live. */
    public static Bell bell(class_3218 level, class_2338 pos) {
        // The village is found by a key built from the dimension and the bell's position. A null
        // result means no village record exists there.
        VillageState village = Villages.byKey(level.method_8503(), Villages.key(level.method_27983(), pos));
        if (village == null) {
            return Bell.NONE;
        }
        // The next building the village is saving toward. When it is null, the saving text stays
        // empty and the need is 0, which makes TooltipLines skip the saving line.
        VillageBuildings.Building next = VillageBuildings.next(village);
        // Prosperity is floored and clamped to 0..Integer.MAX_VALUE before the int cast, so 12.7
        // becomes 12 and -3 becomes 0. The patron name is passed through TraderyPayloads.clip with
        // a limit of 64.
        return new Bell(true,
                Villages.displayName(village),
                Villages.level(village),
                (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.floor(village.prosperity()))),
                village.treasury(),
                next == null ? class_2561.method_43473() : VillageBuildings.name(next.id()),
                village.savings(),
                next == null ? 0L : VillageBuildings.costMinor(next),
                VillageCouncil.active(village).map(VillageSpecialization::id).orElse(""),
                TraderyPayloads.clip(VillageCouncil.patronName(village), 64));
    }
}
