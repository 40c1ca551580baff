// Stand-in for Minecraft 1.20.1's ClickableWidget (intermediary class_339): position, size, label, state; a left click inside runs onClick.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int width;
    protected int height;
    private final int x;
    private final int y;
    private class_2561 message;
    private class_7919 tooltip;
    protected boolean hovered;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the hover flag is updated here; the game's widget would also draw itself and show
        // its tooltip at this point.
        if (field_22764) {
            hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }

    public boolean method_49606() {
        return hovered;
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    // onClick
    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && method_25405(mouseX, mouseY)) {
            // No click sound plays here, unlike the game's widget, which plays one before calling
            // onClick.
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764
                && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
