// Stand-in for Minecraft's Style (stubs/): colour and formats of a text component (immutable).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {

    /** EMPTY */
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** applyFormat(ChatFormatting): a colour replaces the colour, a format is added, RESET clears. */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        if (f.m_126664_()) return new Style(f, formats);
        Set<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.add(f);
        return new Style(color, set);
    }

    /** The colour format, or null. */
    public ChatFormatting getColorFormatting() { return color; }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "none" : color.m_126666_()) + ", formats=" + formats + "}";
    }
}
