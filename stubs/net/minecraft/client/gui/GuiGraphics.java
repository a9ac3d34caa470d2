// Stand-in for Minecraft's GuiGraphics (stubs/): draws nothing; it records the text drawn through
// it, so the host can print what a screen or overlay shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {

    /** One piece of text drawn at a position (x is the left edge). */
    public record DrawnText(String text, int x, int y, int color) {}

    private final List<DrawnText> drawnText = new ArrayList<>();

    /** Host-facing: the text drawn since the last clear, in drawing order. */
    public List<DrawnText> drawnText() {
        return this.drawnText;
    }

    /** Host-facing: forgets the recorded text. */
    public void clearDrawnText() {
        this.drawnText.clear();
    }

    private int record(Font font, String text, int x, int y, int color) {
        this.drawnText.add(new DrawnText(text, x, y, color));
        return x + font.m_92895_(text);
    }

    // fill
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    // fillGradient
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    // enableScissor
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    // disableScissor
    public void m_280618_() {
    }

    // drawCenteredString(Font, Component, centerX, y, color)
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        record(font, s, centerX - font.m_92895_(s) / 2, y, color);
    }

    // drawCenteredString(Font, String, centerX, y, color)
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        record(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    // drawString(Font, String, x, y, color, dropShadow); returns the x after the text
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return record(font, text, x, y, color);
    }

    // drawString(Font, String, x, y, color) with a shadow
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return record(font, text, x, y, color);
    }

    // renderItem
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    // renderItemDecorations (count and bar)
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    // blit(texture, x, y, blitOffset, u, v, width, height, textureWidth, textureHeight)
    public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v,
                          int width, int height, int textureWidth, int textureHeight) {
    }
}
