package com.selmerix.flashlightmod.client;

import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Drawing helpers for the flashlight screens and widgets such as {@link TransparentCycleButton}. Owns the
 * flashlight color palette — both the general GUI chrome and the slider fill, which matches the
 * player-configured flashlight beam color ({@code LIGHT_COLOR} in {@link FlashlightClientConfig}).
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightGuiStyle {

    /** Dim background overlay colour (#232323, alpha 0x4F). */
    public static final int BACKGROUND_OVERLAY = 0x4F232323;

    // Widget panel: near-black neutral, slightly brightened on hover.
    private static final int PANEL_NORMAL   = 0x60141419; // #141419, 38%
    private static final int PANEL_HOVERED  = 0x8C242432; // #242432, 55%
    private static final int PANEL_INACTIVE = 0x40101014; // #101014, 25%
    private static final int BORDER               = 0x50FFFFFF; // white, ~31% alpha
    /**
     * The top alpha byte shifted left by 24, giving 0x80000000 | rgb, is about 50% opacity.
     */
    private static final int PROGRESS_ALPHA       =     0x80; // slider fill alpha

    private FlashlightGuiStyle() {
    }

    /**
     * Draws a widget panel (transparent fill + 1px translucent white border) over the rect
     * {@code [x, x+w) x [y, y+h)}.
     */
    public static void drawWidgetPanel(GuiGraphics g, int x, int y, int w, int h, boolean hovered, boolean active) {
        // Inactive takes precedence over hovered.
        int fill = !active ? PANEL_INACTIVE : hovered ? PANEL_HOVERED : PANEL_NORMAL;
        g.m_280509_(x, y, x + w, y + h, fill);
        // 1px border.
        g.m_280509_(x,         y,         x + w,     y + 1,     BORDER);
        g.m_280509_(x,         y + h - 1, x + w,     y + h,     BORDER);
        g.m_280509_(x,         y,         x + 1,     y + h,     BORDER);
        g.m_280509_(x + w - 1, y,         x + w,     y + h,     BORDER);
    }

    /**
     * Draws the panel and fills it from the left up to {@code fraction * (w - 2)} pixels with the
     * configurable flashlight beam colour at 50% alpha. Pass the slider value (0-1).
     */
    public static void drawSliderPanel(GuiGraphics g, int x, int y, int w, int h, float fraction, boolean hovered, boolean active) {
        drawWidgetPanel(g, x, y, w, h, hovered, active);
        // The fraction is clamped to [0,1] and spans the interior between the borders. Example:
        // w=102 and fraction 0.5 give a 50px fill.
        int fillW = Math.round((w - 2) * Math.max(0f, Math.min(1f, fraction)));
        if (fillW > 0) {
            g.m_280509_(x + 1, y + 1, x + 1 + fillW, y + h - 1, progressFillColor());
        }
    }

    /**
     * Current flashlight beam colour from {@link FlashlightClientConfig} with the fixed slider fill
     * alpha. Read fresh on every call, not cached, so config edits take effect immediately.
     */
    private static int progressFillColor() {
        // Config components are assumed to be in [0,1]. A value outside that range would carry
        // over into the neighbouring colour byte.
        int r = Math.round(FlashlightClientConfig.LIGHT_COLOR_R.get().floatValue() * 255f);
        int g = Math.round(FlashlightClientConfig.LIGHT_COLOR_G.get().floatValue() * 255f);
        int b = Math.round(FlashlightClientConfig.LIGHT_COLOR_B.get().floatValue() * 255f);
        return (PROGRESS_ALPHA << 24) | (r << 16) | (g << 8) | b;
    }
}
