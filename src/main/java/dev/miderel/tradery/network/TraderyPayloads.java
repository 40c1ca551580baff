package dev.miderel.tradery.network;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.vending.CounterSettings;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4208;

/**
 * The mod's packets: one record per payload, each with its channel id and its codec, and the lists the loader
 * registers a receiver for, one per direction.
 * <p>
 * Every {@code write} goes through the record's own {@code STREAM_CODEC}, so writing and reading keep one field
 * order. The payload records use only this class's compile-time constants, which are inlined, so initialising a
 * record never starts the registry lists below while that record is half set up; the readers in the lists look
 * the codecs up lazily for the same reason.
 */
public final class TraderyPayloads {

    /** Longest translation key a notification carries. */
    private static final int MAX_KEY = 256;
    /** Most arguments of one notification. */
    private static final int MAX_ARGS = 16;
    /** Longest single notification argument: a name, an amount, a translation key or coordinates. */
    private static final int MAX_ARG = 1024;
    /** Longest id string, such as a specialization id. */
    private static final int MAX_ID = 256;
    /** Longest player name on the wire; senders cut names with {@link #clip} to this. */
    private static final int MAX_NAME = 64;
    /** Longest typed village name; the screen allows 32 characters and the server checks the cleaned name. */
    private static final int MAX_RENAME = 128;

    /** Client to server: every entry gets one server receiver. */
    public static final List<Entry<?>> SERVERBOUND = List.of(
            new Entry<>(BellInfoRequestPayload.TYPE, buf -> BellInfoRequestPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(CounterSavePayload.TYPE, buf -> CounterSavePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(GhostSamplePayload.TYPE, buf -> GhostSamplePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(QuickTradePayload.TYPE, buf -> QuickTradePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VendingSavePayload.TYPE, buf -> VendingSavePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VillageDonatePayload.TYPE, buf -> VillageDonatePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VillageRenamePayload.TYPE, buf -> VillageRenamePayload.STREAM_CODEC.decode(buf)));

    /** Server to client: every entry gets one client receiver. */
    public static final List<Entry<?>> CLIENTBOUND = List.of(
            new Entry<>(BalancePayload.TYPE, buf -> BalancePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(BellInfoPayload.TYPE, buf -> BellInfoPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(NotificationPayload.TYPE, buf -> NotificationPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(ShopBeamPayload.TYPE, buf -> ShopBeamPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(ShopLedgerSyncPayload.TYPE, buf -> ShopLedgerSyncPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VendingResultPayload.TYPE, buf -> VendingResultPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VillageBoardSyncPayload.TYPE, buf -> VillageBoardSyncPayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VillageTitlePayload.TYPE, buf -> VillageTitlePayload.STREAM_CODEC.decode(buf)),
            new Entry<>(VillagerTradeSyncPayload.TYPE, buf -> VillagerTradeSyncPayload.STREAM_CODEC.decode(buf)));

    /**
     * Holds constants, helpers and nested payload types only; never instantiated.
     */
    private TraderyPayloads() {
    }

    /**
     * {@code text} cut to at most {@code maxLength} characters, so it fits a string field of that length; null
     * becomes empty. A cut never splits a surrogate pair.
     */
    public static String clip(String text, int maxLength) {
        // Null becomes empty, so the string codec never has to encode a null.
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // A negative maxLength gives end 0 and so an empty result, where substring would throw. A
        // negative limit always lands here, because no text is shorter than it.
        int end = Math.max(0, maxLength);
        // A high surrogate as the last kept char would lose its low half at index end and leave a
        // lone surrogate. Dropping it keeps the pair whole, one char under the limit. For example,
        // a limit of 4 with a pair at indices 3 and 4 returns 3 chars.
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * One channel: its id and the reader that decodes a packet from the received buffer.
     */
    public record Entry<T extends TraderyPacket>(class_2960 id, Function<class_2540, T> reader) {
    }

    /** What an owner notification is about; stored by name in {@code NotificationsData}. */
    public enum NotificationKind {
        /**
         * On the wire this is the ordinal (see KIND), and in NotificationsData it is the name.
         * Reordering constants shifts the wire values, and renaming one breaks stored data.
         */
        SALE,
        EMPTY
    }

    // ---------------------------------------------------------------------
    // Serverbound
    // ---------------------------------------------------------------------

    /** Asks for the village of the bell the player looks at; answered with a {@link BellInfoPayload}. */
    public record BellInfoRequestPayload(class_2338 pos) implements TraderyPacket {
        /**
         * The channel id. Sender and receiver must use the same one, or the packet finds no
         * receiver.
         */
        public static final class_2960 TYPE = Tradery.id("bell_info_request");

        /**
         * The payload is just the position, so a hand-made codec replaces composite.
         */
        public static final StreamCodec<class_2540, BellInfoRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> TraderyStreamCodecs.BLOCK_POS.encode(buf, payload.pos()),
                buf -> new BellInfoRequestPayload(TraderyStreamCodecs.BLOCK_POS.decode(buf)));

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /**
     * The prices typed in a counter's owner screen, one per offer slot in minor units. More than
     * {@link CounterSettings#MAX_OFFERS} prices are refused on both encode and decode.
     */
    public record CounterSavePayload(int containerId, List<Long> prices) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("counter_save");

        /**
         * The list codec checks the size against MAX_OFFERS before writing or reading any price.
         * Each price is a varlong in minor units.
         */
        public static final StreamCodec<class_2540, CounterSavePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CounterSavePayload::containerId,
                ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(CounterSettings.MAX_OFFERS)),
                CounterSavePayload::prices,
                CounterSavePayload::new);

        public CounterSavePayload {
            // List.copyOf throws on a null list or a null price, so bad input fails here rather
            // than mid-encode. It also makes the decoded ArrayList immutable.
            prices = List.copyOf(prices);
        }

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A sample item dropped on a ghost slot of the open menu, by slot index. */
    public record GhostSamplePayload(int containerId, int slot, class_1799 stack) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("ghost_sample");

        /**
         * The three fields go on the wire in this order: container id, slot index, then the stack.
         */
        public static final StreamCodec<class_2540, GhostSamplePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, GhostSamplePayload::containerId,
                ByteBufCodecs.VAR_INT, GhostSamplePayload::slot,
                TraderyStreamCodecs.ITEM_STACK, GhostSamplePayload::stack,
                GhostSamplePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A donation typed on the village board, in minor units. */
    public record VillageDonatePayload(int containerId, long amount) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("village_donate");

        /**
         * The amount in minor units as a varlong. The codec does no range check, so any long goes
         * through.
         */
        public static final StreamCodec<class_2540, VillageDonatePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VillageDonatePayload::containerId,
                ByteBufCodecs.VAR_LONG, VillageDonatePayload::amount,
                VillageDonatePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A new village name typed on the board; the server cleans and checks it. */
    public record VillageRenamePayload(int containerId, String name) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("village_rename");

        /**
         * The name is limited to MAX_RENAME on both ends. Longer text fails to encode or decode,
         * before the server's own checks.
         */
        public static final StreamCodec<class_2540, VillageRenamePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VillageRenamePayload::containerId,
                ByteBufCodecs.stringUtf8(MAX_RENAME), VillageRenamePayload::name,
                VillageRenamePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    // ---------------------------------------------------------------------
    // Clientbound
    // ---------------------------------------------------------------------

    /**
     * The answer to a {@link BellInfoRequestPayload}. An unknown bell has {@code known} false, -1 for the
     * threshold and market day, and empty strings.
     */
    public record BellInfoPayload(class_2338 pos, boolean known, class_2561 name, int level, int prosperity,
            int nextThreshold, int marketDayIn, String specialization, String patron) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("bell_info");

        /**
         * This payload is written out by hand. Keep the writes below and the reads in the lambda
         * in the same order, field by field, or every later field reads the wrong bytes.
         */
        public static final StreamCodec<class_2540, BellInfoPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    TraderyStreamCodecs.BLOCK_POS.encode(buf, payload.pos());
                    ByteBufCodecs.BOOL.encode(buf, payload.known());
                    TraderyStreamCodecs.COMPONENT.encode(buf, payload.name());
                    // The level and the three ints after it all go out as varints. The -1 used for
                    // an unknown bell's threshold and market day is written like any other int.
                    ByteBufCodecs.VAR_INT.encode(buf, payload.level());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.prosperity());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.nextThreshold());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.marketDayIn());
                    // The specialization id is limited to MAX_ID; an unknown bell sends an empty
                    // string.
                    ByteBufCodecs.stringUtf8(MAX_ID).encode(buf, payload.specialization());
                    // A patron longer than MAX_NAME makes this encode throw. clip(name, MAX_NAME)
                    // keeps it in range.
                    ByteBufCodecs.stringUtf8(MAX_NAME).encode(buf, payload.patron());
                },
                // The arguments are evaluated left to right, so the reads follow the write order above.
                buf -> new BellInfoPayload(
                        TraderyStreamCodecs.BLOCK_POS.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        TraderyStreamCodecs.COMPONENT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.stringUtf8(MAX_ID).decode(buf),
                        ByteBufCodecs.stringUtf8(MAX_NAME).decode(buf)));

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A notice for a shop owner who is online: a translation key and its string arguments. */
    public record NotificationPayload(NotificationKind kind, String key, List<String> args) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("notification");

        /** The kind as its ordinal; an unknown ordinal fails to decode. */
        private static final StreamCodec<class_2540, NotificationKind> KIND = StreamCodec.of(
                (buf, kind) -> buf.method_10804(kind.ordinal()),
                buf -> {
                    // A varint can decode to a negative number, so both ends of the range are
                    // checked.
                    int ordinal = buf.method_10816();
                    NotificationKind[] kinds = NotificationKind.values();
                    // This turns an out-of-range ordinal into an error that names the value, not
                    // an array index failure.
                    if (ordinal < 0 || ordinal >= kinds.length) {
                        throw new IllegalArgumentException("Bad notification kind: " + ordinal);
                    }
                    return kinds[ordinal];
                });

        /**
         * At most 16 arguments of at most 1024 characters each: up to 16 × 1024 = 16384 argument
         * characters, plus a key of up to 256.
         */
        public static final StreamCodec<class_2540, NotificationPayload> STREAM_CODEC = StreamCodec.composite(
                KIND, NotificationPayload::kind,
                ByteBufCodecs.stringUtf8(MAX_KEY), NotificationPayload::key,
                ByteBufCodecs.stringUtf8(MAX_ARG).apply(ByteBufCodecs.list(MAX_ARGS)), NotificationPayload::args,
                NotificationPayload::new);

        public NotificationPayload {
            // This copy throws on null args or a null argument and makes the decoded list
            // immutable.
            args = List.copyOf(args);
        }

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** Tells the client to draw a beam over a shop shown from the shop ledger. */
    public record ShopBeamPayload(class_4208 pos) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("shop_beam");

        /**
         * A global position carries the dimension with the block position.
         */
        public static final StreamCodec<class_2540, ShopBeamPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> TraderyStreamCodecs.GLOBAL_POS.encode(buf, payload.pos()),
                buf -> new ShopBeamPayload(TraderyStreamCodecs.GLOBAL_POS.decode(buf)));

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A fresh page of the shop ledger for the open ledger menu with that container id. */
    public record ShopLedgerSyncPayload(int containerId, ShopLedgerMenu.Data data) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("shop_ledger_sync");

        /**
         * The ledger data's wire layout is ShopLedgerMenu.Data.STREAM_CODEC. Changing that codec
         * changes this packet too.
         */
        public static final StreamCodec<class_2540, ShopLedgerSyncPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ShopLedgerSyncPayload::containerId,
                ShopLedgerMenu.Data.STREAM_CODEC, ShopLedgerSyncPayload::data,
                ShopLedgerSyncPayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** The outcome of an action in an open menu, shown by its screen. */
    public record VendingResultPayload(int containerId, boolean success, class_2561 message) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("vending_result");

        /**
         * The container id comes first, then the flag, then the message component.
         */
        public static final StreamCodec<class_2540, VendingResultPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VendingResultPayload::containerId,
                ByteBufCodecs.BOOL, VendingResultPayload::success,
                TraderyStreamCodecs.COMPONENT, VendingResultPayload::message,
                VendingResultPayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A fresh snapshot of the village board for the open board menu with that container id. */
    public record VillageBoardSyncPayload(int containerId, VillageBoardMenu.Data data) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("village_board_sync");

        /**
         * The board data's layout is VillageBoardMenu.Data.STREAM_CODEC. The container id is
         * written before it.
         */
        public static final StreamCodec<class_2540, VillageBoardSyncPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VillageBoardSyncPayload::containerId,
                VillageBoardMenu.Data.STREAM_CODEC, VillageBoardSyncPayload::data,
                VillageBoardSyncPayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /**
     * The village banner: shown on entering a village or for a festival ({@code festival} true), and dropped
     * when {@code known} is false.
     */
    public record VillageTitlePayload(class_2561 name, int level, boolean known, boolean festival)
            implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("village_title");

        /**
         * All four fields are always written, even when known is false and the client drops the
         * banner.
         */
        public static final StreamCodec<class_2540, VillageTitlePayload> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.COMPONENT, VillageTitlePayload::name,
                ByteBufCodecs.VAR_INT, VillageTitlePayload::level,
                ByteBufCodecs.BOOL, VillageTitlePayload::known,
                ByteBufCodecs.BOOL, VillageTitlePayload::festival,
                VillageTitlePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A fresh snapshot of a villager's offers for the open trade menu with that container id. */
    public record VillagerTradeSyncPayload(int containerId, VillagerTradeMenu.Data data) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("villager_trade_sync");

        /**
         * The offer data's layout is VillagerTradeMenu.Data.STREAM_CODEC. The container id is
         * written before it.
         */
        public static final StreamCodec<class_2540, VillagerTradeSyncPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VillagerTradeSyncPayload::containerId,
                VillagerTradeMenu.Data.STREAM_CODEC, VillagerTradeSyncPayload::data,
                VillagerTradeSyncPayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** A left click, or a sneaking use, on a vending block: one trade there without opening its screen. */
    public record QuickTradePayload(class_2338 pos) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("quick_trade");

        /**
         * This has the same layout as BellInfoRequestPayload: a single block position.
         */
        public static final StreamCodec<class_2540, QuickTradePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> TraderyStreamCodecs.BLOCK_POS.encode(buf, payload.pos()),
                buf -> new QuickTradePayload(TraderyStreamCodecs.BLOCK_POS.decode(buf)));

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** The price typed in a vending block's owner screen, in minor units; the rest is the menu's draft. */
    public record VendingSavePayload(int containerId, long price) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("vending_save");

        /**
         * The price is in minor units as a varlong. Only the price travels; the menu supplies the
         * rest.
         */
        public static final StreamCodec<class_2540, VendingSavePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, VendingSavePayload::containerId,
                ByteBufCodecs.VAR_LONG, VendingSavePayload::price,
                VendingSavePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }

    /** The server's currency and the player's balance in it; sent on joining and whenever the balance changes. */
    public record BalancePayload(String symbol, int decimals, long balance) implements TraderyPacket {
        public static final class_2960 TYPE = Tradery.id("balance");

        /**
         * The symbol is limited to MAX_ID. The decimals go out as a varint and the balance as a
         * varlong, in minor units.
         */
        public static final StreamCodec<class_2540, BalancePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_ID), BalancePayload::symbol,
                ByteBufCodecs.VAR_INT, BalancePayload::decimals,
                ByteBufCodecs.VAR_LONG, BalancePayload::balance,
                BalancePayload::new);

        @Override
        public class_2960 id() {
            return TYPE;
        }

        @Override
        public void write(class_2540 buf) {
            STREAM_CODEC.encode(buf, this);
        }
    }
}
