// Stand-in for Minecraft's Font (stubs/): a plain fixed-width measure, no glyphs are drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    // Every character counts as this many pixels wide.
    public static final int CHAR_WIDTH = 6;

    // lineHeight
    public final int f_92710_ = 9;

    // width(String); formatting codes (a section sign and the letter after it) take no room.
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00A7' && i + 1 < text.length()) {
                i++;
            } else {
                chars++;
            }
        }
        return chars * CHAR_WIDTH;
    }

    // width(FormattedText), for a component
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }
}
