// Stand-in for Minecraft's MutableComponent (stubs/): literal or translatable text with a style
// and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args);
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) {
        style = style.m_131157_(f);
        return this;
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    @Override
    public Style m_7383_() { return style; }

    @Override
    public List<Component> m_7360_() { return siblings; }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(literal, key, args);
        c.style = style;
        // Each sibling is copied here, whereas vanilla's copy puts the same sibling objects into a
        // new list.
        for (Component s : siblings) c.siblings.add(s.m_6881_());
        return c;
    }

    @Override
    public String contentsString() {
        if (key == null) return literal;
        String format = Language.m_128107_().m_6834_(key);
        try {
            return format(format);
        } catch (IllegalArgumentException e) {
            // A bad format or a missing argument shows the key in this stub, while vanilla shows
            // the translated format string unchanged.
            return key;
        }
    }

    /** Fills %s, %<n>$s and %% the way vanilla's translatable contents do. */
    private String format(String format) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c != '%') {
                sb.append(c);
                i++;
                continue;
            }
            if (i + 1 >= format.length()) throw new IllegalArgumentException("dangling %");
            char d = format.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i += 2;
            } else if (d == 's') {
                sb.append(arg(next++));
                i += 2;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j == i + 1 || !format.startsWith("$s", j)) {
                    throw new IllegalArgumentException("unsupported format: " + format);
                }
                sb.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                i = j + 2;
            }
        }
        return sb.toString();
    }

    private String arg(int index) {
        if (args == null || index < 0 || index >= args.length) throw new IllegalArgumentException("missing argument " + index);
        Object a = args[index];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public String toString() {
        return key != null ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" : "literal{" + literal + "}";
    }
}
