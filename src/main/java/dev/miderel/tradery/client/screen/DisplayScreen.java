/*
 * Edits a display case: one ghost slot for the shown item, the player inventory, and a button that
 * cycles the animation. The button only sends DisplayMenu.CYCLE_ANIMATION through the interaction
 * manager call. Its label is rebuilt at init and on every tick from the menu's current animation,
 * so it follows changes as they arrive. left and top give GhostTargets the gui corner for drop
 * targets.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.menu.DisplayMenu;
import dev.miderel.tradery.menu.GhostSlot;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;

/** The display case: one ghost slot for the shown item and an animation button. */
public class DisplayScreen extends class_465<DisplayMenu>
        implements GhostTargets.TraderyGhostScreen {

    private class_4185 animationButton;

    public DisplayScreen(DisplayMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2792 = 176;
        this.field_2779 = 152;
        this.field_25270 = 59;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // At x 38 and 100 wide, the button is centred in the 176-wide panel (38 + 100 + 38).
        this.animationButton = this.method_37063(class_4185.method_46430(class_2561.method_43473(),
                        button -> this.field_22787.field_1761.method_2900(
                                this.field_2797.field_7763, DisplayMenu.CYCLE_ANIMATION))
                .method_46434(this.field_2776 + 38, this.field_2800 + 46, 100, 16)
                .method_46431());
        // Sets the label before the first tick, since the button starts with empty text.
        refresh();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        refresh();
    }

    private void refresh() {
        // Takes the animation name from VendingOwnerScreen.animationName, so both screens name
        // animations the same way.
        this.animationButton.method_25355(class_2561.method_43469("tradery.screen.animation",
                VendingOwnerScreen.animationName(this.field_2797.animation())));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Called last so tooltips are drawn above everything else.
        this.method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        // Uses the same 176 by 152 size set in the constructor.
        Panels.panel(graphics, this.field_2776, this.field_2800, this.field_2792, this.field_2779);
        Panels.ghostSlot(graphics, this.field_2776 + DisplayMenu.SHOWN_X, this.field_2800 + DisplayMenu.SHOWN_Y);
        Panels.inventory(graphics, this.field_2776 + 8, this.field_2800 + DisplayMenu.INVENTORY_TOP);
    }

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);
        // The display tip appears only while method_7681 is false for the hovered GhostSlot.
        if (this.field_2787 instanceof GhostSlot && !this.field_2787.method_7681()) {
            graphics.method_51438(this.field_22793,
                    class_2561.method_43471("tradery.screen.display_tip"), mouseX, mouseY);
        }
    }

    @Override
    public int left() {
        // GhostTargets adds each ghost slot's offset to this and to top to place drop targets.
        return this.field_2776;
    }

    @Override
    public int top() {
        return this.field_2800;
    }
}
