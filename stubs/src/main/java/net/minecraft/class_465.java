// Stand-in for Minecraft 1.20.1's HandledScreen (intermediary class_465): a screen over a menu; slot clicks go to the interaction manager.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_25267;
    protected int field_25268;
    protected int field_25269;
    protected int field_25270;
    protected final T field_2797;
    protected final class_2561 field_29347;
    protected class_1735 field_2787;
    protected int field_2776;
    protected int field_2800;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25267 = 8;
        this.field_25268 = 6;
        this.field_25269 = 8;
        this.field_25270 = this.field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        this.field_2776 = (this.field_22789 - this.field_2792) / 2;
        this.field_2800 = (this.field_22790 - this.field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0.0F);
        // Only the hovered slot is looked up at this step in this stub, whereas the game also
        // draws every slot, the hover highlight and the stack held on the cursor.
        this.field_2787 = slotAt(mouseX, mouseY);
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
        context.method_51439(field_22793, field_29347, field_25269, field_25270, 0x404040, false);
    }

    protected void method_2380(class_332 context, int x, int y) {
        if (field_2797.method_34255().method_7960() && field_2787 != null && field_2787.method_7681()) {
            context.method_51446(field_22793, field_2787.method_7677(), x, y);
        }
    }

    protected boolean method_2378(int x, int y, int width, int height, double pointX, double pointY) {
        pointX -= field_2776;
        pointY -= field_2800;
        return pointX >= x - 1 && pointX < x + width + 1 && pointY >= y - 1 && pointY < y + height + 1;
    }

    protected boolean method_2381(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + field_2792 || mouseY >= top + field_2779;
    }

    private class_1735 slotAt(double mouseX, double mouseY) {
        for (class_1735 slot : field_2797.field_7761) {
            if (slot.method_7682() && method_2378(slot.field_7873, slot.field_7872, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    // Widgets first; otherwise a left or right click picks up or places on the slot under the mouse,
    // or throws the cursor stack when outside the panel (shift and other click kinds are not modelled).
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        class_1735 slot = slotAt(mouseX, mouseY);
        if (slot != null) {
            method_2383(slot, slot.field_7874, button, class_1713.field_7790);
        } else if (method_2381(mouseX, mouseY, field_2776, field_2800, button)) {
            method_2383(null, -999, button, class_1713.field_7790);
        }
        return true;
    }

    // The inventory key closes the screen, as Escape does.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The game also handles the hotbar number keys, which swap stacks into the hovered slot,
        // and the drop key; this stub has neither.
        if (field_22787.field_1690.field_1822.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        return false;
    }

    // onMouseClick
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        if (slot != null) {
            slotId = slot.field_7874;
        }
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    // tick: the menu ticks while its player is alive, else it is closed
    @Override
    public final void method_25393() {
        if (field_22787.field_1724.method_5805() && !field_22787.field_1724.method_31481()) {
            method_37432();
        } else {
            field_22787.field_1724.method_7346();
        }
    }

    protected void method_37432() {
    }

    @Override
    public void method_25432() {
        if (field_22787.field_1724 != null) {
            field_2797.method_7595(field_22787.field_1724);
        }
    }

    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public T method_17577() {
        return field_2797;
    }
}
