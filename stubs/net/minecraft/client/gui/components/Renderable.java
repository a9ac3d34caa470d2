// Stand-in for Minecraft's Renderable (stubs/): something a screen draws each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    // render
    void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick);
}
