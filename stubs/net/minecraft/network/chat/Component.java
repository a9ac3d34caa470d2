// Stand-in for Minecraft's Component (stubs/): only the members the mod calls. Text is resolved
// through Language (the lang JSON files) when read with getString().
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }

    /** getStyle() */
    Style m_7383_();

    /** getSiblings() */
    List<Component> m_7360_();

    /** copy() */
    MutableComponent m_6881_();

    /** The text of this component alone (translated, arguments filled in), without siblings. */
    String contentsString();

    /** getString(): the translated text with all siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }
}
