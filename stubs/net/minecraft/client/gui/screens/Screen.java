// Stand-in for Minecraft's Screen (stubs/): keeps its widgets and routes mouse, scroll and key input
// to them as vanilla does (children in order, the focused child, active/visible); draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_TAB = 258;
    private static final int MOD_SHIFT = 1;

    // title
    protected final Component f_96539_;
    // minecraft
    protected Minecraft f_96541_;
    // font
    protected Font f_96547_;
    // width, height (gui-scaled)
    public int f_96543_;
    public int f_96544_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean screenFocused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // getTitle
    public Component m_96636_() {
        return this.f_96539_;
    }

    /**
     * init(Minecraft, width, height): called when the screen is opened (Minecraft.setScreen) or the
     * window is resized. Clears the widgets and the focus, then runs the screen's own init.
     */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.m_169413_();
        this.m_7522_(null);
        this.m_7856_();
    }

    // init: the screen adds its widgets here
    protected void m_7856_() {
    }

    // addRenderableWidget: a child that Screen.render also draws
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    // addWidget: a child that takes input; the screen draws it itself
    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        this.children.add(widget);
        return widget;
    }

    // removeWidget
    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable r) {
            this.renderables.remove(r);
        }
        this.children.remove(widget);
        if (this.focused == widget) {
            this.m_7522_(null);
        }
    }

    // clearWidgets
    protected void m_169413_() {
        this.renderables.clear();
        this.children.clear();
        this.m_7522_(null);
    }

    /** children: every widget that takes input, in the order added (host-facing too). */
    public List<? extends GuiEventListener> m_6702_() {
        return this.children;
    }

    // getFocused
    public GuiEventListener m_7222_() {
        return this.focused;
    }

    // setFocused(child): the old child loses focus, the new one gains it
    public void m_7522_(GuiEventListener child) {
        if (this.focused == child) {
            return;
        }
        if (this.focused != null) {
            this.focused.m_93692_(false);
        }
        this.focused = child;
        if (child != null) {
            child.m_93692_(true);
        }
    }

    // isDragging
    public boolean m_7282_() {
        return this.dragging;
    }

    // setDragging
    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    // getChildAt: the first child under the mouse
    public Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : this.children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : this.renderables) {
            r.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    // renderBackground: the dim background, not drawn here
    public void m_280273_(GuiGraphics g) {
    }

    // The first child that takes the click gets the focus; a left click starts a drag.
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : this.children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(child);
                if (button == 0) {
                    this.m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    // The release ends the drag and goes to the child under the mouse.
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        this.m_7897_(false);
        return this.m_94729_(mouseX, mouseY).filter(c -> c.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    // A drag goes to the focused child while the left button is held.
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.focused != null && this.dragging && button == 0
                && this.focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    // Scrolling goes to the child under the mouse.
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return this.m_94729_(mouseX, mouseY).filter(c -> c.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    // Escape closes the screen; other keys go to the focused child. Tab that the child leaves moves
    // the focus to the next active, visible widget (Shift+Tab: the previous one), wrapping around.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && this.m_6913_()) {
            this.m_7379_();
            return true;
        }
        if (this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Only Tab moves the focus here; Minecraft's Screen also moves it with the arrow keys.
        return keyCode == KEY_TAB && this.focusNext((modifiers & MOD_SHIFT) != 0 ? -1 : 1);
    }

    private boolean focusNext(int direction) {
        int n = this.children.size();
        int start = this.focused != null ? this.children.indexOf(this.focused) : direction > 0 ? -1 : n;
        for (int i = 1; i <= n; i++) {
            GuiEventListener child = this.children.get(Math.floorMod(start + direction * i, n));
            if (child != this.focused && child instanceof AbstractWidget w && w.f_93623_ && w.f_93624_) {
                this.m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {
        this.screenFocused = focused;
    }

    @Override
    public boolean m_93696_() {
        return this.screenFocused;
    }

    // shouldCloseOnEsc
    public boolean m_6913_() {
        return true;
    }

    // onClose: back to no screen
    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    // removed: the screen is being replaced or closed
    public void m_7861_() {
    }

    // isPauseScreen
    public boolean m_7043_() {
        return true;
    }
}
