/*
 * Right-click handler that opens the shop ledger for a class_3222 player. It checks
 * TraderyPermission.SHOPS first and sends a refusal message when that fails. It then asks
 * VendingTrades.allow, and opens ShopLedger only if both pass.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.platform.Platform;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/**
 * Opens the ledger of every shop the player owns.
 */
public class ShopLedgerItem extends class_1792 {
    public ShopLedgerItem(class_1792.class_1793 props) {
        super(props);
    }

    /**
     * The permission refusal returns method_22431. Every other path, including a refusal from
     * VendingTrades.allow and any non-class_3222 player, returns method_29237 with the level's
     * method_8608 flag.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (player instanceof class_3222 sp) {
            // The shop permission first, then the general trading gate.
            if (!Platform.get().hasPermission(sp, TraderyPermission.SHOPS)) {
                sp.method_7353(Messages.tr("tradery.ledger.no_permission",
                        "You may not use the shop ledger here"), true);
                return class_1271.method_22431(player.method_5998(hand));
            }
            // When allow refuses, no message is sent from here.
            if (VendingTrades.allow(sp)) ShopLedger.open(sp);
        }
        return class_1271.method_29237(player.method_5998(hand), level.method_8608());
    }
}
