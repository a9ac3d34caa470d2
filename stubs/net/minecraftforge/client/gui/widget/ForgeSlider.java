// Stand-in for Forge's ForgeSlider (stubs/): a slider over [min, max] snapped to a step, whose label
// is prefix + value + suffix. A click or drag sets the value from the mouse x; Left/Right step it.
package net.minecraftforge.client.gui.widget;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class ForgeSlider extends AbstractSliderButton {
    protected final Component prefix;
    protected final Component suffix;
    protected final double minValue;
    protected final double maxValue;
    protected final double stepSize;
    protected final int precision;
    protected final boolean drawString;

    public ForgeSlider(int x, int y, int width, int height, Component prefix, Component suffix,
                       double minValue, double maxValue, double currentValue, double stepSize,
                       int precision, boolean drawString) {
        super(x, y, width, height, Component.m_237119_(), 0.0);
        this.prefix = prefix;
        this.suffix = suffix;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = Math.abs(stepSize);
        this.precision = precision;
        this.drawString = drawString;
        this.f_93577_ = this.toFraction(currentValue);
        this.m_5695_();
    }

    private double toFraction(double value) {
        if (this.maxValue == this.minValue) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (value - this.minValue) / (this.maxValue - this.minValue)));
    }

    /**
     * The value: snapped to the nearest step from min, clamped to [min, max], and rounded to the
     * precision's decimals, so 0.1 steps give 0.3 and not 0.30000000000000004.
     */
    public double getValue() {
        double v = this.minValue + this.f_93577_ * (this.maxValue - this.minValue);
        if (this.stepSize > 0) {
            v = this.minValue + this.stepSize * Math.round((v - this.minValue) / this.stepSize);
        }
        v = Math.max(Math.min(this.minValue, this.maxValue), Math.min(Math.max(this.minValue, this.maxValue), v));
        double scale = Math.pow(10, Math.max(0, this.precision));
        return Math.round(v * scale) / scale;
    }

    /** Sets the value (clamped and snapped); applyValue runs if it changed. */
    public void setValue(double value) {
        this.setFraction(this.toFraction(value));
    }

    /** The value with the precision's decimals, e.g. "0.30" for precision 2, "7" for 0. */
    public String getValueString() {
        return String.format("%." + Math.max(0, this.precision) + "f", this.getValue());
    }

    /** Snaps the fraction to the step so the knob sits on the value shown. */
    @Override
    protected void setFraction(double fraction) {
        double old = this.getValue();
        this.f_93577_ = Math.max(0.0, Math.min(1.0, fraction));
        this.f_93577_ = this.toFraction(this.getValue());
        if (this.getValue() != old) {
            this.m_5697_();
        }
        this.m_5695_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_ || (keyCode != KEY_LEFT && keyCode != KEY_RIGHT)) {
            return false;
        }
        if (this.stepSize <= 0) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        this.setValue(this.getValue() + (keyCode == KEY_LEFT ? -this.stepSize : this.stepSize));
        return true;
    }

    @Override
    protected void m_5697_() {
    }

    @Override
    protected void m_5695_() {
        if (this.drawString) {
            this.m_93666_(Component.m_237113_(this.prefix.getString() + this.getValueString() + this.suffix.getString()));
        } else {
            this.m_93666_(Component.m_237119_());
        }
    }
}
