// Stand-in for Minecraft's Tooltip (stubs/): holds the text a widget shows on hover.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    // create
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** Host-facing: the tooltip text. */
    public Component getMessage() {
        return this.message;
    }
}
