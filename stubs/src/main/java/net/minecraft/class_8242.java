// Stand-in for Minecraft 1.20.1's SignText (intermediary class_8242): the four lines of one side of a sign.
package net.minecraft;

public class class_8242 {
    private final class_2561[] messages;
    private final class_2561[] filteredMessages;
    /**
     * This stub keeps the color and glow state without getters and has no methods that return
     * changed copies, unlike the game's SignText.
     */
    private final class_1767 color;
    private final boolean glowing;

    public class_8242() {
        this(lines(), lines(), class_1767.field_7963, false);
    }

    public class_8242(class_2561[] messages, class_2561[] filteredMessages, class_1767 color, boolean glowing) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.glowing = glowing;
    }

    private static class_2561[] lines() {
        return new class_2561[] {class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473()};
    }

    public class_2561[] method_49877(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }
}
