// Stand-in for Minecraft's Button (stubs/): a widget that runs its press action on a left click or
// on Enter/Space while focused; built through Button.m_253074_(...) as the mod does.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress f_93717_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    // builder
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    // onPress
    public void m_5691_() {
        this.f_93717_.m_93750_(this);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        this.m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.f_93623_ && this.f_93624_ && CommonInputs.m_278691_(keyCode)) {
            // No sound plays here in this stub, unlike Minecraft's button click.
            this.m_7435_(Minecraft.m_91087_().m_91106_());
            this.m_5691_();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int color = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        // Only the label is drawn here; Minecraft also draws the button's background texture.
        this.m_280372_(g, Minecraft.m_91087_().f_91062_, 2, color | 0xFF000000);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narrates the bare message, where Minecraft wraps it as button narration and adds usage
        // hints.
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
    }

    public interface OnPress {
        // onPress
        void m_93750_(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        // bounds
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        // build
        public Button m_253136_() {
            return new Button(this.x, this.y, this.width, this.height, this.message, this.onPress);
        }
    }
}
