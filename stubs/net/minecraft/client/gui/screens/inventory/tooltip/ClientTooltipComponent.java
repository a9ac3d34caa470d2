// Stand-in for Minecraft's ClientTooltipComponent (stubs/): one part of a tooltip, sized and drawn by
// the tooltip. Only the members the mod implements.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface ClientTooltipComponent {
    // getHeight
    int m_142103_();

    // getWidth
    int m_142069_(Font font);

    // renderImage
    default void m_183452_(Font font, int x, int y, GuiGraphics g) {
    }
}
