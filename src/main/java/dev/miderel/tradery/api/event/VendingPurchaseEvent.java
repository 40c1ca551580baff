/*
 * Holds two nested event types for one shop trade, and each has its own static EventBus, so
 * listeners subscribe only to the stage they need. Pre keeps price and trades mutable and extends
 * CancellableEvent. Because EventBus.post returns the same object it was given, whoever posts Pre
 * reads the final values from it after every listener has run. Post has only final fields, adds
 * the tax and cannot be cancelled, so it reports a result rather than steering one. The private
 * constructor makes the outer class a namespace only.
 */
package dev.miderel.tradery.api.event;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.api.vending.TradeDirection;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** The two events of a shop trade: {@link Pre} before any money moves, {@link Post} after it completed. */
public final class VendingPurchaseEvent {

    private VendingPurchaseEvent() {
    }

    /** Before a trade; listeners may cancel it, lower the trade count or change the price. */
    public static class Pre extends CancellableEvent {

        /**
         * This bus is separate from Post's, so a listener on one stage never receives the other.
         */
        public static final EventBus<Pre> EVENT = new EventBus<>();

        private final class_3222 player;
        private final class_3218 level;
        private final class_2338 pos;
        private final AccountId owner;
        private final TradeDirection direction;
        private final class_1799 goods;
        private final PriceMode priceMode;
        private final class_1799 priceItem;
        /**
         * Price and trades are the only Pre fields listeners can change; the rest describe the
         * shop and the customer and stay fixed.
         */
        private long price;
        private int trades;

        public Pre(class_3222 player, class_3218 level, class_2338 pos, AccountId owner, TradeDirection direction,
                class_1799 goods, PriceMode priceMode, class_1799 priceItem, long price, int trades) {
            this.player = player;
            this.level = level;
            this.pos = pos;
            this.owner = owner;
            this.direction = direction;
            this.goods = goods;
            this.priceMode = priceMode;
            this.priceItem = priceItem;
            this.price = price;
            this.trades = trades;
        }

        public class_3222 player() {
            return player;
        }

        public class_3218 level() {
            return level;
        }

        public class_2338 pos() {
            return pos;
        }

        public AccountId owner() {
            return owner;
        }

        public TradeDirection direction() {
            return direction;
        }

        public class_1799 goods() {
            return goods;
        }

        public PriceMode priceMode() {
            return priceMode;
        }

        public class_1799 priceItem() {
            return priceItem;
        }

        /** The price of one trade in minor units. */
        public long price() {
            return price;
        }

        /**
         * Any long is accepted without a check. When several listeners set it, the poster reads
         * the value left by whichever ran last.
         */
        public void setPrice(long price) {
            this.price = price;
        }

        /** How many trades are made at once. */
        public int trades() {
            return trades;
        }

        /**
         * This is also unchecked. One trade costs price, so three trades at a price of 150 come to
         * 450 minor units.
         */
        public void setTrades(int trades) {
            this.trades = trades;
        }
    }

    /** After a trade completed. */
    public static class Post {

        /**
         * Post listeners can only read the event: the class has no setters and does not extend
         * CancellableEvent.
         */
        public static final EventBus<Post> EVENT = new EventBus<>();

        private final class_3222 player;
        private final class_3218 level;
        private final class_2338 pos;
        private final AccountId owner;
        private final TradeDirection direction;
        private final class_1799 goods;
        private final PriceMode priceMode;
        private final class_1799 priceItem;
        private final long price;
        private final int trades;
        private final long tax;

        /**
         * The constructor takes the same values as Pre, in the same order, plus the tax, so a
         * finished Pre can be copied field by field.
         */
        public Post(class_3222 player, class_3218 level, class_2338 pos, AccountId owner, TradeDirection direction,
                class_1799 goods, PriceMode priceMode, class_1799 priceItem, long price, int trades, long tax) {
            this.player = player;
            this.level = level;
            this.pos = pos;
            this.owner = owner;
            this.direction = direction;
            this.goods = goods;
            this.priceMode = priceMode;
            this.priceItem = priceItem;
            this.price = price;
            this.trades = trades;
            this.tax = tax;
        }

        public class_3222 player() {
            return player;
        }

        public class_3218 level() {
            return level;
        }

        public class_2338 pos() {
            return pos;
        }

        public AccountId owner() {
            return owner;
        }

        public TradeDirection direction() {
            return direction;
        }

        public class_1799 goods() {
            return goods;
        }

        public PriceMode priceMode() {
            return priceMode;
        }

        public class_1799 priceItem() {
            return priceItem;
        }

        public long price() {
            return price;
        }

        public int trades() {
            return trades;
        }

        /** The fee taken from the seller's share. */
        public long tax() {
            return tax;
        }
    }
}
