package dev.miderel.tradery.compat.maps;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.vending.ShopSnapshot;
import dev.miderel.tradery.vending.VendorsData;
import dev.miderel.tradery.village.VillageCouncil;
import dev.miderel.tradery.village.VillageEconomy;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.Villages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * The server's villages and shops, as plain pins, for map integrations to draw.
 *
 * <p>Built once per refresh and read by every loaded map backend, so the data is
 * fetched, and villages touched, a single time regardless of how many maps are
 * installed.
 *
 * <p>The HTML is the marker popup the BlueMap and squaremap frontends render.
 * Text is escaped because village and shop names may be player-chosen and both
 * frontends treat it as markup.
 */
public final class MapPins {

    /** The most offers a shop's popup lists before it is cut off. */
    static final int MAX_OFFER_LINES = 6;

    private MapPins() {}

    /** A map marker: which dimension, where, and what it says. */
    public record Pin(class_5321<class_1937> dimension, class_2338 pos, String id, String label, String html) {}

    // ---------- villages

    /** Every village as a pin, with its popup HTML. */
    public static List<Pin> villages(MinecraftServer server) {
        // One pin per village in the order VillageEconomy returns them; an empty economy gives an
        // empty list.
        List<Pin> pins = new ArrayList<>();
        for (VillageState v : VillageEconomy.get(server).all()) {
            // Refresh the village before its state is read.
            Villages.touch(server, v);

            // This is the raw name, kept unescaped for the pin label; only the HTML copy of it is
            // escaped.
            String name = Villages.displayName(v).getString();

            // Prosperity is floored to a whole number for display, for example 7.9 shows as
            // "prosperity 7".
            StringBuilder html = new StringBuilder()
                    .append("<b>").append(escape(name)).append("</b><br>")
                    .append(escape(Villages.levelName(Villages.level(v)).getString()))
                    .append(" · ")
                    .append(escape(Messages.tr("tradery.maps.prosperity", "prosperity %s", (long) Math.floor(v.prosperity())).getString()))
                    .append("<br>")
                    .append(escape(Messages.tr("tradery.maps.treasury", "Treasury: %s", money(v.treasury())).getString()));

            // The village's specialization, if the council has settled on one.
            VillageCouncil.active(v).ifPresent(s -> html.append("<br>")
                    .append(escape(Messages.tr("tradery.bell.specialization",
                            "Specializes in %s", s.displayName()).getString())));

            // Shown only when the village has a patron.
            String patron = dev.miderel.tradery.village.VillageCouncil.patronName(v);
            // An empty name stands for no patron.
            if (!patron.isEmpty()) {
                html.append("<br>").append(escape(
                        Messages.tr("tradery.bell.patron", "Patron: %s", patron).getString()));
            }

            class_2338 b = v.bell();
            // The id comes from the bell position, so it stays the same across refreshes and a
            // marker is replaced rather than added again. For example, a bell at 10, 64, -5 gives
            // "village_10_64_-5".
            pins.add(new Pin(v.dimension(), b,
                    "village_" + b.method_10263() + "_" + b.method_10264() + "_" + b.method_10260(),
                    name, popup(html)));
        }
        return pins;
    }

    // ---------- shops

    /** Every shop owned by a player. */
    public static List<Pin> shops(MinecraftServer server) {
        // Shops that are not owned by a player account are skipped.
        List<Pin> pins = new ArrayList<>();
        for (VendorsData.Entry e : VendorsData.get(server).all()) {
            if (!(e.owner() instanceof AccountId.Player p)) continue;

            // While the economy is not ready, the owner is left blank and the label becomes only
            // the shop kind.
            String owner = EconomyService.INSTANCE.isReady()
                    ? EconomyService.INSTANCE.account(p.uuid()).name() : "";
            ShopSnapshot snap = e.snapshot();
            // A shop with no snapshot is still pinned as a generic "Shop" with no offer lines.
            String kind = snap == null ? "Shop" : switch (snap.kind()) {
                case VENDING -> "Vending Block";
                case COUNTER -> "Market Counter";
                case CRATE   -> "Trade Crate";
            };
            // For example "Alex: Market Counter", or just "Market Counter" when the owner is
            // unknown.
            String label = owner.isEmpty() ? kind : owner + ": " + kind;

            StringBuilder html = new StringBuilder()
                    .append("<b>").append(escape(label)).append("</b>");
            if (snap != null) {
                // At most MAX_OFFER_LINES offers are listed. A seventh offer appends an ellipsis
                // and stops, so exactly six offers show no ellipsis.
                int n = 0;
                for (ShopSnapshot.Offer o : snap.offers()) {
                    if (n++ == MAX_OFFER_LINES) { html.append("<br>…"); break; }
                    // e.g. "64 × Iron Sword"
                    String goods = o.perTrade() + " × " + new class_1799(o.goods()).method_7964().getString();

                    String line;
                    if (snap.kind() == ShopSnapshot.Kind.CRATE) {
                        // A crate only lists the item it wants.
                        line = "Wants " + new class_1799(o.goods()).method_7964().getString();

                    } else {
                        // The price is either money in the default currency or a count of some
                        // item, for example "4 × Emerald".
                        String price = o.money()
                                ? money(o.price())
                                : o.priceCount() + " × " + new class_1799(o.priceItem()).method_7964().getString();
                        // Buyback shops read from the shop's side: "Buys 64 × Iron Sword for …".
                        line = (snap.buyback() ? "Buys " : "Sells ") + goods + " for " + price;
                    }
                    // Item names and formatted amounts are escaped line by line; the tags are
                    // added outside the escaping.
                    html.append("<br>").append(escape(line));
                }
            }

            // The same dimension and position feed both the marker location and the "shop_x_y_z"
            // id.
            class_2338 m = e.pos().method_19446();
            pins.add(new Pin(e.pos().method_19442(), m,
                    "shop_" + m.method_10263() + "_" + m.method_10264() + "_" + m.method_10260(),
                    label, popup(html)));
        }
        return pins;
    }

    // ---------- shared

    /** Wraps the popup lines in a block that keeps them from wrapping. */
    static String popup(CharSequence lines) {
        // The lines are inserted as they are, so callers must pass text that has already been
        // escaped.
        return "<div style=\"white-space:nowrap\">" + lines + "</div>";
    }

    /** Minimal HTML escaping — enough for names and formatted money. */
    public static String escape(String s) {
        // The 16 spare characters only size the buffer for a few entities; the builder grows
        // further if needed.
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<'  -> out.append("&lt;");
                case '>'  -> out.append("&gt;");
                // Each character is handled once, so an ampersand produced by an earlier entity is
                // never escaped a second time.
                case '&'  -> out.append("&amp;");
                case '"'  -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default   -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * An amount in the default currency as plain text, or the bare number while
     * the economy is not ready.
     */
    private static String money(long amount) {
        // This fallback keeps the popups working while the economy is still starting up.
        if (!EconomyService.INSTANCE.isReady()) return String.valueOf(amount);
        return EconomyService.INSTANCE.defaultCurrency().formatPlain(amount);
    }

    static boolean villagesOn() {
        return TraderyConfig.server().integrations().maps().villages();
    }

    static boolean shopsOn() {
        return TraderyConfig.server().integrations().maps().shops();
    }
}
