/*
 * Draws the trade crate menu: a row of ghost slots for wanted items, a payment row and a received
 * row of nine slots each, and the player inventory, all placed with TradeCrateMenu's layout
 * constants. Labels sit at fixed panel offsets, and a gray hint appears while every want slot is
 * empty. Tooltips cover empty ghost slots and the two labeled rows. left and top expose the panel
 * origin for GhostTargets.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.menu.GhostSlot;
import dev.miderel.tradery.menu.TradeCrateMenu;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;

import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * The Trade Crate's screen: three ghost slots for the wanted items, two rows
 * of real storage slots for payment and received goods, and the player
 * inventory below.
 */
public class TradeCrateScreen extends class_465<TradeCrateMenu> implements GhostTargets.TraderyGhostScreen {
    private static final int WIDTH = 176;
    /** Hint text shown beside an empty wants row. */
    private static final int GRAY = 0xFF707070;

    public TradeCrateScreen(TradeCrateMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2792 = WIDTH;
        this.field_2779 = TradeCrateMenu.HEIGHT;
        // The inventory label sits 94 pixels above the panel's bottom edge.
        this.field_25270 = field_2779 - 94;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        int x = field_2776;
        int y = field_2800;
        Panels.panel(graphics, x, y, WIDTH, field_2779);
        for (int slot = 0; slot < TradeCrateBlockEntity.WANTS; slot++) {
            // Ghost slots are laid out 18 pixels apart from WANT_X.
            Panels.ghostSlot(graphics, x + TradeCrateMenu.WANT_X + slot * 18, y + TradeCrateMenu.WANT_Y);
        }
        // The payment and received rows share the nine columns from GRID_LEFT.
        for (int col = 0; col < 9; col++) {
            Panels.slot(graphics, x + TradeCrateMenu.GRID_LEFT + col * 18, y + TradeCrateMenu.PAYMENT_Y);
            Panels.slot(graphics, x + TradeCrateMenu.GRID_LEFT + col * 18, y + TradeCrateMenu.RECEIVED_Y);
        }
        Panels.inventory(graphics, x + TradeCrateMenu.GRID_LEFT, y + TradeCrateMenu.INVENTORY_TOP);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51439(field_22793, Panels.fit(field_22793, field_22785, WIDTH - 16),
                field_25267, field_25268, 0xFF404040, false);
        // The wants label gets 50 pixels so it leaves room for the slots beside it.
        graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43471("tradery.crate.wants"), 50),
                8, 22, 0xFF404040, false);
        graphics.method_51439(field_22793, class_2561.method_43471("tradery.crate.payment"), 8, 40, 0xFF404040, false);
        graphics.method_51439(field_22793, class_2561.method_43471("tradery.crate.received"), 8, 72, 0xFF404040, false);
        graphics.method_51439(field_22793, field_29347, field_25269, field_25270, 0xFF404040, false);
        if (allWantsEmpty()) {
            // Right of the three ghost slots.
            int gridEnd = TradeCrateMenu.WANT_X + TradeCrateBlockEntity.WANTS * 18;
            // The hint starts 4 pixels after the last ghost slot and gets the width left to the
            // panel's right edge minus 10.
            graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43471("tradery.crate.no_wants"),
                    WIDTH - gridEnd - 10), gridEnd + 4, 22, GRAY, false);
        }
    }

    private boolean allWantsEmpty() {
        for (int slot = 0; slot < TradeCrateBlockEntity.WANTS; slot++) {
            // Any filled want slot hides the hint.
            if (!field_2797.want(slot).method_7960()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);
        // Hovering an empty ghost slot shows the want hint and stops. A filled one keeps the item
        // tooltip drawn by super and falls through to the row checks.
        if (field_2787 instanceof GhostSlot && !field_2787.method_7681()) {
            Panels.tooltip(graphics, field_22793, List.of(class_2561.method_43471("tradery.crate.want_tip")),
                    mouseX, mouseY);
            return;
        }
        int px = mouseX - field_2776;
        int py = mouseY - field_2800;
        if (px < 8 || px >= 168) {
            return; // Only the two labeled rows have tips.
        }
        // The hit bands follow the label rows: the payment label at y 40 gives 39 to 48, and the
        // received label at 72 gives 71 to 80.
        if (py >= 39 && py < 49) {
            // The payment tip depends on whether the crate's data treats emeralds as money.
            Panels.tooltip(graphics, field_22793, List.of(class_2561.method_43471(field_2797.data().emeraldsAsMoney()
                    ? "tradery.crate.payment_tip_money" : "tradery.crate.payment_tip_items")), mouseX, mouseY);
        } else if (py >= 71 && py < 81) {
            Panels.tooltip(graphics, field_22793, List.of(class_2561.method_43471("tradery.crate.received_tip")),
                    mouseX, mouseY);
        }
    }

    @Override
    public int left() {
        // This is the panel's left origin in screen coordinates.
        return field_2776;
    }

    @Override
    public int top() {
        // This is the panel's top origin in screen coordinates.
        return field_2800;
    }
}
