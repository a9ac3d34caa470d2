// Stand-in for Minecraft's EditBox (stubs/): a one-line text field with a cursor. Takes focus on a
// click; typed characters, Backspace, Delete, Left, Right, Home and End edit it while focused, and
// the responder hears every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setMaxLength: a longer value is cut
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.changed();
        }
    }

    // setValue: the cursor goes to the end
    public void m_94144_(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.cursor = this.value.length();
        this.changed();
    }

    // getValue
    public String m_94155_() {
        return this.value;
    }

    // setResponder
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public String getShownText() {
        return this.value;
    }

    private void changed() {
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    private void insert(String text) {
        int room = this.maxLength - this.value.length();
        if (room <= 0) {
            return;
        }
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        this.value = this.value.substring(0, this.cursor) + text + this.value.substring(this.cursor);
        this.cursor += text.length();
        this.changed();
    }

    /**
     * Puts the cursor at the end, unlike Minecraft's box, which places it at the clicked
     * character.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click inside takes focus (the screen sets it); the cursor goes to the end.
        if (this.m_93680_(mouseX, mouseY) && button == 0) {
            this.cursor = this.value.length();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Control characters and the section sign are not typed into the box.
        if (!this.m_93696_() || !this.f_93623_ || codePoint < ' ' || codePoint == 127 || codePoint == '\u00A7') {
            return false;
        }
        this.insert(String.valueOf(codePoint));
        return true;
    }

    /**
     * Ignores the modifiers, unlike Minecraft's box, where Shift extends a selection, Ctrl moves
     * or deletes by word, and Ctrl+A, C, V and X select, copy, paste and cut; this box keeps no
     * selection.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.m_93696_() || !this.f_93623_) {
            return false;
        }
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (this.cursor > 0) {
                    this.value = this.value.substring(0, this.cursor - 1) + this.value.substring(this.cursor);
                    this.cursor--;
                    this.changed();
                }
            }
            case KEY_DELETE -> {
                if (this.cursor < this.value.length()) {
                    this.value = this.value.substring(0, this.cursor) + this.value.substring(this.cursor + 1);
                    this.changed();
                }
            }
            case KEY_LEFT -> this.cursor = Math.max(0, this.cursor - 1);
            case KEY_RIGHT -> this.cursor = Math.min(this.value.length(), this.cursor + 1);
            case KEY_HOME -> this.cursor = 0;
            case KEY_END -> this.cursor = this.value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws only the value, unlike Minecraft's box, which by default also draws a border and
     * background and draws the cursor.
     */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280056_(this.font, this.value, this.m_252754_() + 4, this.m_252907_() + (this.m_93694_() - 8) / 2,
                0xFFE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(this.value));
    }
}
