/*
 * Cycling widget that keeps an index into a fixed list and the value at that index in step; each
 * click, scroll or key press moves the index with wrap-around, rebuilds the label from name and
 * value, and reports the new value through onValueChange. syncDisplay lets outside code set the
 * shown value without firing that callback. It draws itself with
 * FlashlightGuiStyle.drawWidgetPanel instead of a texture, greys its text when inactive, and
 * narrates the value the next forward step would pick.
 */
package com.selmerix.flashlightmod.client;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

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
 * Cycling "button" rendered as a translucent panel instead of the vanilla textured sprite. Clicking
 * (right-click goes backwards), mouse wheel, and keyboard activation all cycle through the configured
 * list of values.
 */
@OnlyIn(Dist.CLIENT)
public class TransparentCycleButton<T> extends AbstractWidget {

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final BiConsumer<TransparentCycleButton<T>, T> onValueChange;
    /**
     * Position of value in values; every update sets both together.
     */
    private int index;
    private T value;

    /**
     * Same as the full constructor with no label override.
     */
    public TransparentCycleButton(
            int x,
            int y,
            int width,
            int height,
            Component name,
            List<T> values,
            T initialValue,
            Function<T, Component> valueStringifier,
            BiConsumer<TransparentCycleButton<T>, T> onValueChange
    ) {
        this(x, y, width, height, name, values, initialValue, valueStringifier, onValueChange, null);
    }

    /**
     * values must not be empty, since the first entry is read when initialValue is not in the
     * list. The override replaces the generated label only until the next cycle or syncDisplay
     * without an override rebuilds it.
     */
    public TransparentCycleButton(
            int x,
            int y,
            int width,
            int height,
            Component name,
            List<T> values,
            T initialValue,
            Function<T, Component> valueStringifier,
            BiConsumer<TransparentCycleButton<T>, T> onValueChange,
            Component initialMessageOverride
    ) {
        super(x, y, width, height, Component.m_237119_());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.index = values.indexOf(initialValue);
        if (this.index < 0) {
            this.index = 0;
        }
        this.value = values.get(this.index);
        this.updateMessage();

        if (initialMessageOverride != null) {
            this.m_93666_(initialMessageOverride);
        }
    }

    public T getValue() {
        return this.value;
    }

    // Sync from an external source — re-derives the index so subsequent click/wheel cycling
    // advances from this value, not a stale index.
    public void syncDisplay(T newValue, Component messageOverride) {
        // A value not in the list leaves index and value as they were, while the label is still
        // replaced; no callback fires here, unlike cycle.
        int newIndex = this.values.indexOf(newValue);
        if (newIndex >= 0) {
            this.index = newIndex;
            this.value = newValue;
        }
        if (messageOverride != null) {
            this.m_93666_(messageOverride);
        } else {
            this.updateMessage();
        }
    }

    private void updateMessage() {
        this.m_93666_(Component.m_237110_("options.generic_value", this.name, this.valueStringifier.apply(this.value)));
    }

    private void cycle(int direction) {
        // floorMod wraps both ways: with 3 values, index 2 plus 1 gives 0 and index 0 minus 1
        // gives 2, where % would give -1 and values.get would throw.
        this.index = Math.floorMod(this.index + direction, this.values.size());
        this.value = this.values.get(this.index);
        this.updateMessage();
        // The callback runs after the label is rebuilt, so it sees the new value and can replace
        // the label, for example through syncDisplay.
        this.onValueChange.accept(this, this.value);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93623_ || !this.f_93624_ || !this.m_93680_(mouseX, mouseY)) {
            return false;
        }
        // Only buttons 0 and 1 cycle; any other button returns false, so the screen can offer it
        // to other widgets.
        if (button == 0 || button == 1) {
            this.m_7435_(Minecraft.m_91087_().m_91106_());
            // Right-click cycles backwards.
            this.cycle(button == 0 ? 1 : -1);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.f_93623_ || !this.f_93624_ || !this.m_274382_()) {
            return false;
        }
        // Positive delta steps backward and any other delta, including zero, steps forward.
        this.cycle(delta > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keyboard activation only steps forward; there is no key for going back.
        if (this.f_93623_ && this.f_93624_ && CommonInputs.m_278691_(keyCode)) {
            this.m_7435_(Minecraft.m_91087_().m_91106_());
            this.cycle(1);
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FlashlightGuiStyle.drawWidgetPanel(g, this.m_252754_(), this.m_252907_(),
                this.m_5711_(), this.m_93694_(), this.m_198029_(), this.f_93623_);

        // The same flag passed as active to drawWidgetPanel picks white or grey text, and OR-ing
        // 255 << 24 forces full alpha so the text is never drawn transparent.
        int color = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        this.m_280372_(g, Minecraft.m_91087_().f_91062_, 4, color | (255 << 24));
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
        if (this.f_93623_) {
            // Uses the same wrap-around as cycle(1): with 3 values at index 2, the first value is
            // the one announced.
            T next = this.values.get(Math.floorMod(this.index + 1, this.values.size()));
            output.m_169146_(NarratedElementType.USAGE, Component.m_237110_(
                    "narration.cycle_button.usage.hovered",
                    this.valueStringifier.apply(next)
            ));
        }
    }
}
