// Stand-in for Minecraft's AbstractWidget (stubs/): a rectangle with a message that takes mouse and
// key input as vanilla's does. Drawing goes to GuiGraphics, which draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    // active: takes input
    public boolean f_93623_ = true;
    // visible: drawn and takes input
    public boolean f_93624_ = true;
    // isHovered, set on each render
    protected boolean f_93622_;
    private int x;
    private int y;
    protected int f_93618_;
    protected int f_93619_;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    // getX
    public int m_252754_() {
        return this.x;
    }

    // getY
    public int m_252907_() {
        return this.y;
    }

    // setX
    public void m_252865_(int x) {
        this.x = x;
    }

    // setY
    public void m_253211_(int y) {
        this.y = y;
    }

    // getWidth
    public int m_5711_() {
        return this.f_93618_;
    }

    // getHeight
    public int m_93694_() {
        return this.f_93619_;
    }

    // setMessage
    public void m_93666_(Component message) {
        this.message = message;
    }

    // getMessage
    public Component m_6035_() {
        return this.message;
    }

    // setTooltip
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Host-facing: the tooltip set on this widget, or null. */
    public Tooltip getTooltip() {
        return this.tooltip;
    }

    /** Host-facing: the text this widget shows (its message; an edit box shows its value). */
    public String getShownText() {
        return this.message.getString();
    }

    // isHovered (as of the last render)
    public boolean m_274382_() {
        return this.f_93622_;
    }

    // isHoveredOrFocused
    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return this.focused;
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.f_93618_ && mouseY < this.y + this.f_93619_;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!this.f_93624_) {
            return;
        }
        this.f_93622_ = inBounds(mouseX, mouseY);
        // Here the tooltip is never shown. Minecraft's render schedules it while the widget is
        // hovered or focused.
        this.m_87963_(g, mouseX, mouseY, partialTick);
    }

    // renderWidget
    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    // renderScrollingString: the message centred in the widget, inside the given margin
    protected void m_280372_(GuiGraphics g, Font font, int margin, int color) {
        // Here wide text is neither clipped nor scrolled, and the margin is ignored. Minecraft
        // scrolls text that overflows inside the margin.
        g.m_280653_(font, this.m_6035_(), this.x + this.f_93618_ / 2, this.y + (this.f_93619_ - font.f_92710_) / 2, color);
    }

    // playDownSound: the click sound is vanilla's own and is not played here
    public void m_7435_(SoundManager soundManager) {
    }

    // clicked: active, visible and inside the bounds
    protected boolean m_93680_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && inBounds(mouseX, mouseY);
    }

    // isValidClickButton: the left button
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    // onClick
    public void m_5716_(double mouseX, double mouseY) {
    }

    // onRelease
    public void m_7691_(double mouseX, double mouseY) {
    }

    // onDrag
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93623_ || !this.f_93624_ || !this.m_7972_(button) || !this.m_93680_(mouseX, mouseY)) {
            return false;
        }
        this.m_7435_(Minecraft.m_91087_().m_91106_());
        this.m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!this.m_7972_(button)) {
            return false;
        }
        this.m_7691_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!this.m_7972_(button)) {
            return false;
        }
        this.m_7212_(mouseX, mouseY, dragX, dragY);
        return true;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && inBounds(mouseX, mouseY);
    }

    // createNarrationMessage
    protected Component m_5646_() {
        return this.m_6035_();
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        this.m_168797_(output);
    }

    // updateWidgetNarration
    protected abstract void m_168797_(NarrationElementOutput output);
}
