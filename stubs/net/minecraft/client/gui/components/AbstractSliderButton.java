// Stand-in for Minecraft's AbstractSliderButton (stubs/): a widget holding a value from 0 to 1 that a
// click or a drag sets from the mouse x, and Left/Right keys nudge while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected static final int KEY_RIGHT = 262;
    protected static final int KEY_LEFT = 263;

    // value, 0 to 1
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    // applyValue: the slider value changed
    protected abstract void m_5697_();

    // updateMessage
    protected abstract void m_5695_();

    /** Sets the 0-1 value from the mouse x: the knob's 8 px leave 4 px at each end. */
    protected void setValueFromMouse(double mouseX) {
        this.setFraction((mouseX - (this.m_252754_() + 4)) / (double) (this.m_5711_() - 8));
    }

    /** Sets the 0-1 value, clamped; the hooks run only when it changed. */
    protected void setFraction(double fraction) {
        double old = this.f_93577_;
        this.f_93577_ = Math.max(0.0, Math.min(1.0, fraction));
        if (old != this.f_93577_) {
            this.m_5697_();
        }
        this.m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        this.setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        this.setValueFromMouse(mouseX);
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        this.m_7435_(Minecraft.m_91087_().m_91106_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Here the arrows nudge the value at once. In Minecraft, Enter or Space must first let the
        // arrows change the value.
        if (!this.f_93623_ || !this.f_93624_ || (keyCode != KEY_LEFT && keyCode != KEY_RIGHT)) {
            return false;
        }
        double step = (keyCode == KEY_LEFT ? -1.0 : 1.0) / (this.m_5711_() - 8);
        this.setFraction(this.f_93577_ + step);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int color = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        this.m_280372_(g, Minecraft.m_91087_().f_91062_, 2, color | 0xFF000000);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
    }
}
