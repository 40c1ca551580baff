// Stand-in for Minecraft 1.20.1's SignBlockEntity (intermediary class_2625): the members Tradery calls.
package net.minecraft;

public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242();
    private class_8242 backText = new class_8242();
    private boolean waxed;

    public class_2625(class_2338 pos, class_2680 state) {
        super(class_2591.field_11911, pos, state);
    }

    public boolean method_49840(class_8242 text, boolean front) {
        class_8242 old = front ? frontText : backText;
        if (text == old) return false;
        if (front) frontText = text;
        else backText = text;
        // Only marks dirty; the game also notifies the world so clients get the new text.
        method_5431();
        return true;
    }

    public class_8242 method_49853() { return frontText; }

    public boolean method_49849(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        method_5431();
        return true;
    }

    public boolean method_49855() { return waxed; }
}
