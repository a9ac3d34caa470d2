/*
 * Draws a tooltip that shows one battery stack inside a slot frame cut from the bundle GUI
 * texture. The constructor keeps the stack from the tooltip record. The draw method fills the
 * interior, draws the stack over it when non-empty, then draws the frame, all through the private
 * blit helper.
 */
package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.item.FlashlightBatteryTooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class FlashlightBatteryClientTooltip implements ClientTooltipComponent {
    private static final ResourceLocation BUNDLE_TEXTURE = new ResourceLocation("textures/gui/container/bundle.png");
    private static final int TEX_SIZE = 128;

    private final ItemStack battery;

    public FlashlightBatteryClientTooltip(FlashlightBatteryTooltip tooltip) {
        this.battery = tooltip.battery();
    }

    @Override
    public int m_142069_(Font font) {
        return 20; // slot interior is 18px + 1px border on each side
    }

    @Override
    public int m_142103_() {
        return 26;
    }

    @Override
    public void m_183452_(Font font, int x, int y, GuiGraphics gg) {
        // Interior fill — texture region at (0, 0)
        blit(gg, x + 1, y + 1, 0, 0, 18, 20);

        // Item — offset +2 so the sprite centers in the 18px interior
        if (!battery.m_41619_()) {
            gg.m_280480_(battery, x + 2, y + 2);
            gg.m_280370_(font, battery, x + 2, y + 2);
            AbstractContainerScreen.m_280359_(gg, x + 2, y + 2, 0);
        }

        // Border
        // Top row
        blit(gg, x,      y, 0, 20, 1, 1);
        // The right border sits at x + 19: one border pixel plus the 18-pixel interior.
        blit(gg, x + 19, y, 0, 20, 1, 1);
        blit(gg, x + 1,  y, 0, 20, 18, 1);
        // Left and right columns
        blit(gg, x,      y + 1, 0, 18, 1, 20);
        // The columns span y + 1 to y + 20, matching the 20-pixel-tall interior fill, so the
        // bottom row lands at y + 21.
        blit(gg, x + 19, y + 1, 0, 18, 1, 20);
        // Bottom row
        blit(gg, x,      y + 21, 0, 60, 1, 1);
        blit(gg, x + 19, y + 21, 0, 60, 1, 1);
        blit(gg, x + 1,  y + 21, 0, 60, 18, 1);
    }

    private void blit(GuiGraphics gg, int x, int y, int u, int v, int w, int h) {
        // Passing TEX_SIZE for both sheet dimensions makes u and v texel coordinates in a 128 by
        // 128 image.
        gg.m_280398_(BUNDLE_TEXTURE, x, y, 0, u, v, w, h, TEX_SIZE, TEX_SIZE);
    }
}
