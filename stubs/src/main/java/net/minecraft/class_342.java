// Stand-in for Minecraft 1.20.1's TextFieldWidget (intermediary class_342): an editable line of text with a cursor, length limit and change listener.
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
        onChanged();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            onChanged();
        }
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public boolean method_1885() {
        return field_22764;
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean editable() {
        return field_22764 && method_25370() && field_22763;
    }

    // Inserts at the cursor, dropping what passes the length limit.
    private void write(String typed) {
        // Unlike the game, which replaces any selection and checks the text predicate first, this
        // only inserts at the cursor.
        int room = maxLength - text.length();
        if (room <= 0) {
            return;
        }
        String part = typed.length() > room ? typed.substring(0, room) : typed;
        text = text.substring(0, cursor) + part + text.substring(cursor);
        cursor += part.length();
        onChanged();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!editable() || chr == '§' || chr < ' ' || chr == 127) {
            return false;
        }
        write(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editable()) {
            return false;
        }
        // Only one-character deletes and cursor steps are handled; the game's field also handles
        // selection, Ctrl word jumps, select-all, copy, cut and paste.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    onChanged();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    onChanged();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }
}
