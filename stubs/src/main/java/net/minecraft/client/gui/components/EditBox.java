// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

// Single-line text field: value, cursor and selection, length limit, responder on every change.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // Replaces the selection (or inserts at the cursor) with the allowed characters of text,
    // cut to the room left under the length limit.
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(EditBox::isAllowedChatCharacter).forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        onValueChange(value);
    }

    private void deleteChars(int direction) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
        int start = Math.min(cursorPos, other), end = Math.max(cursorPos, other);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
        onValueChange(value);
    }

    private void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!extendSelection) highlightPos = cursorPos;
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) displayPos++;
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    private int getInnerWidth() {
        return width - 8;
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    private static boolean isAllowedChatCharacter(int c) {
        return c != '§' && c >= ' ' && c != 127;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Only these editing and cursor keys and Ctrl+A are handled. The game's field also copies,
        // pastes and cuts with Ctrl+C, Ctrl+V and Ctrl+X, and moves and deletes by word while Ctrl
        // is held.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), shift);
            case GLFW.GLFW_KEY_A -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // Places the cursor before the character under the mouse.
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, offset).length(), false);
    }

    /**
     * Only the visible text, or the hint, is recorded. The game also draws the border and
     * background, the blinking cursor and the selection highlight, and none of these appear here.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int x = getX() + 4, y = getY() + (height - 8) / 2;
        if (!shown.isEmpty()) graphics.drawString(font, shown, x, y, isEditable ? textColor : textColorUneditable, textShadow);
        else if (hint != null && !isFocused()) graphics.drawString(font, hint, x, y, textColor, textShadow);
    }
}
