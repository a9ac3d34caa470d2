// Stand-in for Minecraft's AbstractContainerScreen (stubs/): only the members the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen extends Screen {

    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    // renderSlotHighlight: draws nothing here
    public static void m_280359_(GuiGraphics g, int x, int y, int blitOffset) {
    }
}
