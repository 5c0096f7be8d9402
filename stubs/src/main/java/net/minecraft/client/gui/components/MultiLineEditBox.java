// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Multi-line text area: the value with line breaks, a cursor, and a character limit.
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
        if (value.length() > limit) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    private void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c == '\n' || c != '§' && c >= ' ' && c != 127).forEach(allowed::appendCodePoint);
        int room = characterLimit - value.length();
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Home and End go to the ends of the whole text here, where the game's box goes to the
        // ends of the current line and needs Ctrl for the whole text. The game's box also handles
        // Up, Down, Shift selection and the Ctrl+A, Ctrl+C, Ctrl+V and Ctrl+X keys, which return
        // false here.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertText("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    // Wrapped lines from the top; lines that do not fit inside the box are clipped.
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + PADDING, y = getY() + PADDING, innerWidth = width - 2 * PADDING;
        if (value.isEmpty() && !isFocused()) {
            for (FormattedCharSequence line : font.split(placeholder, innerWidth)) {
                if (y + font.lineHeight > getY() + height - PADDING) break;
                graphics.drawString(font, line, x, y, 0xCCE0E0E0, false);
                y += font.lineHeight;
            }
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : value.split("\n", -1)) lines.addAll(font.split(Component.literal(paragraph), innerWidth));
        for (FormattedCharSequence line : lines) {
            if (y + font.lineHeight > getY() + height - PADDING) break;
            graphics.drawString(font, line, x, y, 0xFFE0E0E0, true);
            y += font.lineHeight;
        }
    }
}
