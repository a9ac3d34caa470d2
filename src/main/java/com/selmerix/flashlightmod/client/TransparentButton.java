/*
 * Push button that draws itself through FlashlightGuiStyle and runs its OnPress action, after a
 * sound, on a left click or an accepted key, but only while f_93623_ and f_93624_ are both set.
 */
package com.selmerix.flashlightmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.CommonInputs;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Push button rendered as a translucent panel instead of the vanilla textured sprite, matching
 * {@link TransparentCycleButton}. A left click or keyboard activation runs the press action.
 */
@OnlyIn(Dist.CLIENT)
public class TransparentButton extends AbstractWidget {

    /** Action run when the button is pressed; receives the pressed button. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(TransparentButton button);
    }

    /**
     * Called once per press, after the sound in press().
     */
    private final OnPress onPress;

    public TransparentButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    private void press() {
        // The sound is played before the action, so it still plays if the action closes the
        // screen.
        this.m_7435_(Minecraft.m_91087_().m_91106_());
        this.onPress.onPress(this);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returning false lets the screen offer the click to other widgets when this one is
        // inactive, hidden or missed.
        if (!this.f_93623_ || !this.f_93624_ || !this.m_93680_(mouseX, mouseY)) {
            return false;
        }
        // Only the left button presses, as with a vanilla button.
        if (button == 0) {
            this.press();
            return true;
        }
        // Any button other than the left one returns false, even over the widget.
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only keys accepted by CommonInputs.m_278691_ press the button.
        if (this.f_93623_ && this.f_93624_ && CommonInputs.m_278691_(keyCode)) {
            this.press();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FlashlightGuiStyle.drawWidgetPanel(g, this.m_252754_(), this.m_252907_(),
                this.m_5711_(), this.m_93694_(), this.m_198029_(), this.f_93623_);

        // Inactive text is grey; 255 << 24 fills the alpha byte, so 0xFFFFFF becomes 0xFFFFFFFF,
        // fully opaque.
        int color = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        this.m_280372_(g, Minecraft.m_91087_().f_91062_, 4, color | (255 << 24));
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
        // The usage hint is narrated only while f_93623_ is set.
        if (this.f_93623_) {
            output.m_169146_(NarratedElementType.USAGE, Component.m_237115_("narration.button.usage.hovered"));
        }
    }
}
