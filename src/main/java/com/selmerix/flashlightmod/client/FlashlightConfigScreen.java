/*
 * Builds a three-tab settings screen whose controls read the current FlashlightClientConfig values
 * when they are created and write changes back through callbacks. A preset cycle button applies
 * one Preset row to a fixed set of twelve settings. On every render it checks which row, if any,
 * the live config matches. Each content widget gets a natural Y inside a virtual column, which is
 * then shifted by scrollOffset below CONTENT_TOP; widgets that leave the band between CONTENT_TOP
 * and the footer are hidden or made inactive. CommitSlider instances hold pending values, which
 * the screen flushes on mouse release, in m_7861_, and before discarding widgets on a tab switch
 * or full rebuild.
 */
package com.selmerix.flashlightmod.client;

import com.selmerix.flashlightmod.client.render.FlashlightRenderManager;
import com.selmerix.flashlightmod.client.render.FlashlightVideoManager;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ForgeSlider;

/**
 * Tabbed config screen with category tabs, presets, and scrollable content.
 */
@OnlyIn(Dist.CLIENT)
public class FlashlightConfigScreen extends Screen {

    /**
     * Screen passed to f_96541_.m_91152_ by the Done button; stored once in the constructor and
     * not checked for null here.
     */
    private final Screen parent;

    /**
     * Width shared by every content control and the preset button; the centring formula f_96543_ /
     * 2 - BTN_W / 2 puts them 35 px from the left when f_96543_ is 320 (160 - 125).
     */
    private static final int BTN_W = 250;
    /**
     * Height of every row; updateWidgetPositions and the section-label visibility test also use it
     * as the assumed height of each content item, labels included.
     */
    private static final int BTN_H = 20;
    /**
     * Space below each control, since addContent advances by BTN_H + PADDING = 28, and also the
     * margin above the first and below the last item of the scroll column.
     */
    private static final int PADDING = 8;
    /**
     * Extra space added after the last control of a section, before the next section heading.
     */
    private static final int SECTION_GAP = 16;

    // Layout
    private static final int TAB_H = 20;
    /**
     * Y of the tab row; the title is drawn above it at y 3.
     */
    private static final int TITLE_H = 14;
    private static final int TAB_GAP = 2;
    private static final int PRESET_H = 20;
    /**
     * Top of the scrollable band. The preset bar spans TITLE_H + TAB_H + 2 = 36 to 56, so content
     * starts 6 px below it; changing tab or preset sizes means checking this still clears them.
     */
    private static final int CONTENT_TOP = 62;
    /**
     * Height kept at the bottom for Reset and Done; the scroll band and clip end at f_96544_ -
     * FOOTER_H.
     */
    private static final int FOOTER_H = 32;
    /**
     * Pixels scrolled per unit of wheel delta in m_6050_.
     */
    private static final int SCROLL_SPD = 20;
    /**
     * Width of the scrollbar strip at the right edge. The content clip stops SCROLLBAR_W +
     * SCROLLBAR_W / 2 = 6 px short of the right edge, while the bar spans f_96543_ - 5 to f_96543_
     * - 1, so the two never overlap.
     */
    private static final int SCROLLBAR_W = 4;

    // ====== Tabs ======
    private enum Tab {
        /**
         * The ordinal doubles as the index into tabButtons, because buildTabBar adds the buttons
         * in values() order and m_88315_ highlights tabButtons.get(activeTab.ordinal()).
         */
        LIGHTING("flashlightmod.config.tab.lighting"),
        VISUALS("flashlightmod.config.tab.visuals"),
        EXPERIMENTAL("flashlightmod.config.tab.experimental");

        final String translationKey;
        Tab(String translationKey) { this.translationKey = translationKey; }
    }

    /**
     * Tab whose content is built. rebuildAll keeps it, so a rebuild leaves the user on the same
     * tab; it starts as LIGHTING only when a new screen object is created.
     */
    private Tab activeTab = Tab.LIGHTING;

    // ====== Presets ======
    private enum Preset {
        /**
         * Arguments follow the constructor order: key, shadow map resolution, max shadowed lights,
         * colour shadowed lights, softness, light-POV setup, bloom, dust, dust multiplier,
         * volumetrics, volumetric steps, particle albedo, particle shadows. This is not the field
         * declaration order below. Example: MEDIUM gives 1024, 2 lights, 0 colour lights, softness
         * 0.3, light-POV on, bloom on, dust on, multiplier 0, volumetrics off, 6 steps, particle
         * albedo on, particle shadows off.
         */
        POTATO   ("flashlightmod.config.preset.potato",    256,   0,   0,  0.0, false, false, false,  0, false,  1, false, false),
        VERY_LOW ("flashlightmod.config.preset.very_low",  512,   1,   0,  0.0, true,  false,  true,  0, false,  1, false, false),
        LOW      ("flashlightmod.config.preset.low",       512,   1,   0,  0.0, true,  true,   true,  0, false,  4, false, false),
        MEDIUM   ("flashlightmod.config.preset.medium",    1024,  2,   0, 0.3, true,  true,   true,  0, false,  6, true,  false),
        HIGH     ("flashlightmod.config.preset.high",      1024,  3,   0, 0.3, true,  true,   true,  0, true,   8, true,  false),
        VERY_HIGH("flashlightmod.config.preset.very_high", 2048,  5,   0, 0.3, true,  true,   true,  0, true,  12, true,  true),
        ULTRA    ("flashlightmod.config.preset.ultra",     2048,  6,   0, 0.3, true,  true,   true,  0, true,  14, true,  true),
        EXTREME  ("flashlightmod.config.preset.extreme",   4096,  8,   0, 0.3, true,  true,   true,  0, true,  16, true,  true);

        /**
         * One field per constructor argument. apply and matchesCurrent must cover the same twelve
         * settings, or a preset that was just applied would stop being detected as that preset.
         */
        final String translationKey;
        final int shadowMapRes;
        final int maxShadowedLights;
        final int colorShadowedLights;
        final int dustCountMultiplier;
        final int volumetricSteps;
        final double shadowSoftness;
        final boolean lightPovShadowSetup;
        final boolean bloomEnabled;
        final boolean dustEnabled;
        final boolean volumetricsEnabled;
        final boolean particleAlbedoEnabled;
        final boolean particleShadowsEnabled;

        Preset(String translationKey, int shadowMapRes, int maxShadowedLights,
               int colorShadowedLights, double shadowSoftness, boolean lightPovShadowSetup,
               boolean bloomEnabled, boolean dustEnabled, int dustCountMultiplier,
               boolean volumetricsEnabled, int volumetricSteps, boolean particleAlbedoEnabled,
               boolean particleShadowsEnabled) {
            this.translationKey = translationKey;
            this.shadowMapRes = shadowMapRes; this.maxShadowedLights = maxShadowedLights;
            this.colorShadowedLights = colorShadowedLights; this.shadowSoftness = shadowSoftness;
            this.lightPovShadowSetup = lightPovShadowSetup;
            this.bloomEnabled = bloomEnabled; this.dustEnabled = dustEnabled;
            this.dustCountMultiplier = dustCountMultiplier;
            this.volumetricsEnabled = volumetricsEnabled; this.volumetricSteps = volumetricSteps;
            this.particleAlbedoEnabled = particleAlbedoEnabled;
            this.particleShadowsEnabled = particleShadowsEnabled;
        }

        /**
         * Writes only the twelve preset-covered settings. Light colour, biases, brightness,
         * patterns and the other options keep their values, and matchesCurrent ignores them too.
         */
        void apply() {
            FlashlightClientConfig.SHADOW_MAP_RESOLUTION.set(shadowMapRes);
            FlashlightClientConfig.MAX_SHADOWED_LIGHTS.set(maxShadowedLights);
            FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.set(colorShadowedLights);
            FlashlightClientConfig.SHADOW_SOFTNESS.set(shadowSoftness);
            FlashlightClientConfig.LIGHT_POV_SHADOW_SETUP.set(lightPovShadowSetup);
            FlashlightClientConfig.BLOOM_ENABLED.set(bloomEnabled);
            FlashlightClientConfig.DUST_ENABLED.set(dustEnabled);
            FlashlightClientConfig.DUST_COUNT_MULTIPLIER.set(dustCountMultiplier);
            FlashlightClientConfig.VOLUMETRICS_ENABLED.set(volumetricsEnabled);
            FlashlightClientConfig.VOLUMETRIC_STEPS.set(volumetricSteps);
            FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.set(particleAlbedoEnabled);
            FlashlightClientConfig.PARTICLE_SHADOWS_ENABLED.set(particleShadowsEnabled);
        }

        /**
         * True only when all twelve stored values equal this row's. Softness is compared as an
         * exact double, so a value even slightly different from the row's counts as a mismatch.
         */
        boolean matchesCurrent() {
            return FlashlightClientConfig.SHADOW_MAP_RESOLUTION.get() == shadowMapRes
                    && FlashlightClientConfig.MAX_SHADOWED_LIGHTS.get() == maxShadowedLights
                    && FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.get() == colorShadowedLights
                    && FlashlightClientConfig.SHADOW_SOFTNESS.get() == shadowSoftness
                    && FlashlightClientConfig.LIGHT_POV_SHADOW_SETUP.get() == lightPovShadowSetup
                    && FlashlightClientConfig.BLOOM_ENABLED.get() == bloomEnabled
                    && FlashlightClientConfig.DUST_ENABLED.get() == dustEnabled
                    && FlashlightClientConfig.DUST_COUNT_MULTIPLIER.get() == dustCountMultiplier
                    && FlashlightClientConfig.VOLUMETRICS_ENABLED.get() == volumetricsEnabled
                    && FlashlightClientConfig.VOLUMETRIC_STEPS.get() == volumetricSteps
                    && FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.get() == particleAlbedoEnabled
                    && FlashlightClientConfig.PARTICLE_SHADOWS_ENABLED.get() == particleShadowsEnabled;
        }

        /**
         * Scans in declaration order and returns the first full match, or null when no row
         * matches. Every pair of rows differs in at least one of the twelve values, so at most one
         * row can match.
         */
        static Preset detectCurrent() {
            for (Preset p : values()) if (p.matchesCurrent()) return p;
            return null;
        }
    }

    // ====== Widget tracking ======
    private record Managed(AbstractWidget widget, int naturalY) {}
    /**
     * Every scrollable control with its natural Y. updateWidgetPositions and the render loop walk
     * this list, and switchTab removes exactly these widgets from the screen.
     */
    private final List<Managed> contentWidgets = new ArrayList<>();
    /**
     * Filled in Tab.values() order, so index i holds the button for the tab with ordinal i.
     */
    private final List<AbstractWidget> tabButtons = new ArrayList<>();
    /**
     * Reset then Done; drawn after the content clip ends, so scrolling never cuts them off.
     */
    private final List<AbstractWidget> footerButtons = new ArrayList<>();
    /**
     * Kept so refreshPresetDisplay can change the button's label without rebuilding the preset
     * bar; null until buildPresetBar runs.
     */
    private TransparentCycleButton<Preset> presetButton;
    /**
     * Result of the last detection, where null means the config matches no row.
     * refreshPresetDisplay touches the button only when a new detection differs from this.
     */
    private Preset lastDetectedPreset;
    // Sliders of the current tab whose pending values still need committing
    private final List<CommitSlider> commitSliders = new ArrayList<>();

    private record SectionLabel(String text, int naturalY) {}
    /**
     * Section headings of the current tab. They are not widgets: m_88315_ draws each at its
     * natural Y shifted by the scroll offset.
     */
    private final List<SectionLabel> sectionLabels = new ArrayList<>();

    /**
     * Pixels the content column is scrolled up. m_6050_ keeps it between 0 and getMaxScroll(), and
     * each rebuild or tab switch resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Height of the current tab's column, including PADDING at top and bottom; it sets the scroll
     * limit and the scrollbar thumb size.
     */
    private int totalContentH = 0;

    public FlashlightConfigScreen(Screen parent) {
        super(Component.m_237115_("flashlightmod.config.title"));
        this.parent = parent;
    }

    /**
     * Each call rebuilds every widget from the current config values and starts at the top,
     * discarding any previous scroll position.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        scrollOffset = 0;
        rebuildAll();
    }

    /**
     * Also called with the current tab to refresh the controls after a preset or reset changes
     * config, because controls read config only when they are created.
     */
    private void switchTab(Tab tab) {
        activeTab = tab;
        scrollOffset = 0;
        // Pending values must be committed while the old sliders are still tracked.
        // flushPendingSliders also empties commitSliders, so addContent registers only the new
        // tab's sliders.
        flushPendingSliders();
        // Remove only the old content widgets; tab, preset and footer widgets stay.
        for (Managed m : contentWidgets) this.m_169411_(m.widget());
        // Tracking lists are emptied before buildContent, so the new tab's widgets and headings
        // never mix with the old ones.
        contentWidgets.clear();
        sectionLabels.clear();
        buildContent();
    }

    private void rebuildAll() {
        flushPendingSliders();  // commit pending values before the widgets are cleared
        this.m_169413_();
        // Cleared right after the widgets are removed, so no list keeps a widget that the screen
        // no longer holds.
        contentWidgets.clear();
        tabButtons.clear();
        footerButtons.clear();
        sectionLabels.clear();

        // Tabs, preset bar, content, then footer; each builder adds its widgets to its own
        // tracking list, and m_88315_ draws from those lists.
        buildTabBar();
        buildPresetBar();
        buildContent();
        buildDoneButton();
    }

    /**
     * Defaults are restored first and MEDIUM is applied on top, so the twelve preset-covered
     * settings end at MEDIUM's values and the preset button then detects MEDIUM. switchTab
     * rebuilds the controls so they show the new values.
     */
    private void resetConfig() {
        FlashlightClientConfig.resetToDefaults();
        Preset.MEDIUM.apply();
        switchTab(activeTab);
    }

    // ================================================================
    //  Slider commit: values are committed on drag, keyboard edit,
    //  mouse release, tab switch and screen close.
    // ================================================================

    /** Commits pending slider values and stops tracking the sliders. */
    private void flushPendingSliders() {
        // Commit first, then stop tracking; the reverse order would drop values that were never
        // committed.
        commitAllSliders();
        commitSliders.clear();
    }

    /**
     * Unlike flushPendingSliders, keeps the sliders tracked, because they stay on screen after a
     * mouse release.
     */
    private void commitAllSliders() {
        for (CommitSlider s : commitSliders) s.commitIfChanged();
    }

    // Commit pending slider values on any mouse release.
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Base handling runs first. Then every tracked slider whose value differs from its last
        // commit writes it, whether or not the release happened over a slider.
        boolean handled = super.m_6348_(mouseX, mouseY, button);
        commitAllSliders();
        return handled;
    }

    @Override
    public void m_7861_() {
        // Commit any pending slider values before closing.
        flushPendingSliders();
        // Runs after the flush, so the invalidation comes after the last slider values are
        // written.
        FlashlightRenderManager.invalidateAllShadowCaches();
        super.m_7861_();
    }

    // ----- Tab bar -----

    private void buildTabBar() {
        Tab[] tabs = Tab.values();
        // Splits f_96543_ minus a 10 px margin on each side evenly: at 320 each slot is 300 / 3 =
        // 100 px wide, and integer division drops any remainder on the right.
        int tabW = (f_96543_ - 20) / tabs.length;
        int startX = 10;
        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            // Each button is TAB_GAP narrower than its slot, leaving 2 px between tabs. The lambda
            // captures its own tab, so each button switches to that tab.
            TransparentButton btn = new TransparentButton(
                    startX + i * tabW, TITLE_H, tabW - TAB_GAP, TAB_H,
                    Component.m_237115_(tab.translationKey),
                    b -> switchTab(tab));
            tabButtons.add(btn);
            this.m_7787_(btn);
        }
    }

    // ----- Footer (Done + Reset) -----

    private void buildDoneButton() {
        // Two 110 px buttons plus a 10 px gap make a 230 px group: with f_96543_ 320, startX = 160
        // - 115 = 45, so Reset is at 45 and Done at 165.
        int gap = 10;
        int btnW = 110;
        int startX = f_96543_ / 2 - (btnW * 2 + gap) / 2;
        // Centres the 20 px buttons in the 32 px footer, at f_96544_ - 32 + 6; for example y 214
        // when f_96544_ is 240.
        int y = f_96544_ - FOOTER_H + (FOOTER_H - BTN_H) / 2;

        TransparentButton resetBtn = new TransparentButton(
                startX, y, btnW, BTN_H,
                Component.m_237115_("flashlightmod.config.reset"),
                b -> resetConfig());
        resetBtn.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.reset_tooltip")));
        this.m_7787_(resetBtn);
        footerButtons.add(resetBtn);

        TransparentButton doneBtn = new TransparentButton(
                startX + btnW + gap, y, btnW, BTN_H,
                Component.m_237115_("gui.done"),
                b -> this.f_96541_.m_91152_(parent));
        this.m_7787_(doneBtn);
        footerButtons.add(doneBtn);
    }

    // ----- Preset bar -----

    private void buildPresetBar() {
        // 2 px below the tab row: 14 + 20 + 2 = 36.
        int y = TITLE_H + TAB_H + 2;
        Preset current = Preset.detectCurrent();

        // When no row matches, the button starts on MEDIUM but carries this custom label instead;
        // the label is null whenever a preset was detected.
        Component customLabel = (current == null)
                ? Component.m_237115_("flashlightmod.config.preset_custom") : null;

        TransparentCycleButton<Preset> presetBtn = new TransparentCycleButton<>(
                f_96543_ / 2 - BTN_W / 2, y, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.preset_label"),
                List.of(Preset.values()), current != null ? current : Preset.MEDIUM,
                p -> Component.m_237115_(p.translationKey),
                (btn, p) -> { p.apply(); switchTab(activeTab); },
                customLabel);
        presetBtn.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.preset_tooltip")));
        presetButton = presetBtn;
        // Sets the value refreshPresetDisplay compares against, so the first render does not
        // resync the button for no reason.
        lastDetectedPreset = current;
        this.m_7787_(presetBtn);
    }

    /**
     * Called every frame, so an edit made through any control reaches the preset label by the next
     * frame; detection runs each time, but syncDisplay runs only when the result changed. Example:
     * on MEDIUM, moving shadow casters from 2 to 3 does not reach HIGH, which also differs in
     * volumetrics and steps. Detection returns null, and the button shows MEDIUM with the custom
     * label.
     */
    private void refreshPresetDisplay() {
        if (presetButton == null) return;
        Preset current = Preset.detectCurrent();
        if (current == lastDetectedPreset) return;
        lastDetectedPreset = current;
        if (current != null) {
            presetButton.syncDisplay(current, null);
        } else {
            presetButton.syncDisplay(Preset.MEDIUM,
                    Component.m_237115_("flashlightmod.config.preset_custom"));
        }
    }

    // ================================================================
    //  Content building (delegates to per-tab methods)
    // ================================================================

    private void buildContent() {
        // Column x centred for BTN_W; the natural Y starts below the top padding.
        int cx = f_96543_ / 2 - BTN_W / 2;
        int ny = PADDING;

        // Each tab builder returns the natural Y just past its last item, gaps included.
        switch (activeTab) {
            case LIGHTING -> ny = buildLighting(cx, ny);
            case VISUALS -> ny = buildVisuals(cx, ny);
            case EXPERIMENTAL -> ny = buildExperimental(cx, ny);
        }

        // Adds the bottom padding. Example for Experimental: 8 → heading 36 → 64 → 92 → gap 108 →
        // heading 136 → 164 → gap 180, then 188 in total.
        totalContentH = ny + PADDING;
        // Places the newly built widgets for the current scrollOffset, which every caller of
        // buildContent has reset to 0.
        updateWidgetPositions();
    }

    /**
     * Recomputes each content widget's Y from its natural Y and the scroll offset. f_93624_ is set
     * when any part of the row lies in the band and decides whether m_88315_ draws it. f_93623_ is
     * set only when the whole row fits, and decides whether the widget sees the real mouse
     * position. Example: f_96544_ 240 gives the band 62..208; natural Y 36 at scroll 50 gives
     * screenY 48, so the row is drawn (68 > 62) but not fully inside (48 < 62).
     */
    private void updateWidgetPositions() {
        int visTop = CONTENT_TOP;
        int visBottom = f_96544_ - FOOTER_H;
        for (Managed m : contentWidgets) {
            int screenY = CONTENT_TOP + m.naturalY() - scrollOffset;
            m.widget().m_253211_(screenY);
            boolean partiallyVisible = screenY + BTN_H > visTop && screenY < visBottom;
            boolean fullyVisible = screenY >= visTop && screenY + BTN_H <= visBottom;
            m.widget().f_93624_ = partiallyVisible;
            m.widget().f_93623_ = fullyVisible;
        }
    }

    private int addContent(AbstractWidget w, int cx, int naturalY) {
        w.m_252865_(cx);
        // Provisional Y without scrolling; builders create widgets at y 0, and
        // updateWidgetPositions moves them after the whole tab is built.
        w.m_253211_(CONTENT_TOP + naturalY);
        contentWidgets.add(new Managed(w, naturalY));
        // Registering sliders here means every CommitSlider on the tab takes part in the release,
        // tab-switch and close commit paths without the builders doing anything extra.
        if (w instanceof CommitSlider cs) commitSliders.add(cs);
        this.m_7787_(w);
        // Next natural Y: one 20 px row plus 8 px of spacing.
        return naturalY + BTN_H + PADDING;
    }

    /**
     * ForgeSlider that fires a commit consumer whenever its value changes from the last commit.
     */
    private static final class CommitSlider extends ForgeSlider {
        /**
         * Receives the slider value whenever commitIfChanged sees a change; integer settings cast
         * the double with (int) in their lambdas.
         */
        private final DoubleConsumer commit;
        /**
         * Formats the value text; null falls back to the base formatting in getValueString.
         */
        private final DoubleFunction<String> display;
        /**
         * Value last passed to commit. It starts at the initial value, so creating a slider never
         * writes config.
         */
        private double lastCommitted;

        CommitSlider(int x, int w, int h, Component prefix,
                     double min, double max, double value, double step, int precision,
                     DoubleConsumer commit, DoubleFunction<String> display) {
            // Created at y 0; addContent sets the real position later.
            super(x, 0, w, h, prefix, Component.m_237119_(), min, max, value, step, precision, true);
            this.commit = commit;
            this.display = display;
            // The base constructor built the label before display was set; it is rebuilt with it.
            this.m_5695_();
            // Read back through getValue rather than taken from the value argument, so the first
            // comparison uses whatever the base constructor stored.
            this.lastCommitted = getValue();
        }

        @Override
        protected void m_5697_() { /* values are applied through the commit consumer */ }

        @Override
        public void m_7691_(double mouseX, double mouseY) {
            // The base handler updates the value first, so the commit sees the new value; any step
            // that changes it is written at once.
            super.m_7691_(mouseX, mouseY);
            commitIfChanged();
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            boolean handled = super.m_7933_(keyCode, scanCode, modifiers);
            // Commits only when the base consumed the key, so ignored keys never write config.
            if (handled) commitIfChanged();
            return handled;
        }

        /** Package-private so the screen can commit pending values. */
        void commitIfChanged() {
            // Exact comparison with the last commit. Dragging 2 → 3 → 2 commits 3 and then 2,
            // while repeated calls from release, tab switch or close write nothing when the value
            // is unchanged.
            double v = getValue();
            if (v != lastCommitted) {
                lastCommitted = v;
                commit.accept(v);
            }
        }

        /** Honors the display function passed to the constructor. */
        @Override
        public String getValueString() {
            return display != null ? display.apply(getValue()) : super.getValueString();
        }

        // Draws the slider in the mod's own style.
        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The base m_87963_ is not called; the panel comes entirely from
            // FlashlightGuiStyle.drawSliderPanel and the text from the m_280372_ call below.
            FlashlightGuiStyle.drawSliderPanel(g, this.m_252754_(), this.m_252907_(),
                    this.m_5711_(), this.m_93694_(),
                    (float) this.f_93577_, this.m_198029_(), this.f_93623_);
            // Grey when f_93623_ is false, which updateWidgetPositions sets for rows only partly
            // inside the band. OR-ing 0xFF000000 makes the colour fully opaque.
            int color = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
            this.m_280372_(g, Minecraft.m_91087_().f_91062_, 4, color | 0xFF000000);
        }
    }

    /**
     * Records a heading at the caller's natural Y. Callers then add 28, the same step as one
     * control row, so headings and controls share one grid.
     */
    private void section(String text, int naturalY) {
        sectionLabels.add(new SectionLabel(text, naturalY));
    }

    // ====== Lighting tab ======

    private int buildLighting(int cx, int ny) {
        // The heading takes 28 px, so the first control lands at natural Y 36.
        section(Component.m_237115_("flashlightmod.config.section.surface_lighting").getString(), ny); ny += 28;
        // Boolean options cycle true then false, with labels from CommonComponents::m_130666_. The
        // callback writes config on each click with no pending state, unlike sliders.
        var albedoLighting = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.albedo_lighting"),
                List.of(true, false), FlashlightClientConfig.ALBEDO_LIGHTING.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.ALBEDO_LIGHTING.set(val));
        albedoLighting.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.albedo_lighting")));
        ny = addContent(albedoLighting, cx, ny);
        var particleAlbedo = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.particle_albedo"),
                List.of(true, false), FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.set(val));
        particleAlbedo.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.particle_albedo")));
        // Particle albedo is one of the twelve preset fields, so toggling it can change the preset
        // label on the next frame.
        ny = addContent(particleAlbedo, cx, ny); ny += SECTION_GAP;

        section(Component.m_237115_("flashlightmod.config.section.shadow_casters").getString(), ny); ny += 28;
        // Whole numbers from 0 to 8 with no decimals; the commit casts to int because slider
        // values are doubles.
        var shadowedLights = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.shadow_casters"),
                0, 8, FlashlightClientConfig.MAX_SHADOWED_LIGHTS.get(), 1, 0,
                v -> FlashlightClientConfig.MAX_SHADOWED_LIGHTS.set((int) v), null);
        shadowedLights.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.shadow_casters")));
        ny = addContent(shadowedLights, cx, ny); ny += SECTION_GAP;

        section(Component.m_237115_("flashlightmod.config.section.shadow_quality").getString(), ny); ny += 28;
        // The stored resolution may not be one of the options, so the starting entry is the
        // closest option.
        int[] resOptions = FlashlightClientConfig.SHADOW_MAP_RESOLUTION_OPTIONS;
        int currentRes = FlashlightClientConfig.SHADOW_MAP_RESOLUTION.get();
        // Stays 2 only if the loop body never runs.
        int initialIdx = 2; // fallback index
        int bestDist = Integer.MAX_VALUE;
        // Only a strictly smaller distance replaces the choice, so ties go to the earlier option.
        // Example: stored 1500 with 1024 and 2048 offered picks 1024 (476 against 548).
        for (int i = 0; i < resOptions.length; i++) {
            int d = Math.abs(currentRes - resOptions[i]);
            if (d < bestDist) { bestDist = d; initialIdx = i; }
        }
        var shadowRes = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.shadow_map_resolution"),
                Arrays.stream(resOptions).boxed().collect(Collectors.toList()),
                resOptions[initialIdx],
                val -> Component.m_237110_("flashlightmod.config.shadow_map_value", val),
                (btn, val) -> FlashlightClientConfig.SHADOW_MAP_RESOLUTION.set(val));
        shadowRes.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.shadow_map_resolution")));
        ny = addContent(shadowRes, cx, ny);

        // 0 to 3 in 0.1 steps, shown with one decimal to match; the stored value is also one of
        // the preset fields.
        var shadowSoftness = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.shadow_softness"),
                0.0, 3.0, FlashlightClientConfig.SHADOW_SOFTNESS.get(), 0.1, 1,
                FlashlightClientConfig.SHADOW_SOFTNESS::set,
                v -> String.format("%.1f", v));
        shadowSoftness.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.shadow_softness")));
        ny = addContent(shadowSoftness, cx, ny);

        // Bias sliders use 0.05 steps and two decimals, so every reachable value prints exactly,
        // for example 1.35.
        var biasNormal = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.contact_bias"),
                0.0, 4.0, FlashlightClientConfig.SHADOW_BIAS_NORMAL.get(), 0.05, 2,
                FlashlightClientConfig.SHADOW_BIAS_NORMAL::set,
                v -> String.format("%.2f", v));
        biasNormal.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.contact_bias")));
        ny = addContent(biasNormal, cx, ny);

        var biasSlope = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.slope_bias"),
                0.0, 3.0, FlashlightClientConfig.SHADOW_BIAS_SLOPE.get(), 0.05, 2,
                FlashlightClientConfig.SHADOW_BIAS_SLOPE::set,
                v -> String.format("%.2f", v));
        biasSlope.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.slope_bias")));
        ny = addContent(biasSlope, cx, ny); ny += SECTION_GAP;

        // Shadow culling — sub-section of Shadows
        section(Component.m_237115_("flashlightmod.config.section.shadow_culling").getString(), ny); ny += 28;

        // Each culling toggle writes its setting at once; light-POV setup and particle shadows
        // also take part in preset detection.
        var lightPov = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.light_pov_shadows"),
                List.of(true, false), FlashlightClientConfig.LIGHT_POV_SHADOW_SETUP.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.LIGHT_POV_SHADOW_SETUP.set(val));
        lightPov.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.light_pov_shadows")));
        ny = addContent(lightPov, cx, ny);

        var terrainShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.terrain_shadows"),
                List.of(true, false), FlashlightClientConfig.TERRAIN_SHADOWS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.TERRAIN_SHADOWS_ENABLED.set(val));
        terrainShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.terrain_shadows")));
        ny = addContent(terrainShadows, cx, ny);

        var blockEntityShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.block_entity_shadows"),
                List.of(true, false), FlashlightClientConfig.BLOCK_ENTITY_SHADOWS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.BLOCK_ENTITY_SHADOWS_ENABLED.set(val));
        blockEntityShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.block_entity_shadows")));
        ny = addContent(blockEntityShadows, cx, ny);

        var entityShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.entity_shadows"),
                List.of(true, false), FlashlightClientConfig.ENTITY_SHADOWS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.ENTITY_SHADOWS_ENABLED.set(val));
        entityShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.entity_shadows")));
        ny = addContent(entityShadows, cx, ny);

        var playerShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.player_shadows"),
                List.of(true, false), FlashlightClientConfig.PLAYER_SHADOWS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.PLAYER_SHADOWS_ENABLED.set(val));
        playerShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.player_shadows")));
        ny = addContent(playerShadows, cx, ny);

        // Particle shadows are among the preset fields: every row but VERY_HIGH, ULTRA and EXTREME
        // turns them off.
        var particleShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.particle_shadows"),
                List.of(true, false), FlashlightClientConfig.PARTICLE_SHADOWS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.PARTICLE_SHADOWS_ENABLED.set(val));
        particleShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.particle_shadows")));
        ny = addContent(particleShadows, cx, ny);

        return ny;
    }

    // ====== Visuals tab ======

    private int buildVisuals(int cx, int ny) {
        // Colour components run from 0 to 1 in 0.01 steps with two decimals; presets do not touch
        // them.
        section(Component.m_237115_("flashlightmod.config.section.light_color").getString(), ny); ny += 28;
        var colorR = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.red"), 0.0, 1.0,
                FlashlightClientConfig.LIGHT_COLOR_R.get(), 0.01, 2,
                FlashlightClientConfig.LIGHT_COLOR_R::set,
                v -> String.format("%.2f", v));
        colorR.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.red")));
        ny = addContent(colorR, cx, ny);

        var colorG = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.green"), 0.0, 1.0,
                FlashlightClientConfig.LIGHT_COLOR_G.get(), 0.01, 2,
                FlashlightClientConfig.LIGHT_COLOR_G::set,
                v -> String.format("%.2f", v));
        colorG.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.green")));
        ny = addContent(colorG, cx, ny);

        var colorB = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.blue"), 0.0, 1.0,
                FlashlightClientConfig.LIGHT_COLOR_B.get(), 0.01, 2,
                FlashlightClientConfig.LIGHT_COLOR_B::set,
                v -> String.format("%.2f", v));
        colorB.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.blue")));
        ny = addContent(colorB, cx, ny); ny += SECTION_GAP;

        section(Component.m_237115_("flashlightmod.config.section.beam_pattern").getString(), ny); ny += 28;
        // Range 0.1 to 50 in 0.1 steps with one decimal, so the slider cannot reach zero.
        var brightness = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.brightness"), 0.1, 50.0,
                FlashlightClientConfig.BRIGHTNESS_MULTIPLIER.get(), 0.1, 1,
                FlashlightClientConfig.BRIGHTNESS_MULTIPLIER::set,
                v -> String.format("%.1f", v));
        brightness.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.brightness")));
        ny = addContent(brightness, cx, ny);

        // Patterns are discovered each time the tab is built. If the stored pattern is not among
        // them, the button starts on "default" without writing it, and config changes only when
        // the user cycles.
        var patterns = FlashlightRenderManager.discoverLightPatterns();
        String currentPattern = FlashlightClientConfig.LIGHT_PATTERN.get();
        if (!patterns.contains(currentPattern)) currentPattern = "default";
        var lightPattern = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.light_pattern"),
                patterns, currentPattern,
                name -> Component.m_237110_("flashlightmod.config.pattern_value", name),
                (btn, val) -> FlashlightClientConfig.LIGHT_PATTERN.set(val));
        lightPattern.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.light_pattern")));
        ny = addContent(lightPattern, cx, ny);

        // Captured by the texture-mode callback, so its fallback uses the list from build time;
        // videos found later appear only after a rebuild.
        List<String> discovered = FlashlightVideoManager.discoverVideos();
        // Listed as false then true, so clicking from the static state moves to video.
        var textureMode = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.texture_mode"),
                List.of(false, true),
                FlashlightClientConfig.USE_VIDEO_PATTERN.get(),
                video -> Component.m_237115_(video
                    ? "flashlightmod.config.texture_mode_video"
                    : "flashlightmod.config.texture_mode_static"),
                (btn, val) -> {
                    FlashlightClientConfig.USE_VIDEO_PATTERN.set(val);
                    // Switching to video with no known video selected falls back to the first available one.
                    if (val && !discovered.isEmpty()
                            && !discovered.contains(FlashlightClientConfig.VIDEO_PATTERN.get())) {
                        FlashlightClientConfig.VIDEO_PATTERN.set(discovered.get(0));
                    }
                });
        textureMode.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.texture_mode")));
        ny = addContent(textureMode, cx, ny);

        // With no videos, a single placeholder string fills the list so the cycle button always
        // has one entry.
        boolean noVideos = discovered.isEmpty();
        List<String> videos = noVideos
                ? List.of(Component.m_237115_("flashlightmod.config.no_videos_found").getString())
                : discovered;
        String currentVideo = FlashlightClientConfig.VIDEO_PATTERN.get();
        // Falls back to the first entry for display only; VIDEO_PATTERN keeps its stored value
        // until the user cycles.
        if (!videos.contains(currentVideo)) currentVideo = videos.get(0);
        var videoPattern = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.video"),
                videos, currentVideo,
                Component::m_237113_,
                (btn, val) -> { if (!noVideos) FlashlightClientConfig.VIDEO_PATTERN.set(val); });
        videoPattern.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.video")));
        ny = addContent(videoPattern, cx, ny);
        ny += SECTION_GAP;

        // Aesthetic sub-section
        section(Component.m_237115_("flashlightmod.config.section.aesthetic").getString(), ny); ny += 28;
        var pixelSnap = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.pixel_snap_lighting"),
                List.of(true, false), FlashlightClientConfig.PIXEL_SNAP_LIGHTING.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.PIXEL_SNAP_LIGHTING.set(val));
        pixelSnap.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.pixel_snap_lighting")));
        ny = addContent(pixelSnap, cx, ny); ny += SECTION_GAP;

        // Bloom sub-section
        section(Component.m_237115_("flashlightmod.config.section.bloom").getString(), ny); ny += 28;
        // Bloom is a preset field: only POTATO and VERY_LOW turn it off.
        var bloomEnabled = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.bloom"),
                List.of(true, false), FlashlightClientConfig.BLOOM_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.BLOOM_ENABLED.set(val));
        bloomEnabled.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.bloom")));
        ny = addContent(bloomEnabled, cx, ny);

        // Composite strength from 0 to 1 in 0.01 steps with two decimals; it is not a preset
        // field.
        var bloomStrength = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.bloom_brightness"),
                0.0, 1.0, FlashlightClientConfig.BLOOM_COMPOSITE_STRENGTH.get(), 0.01, 2,
                FlashlightClientConfig.BLOOM_COMPOSITE_STRENGTH::set,
                v -> String.format("%.2f", v));
        bloomStrength.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.bloom_brightness")));
        ny = addContent(bloomStrength, cx, ny); ny += SECTION_GAP;

        // Beam dust sub-section
        section(Component.m_237115_("flashlightmod.config.section.beam_dust").getString(), ny); ny += 28;
        var dustEnabled = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.beam_dust_particles"),
                List.of(true, false), FlashlightClientConfig.DUST_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.DUST_ENABLED.set(val));
        dustEnabled.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.beam_dust_particles")));
        ny = addContent(dustEnabled, cx, ny);

        // Step and minimum are both 0.005, and three decimals show each step exactly, for example
        // 0.035.
        var dustSize = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.dust_particle_size"), 0.005, 0.1,
                FlashlightClientConfig.DUST_SIZE.get(), 0.005, 3,
                FlashlightClientConfig.DUST_SIZE::set,
                v -> String.format("%.3f", v));
        dustSize.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.dust_particle_size")));
        ny = addContent(dustSize, cx, ny);

        // Density: 0 = default, positive = multiply, negative = divide
        var dustMultiplier = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.dust_density"), -15, 63,
                FlashlightClientConfig.DUST_COUNT_MULTIPLIER.get(), 1, 0,
                v -> FlashlightClientConfig.DUST_COUNT_MULTIPLIER.set((int) v),
                v -> {
                    // The label reverses the encoding: step 3 reads as a factor of 4 (step + 1)
                    // and step -3 as a divisor of 4 (1 - step), so the range -15..63 spans divide
                    // by 16 to multiply by 64.
                    int step = (int) v;
                    if (step == 0) return Component.m_237115_("flashlightmod.config.dust_density_default").getString();
                    if (step > 0) return Component.m_237110_("flashlightmod.config.dust_density_multiply", step + 1).getString();
                    return Component.m_237110_("flashlightmod.config.dust_density_divide", 1 - step).getString();
                });
        dustMultiplier.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.dust_density")));
        ny = addContent(dustMultiplier, cx, ny);

        // Circular dust shape writes immediately and is not part of any preset.
        var circularDust = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.circular_dust_shape"),
                List.of(true, false),
                FlashlightClientConfig.CIRCULAR_DUST_PARTICLES.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.CIRCULAR_DUST_PARTICLES.set(val));
        circularDust.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.circular_dust_shape")));
        ny = addContent(circularDust, cx, ny); ny += SECTION_GAP;

        // Volumetric light sub-section
        section(Component.m_237115_("flashlightmod.config.section.volumetric_light").getString(), ny); ny += 28;
        // Volumetrics is a preset field: only HIGH and above turn it on.
        var volumetricsEnabled = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.volumetric_beam"),
                List.of(true, false), FlashlightClientConfig.VOLUMETRICS_ENABLED.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.VOLUMETRICS_ENABLED.set(val));
        volumetricsEnabled.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.volumetric_beam")));
        ny = addContent(volumetricsEnabled, cx, ny);

        // Whole steps from 1 to 64; with no display function the base formatting shows the number.
        // Presets use values from 1 to 16.
        var volumetricSteps = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.beam_quality"), 1, 64,
                FlashlightClientConfig.VOLUMETRIC_STEPS.get(), 1, 0,
                v -> FlashlightClientConfig.VOLUMETRIC_STEPS.set((int) v), null);
        volumetricSteps.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.beam_quality")));
        ny = addContent(volumetricSteps, cx, ny);

        // Intensity from 0 to 3 in 0.05 steps with two decimals.
        var volumetricIntensity = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.beam_brightness"),
                0.0, 3.0, FlashlightClientConfig.VOLUMETRIC_INTENSITY.get(), 0.05, 2,
                FlashlightClientConfig.VOLUMETRIC_INTENSITY::set,
                v -> String.format("%.2f", v));
        volumetricIntensity.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.beam_brightness")));
        ny = addContent(volumetricIntensity, cx, ny);

        // Noise from 0 to 2 in 0.05 steps with two decimals.
        var volumetricNoise = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.beam_turbulence"),
                0.0, 2.0, FlashlightClientConfig.VOLUMETRIC_NOISE.get(), 0.05, 2,
                FlashlightClientConfig.VOLUMETRIC_NOISE::set,
                v -> String.format("%.2f", v));
        volumetricNoise.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.beam_turbulence")));
        ny = addContent(volumetricNoise, cx, ny);

        // Voxel snap writes immediately and is not part of any preset.
        var volumetricPixelSnap = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.voxel_snap_volumetric"),
                List.of(true, false), FlashlightClientConfig.VOLUMETRIC_PIXEL_SNAP.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.VOLUMETRIC_PIXEL_SNAP.set(val));
        volumetricPixelSnap.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.voxel_snap_volumetric")));
        ny = addContent(volumetricPixelSnap, cx, ny);

        return ny;
    }

    // ====== Experimental tab ======

    private int buildExperimental(int cx, int ny) {
        // Colour-shadowed light count from 0 to 8; every preset row sets it to 0, so any non-zero
        // value shows the custom label.
        section(Component.m_237115_("flashlightmod.config.section.colour_shadows").getString(), ny); ny += 28;
        var colorShadowedLights = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.color_shadowed"), 0, 8,
                FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.get(), 1, 0,
                v -> FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.set((int) v), null);
        colorShadowedLights.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.color_shadowed")));
        ny = addContent(colorShadowedLights, cx, ny);

        // Saturation from 0 to 5 in 0.1 steps with one decimal.
        var colorShadowSaturation = new CommitSlider(cx, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.saturation"),
                0.0, 5.0, FlashlightClientConfig.COLOR_SHADOW_SATURATION.get(), 0.1, 1,
                FlashlightClientConfig.COLOR_SHADOW_SATURATION::set,
                v -> String.format("%.1f", v));
        colorShadowSaturation.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.saturation")));
        ny = addContent(colorShadowSaturation, cx, ny);
        ny += SECTION_GAP;

        section(Component.m_237115_("flashlightmod.config.section.translucent_opaque_shadows").getString(), ny); ny += 28;
        // Written on each click, like the other boolean toggles.
        var translucentOpaqueShadows = new TransparentCycleButton<>(
                cx, 0, BTN_W, BTN_H,
                Component.m_237115_("flashlightmod.config.translucent_opaque_shadows"),
                List.of(true, false), FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.get(),
                CommonComponents::m_130666_,
                (btn, val) -> FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.set(val));
        translucentOpaqueShadows.m_257544_(Tooltip.m_257550_(Component.m_237115_("flashlightmod.config.tooltip.translucent_opaque_shadows")));
        ny = addContent(translucentOpaqueShadows, cx, ny);
        // The trailing gap is counted in the column height, leaving extra space below the last
        // control before buildContent adds its final PADDING.
        ny += SECTION_GAP;

        return ny;
    }

    // ================================================================
    //  Scrolling
    // ================================================================

    private int getMaxScroll() {
        // Band height minus column height, floored at 0. Example: f_96544_ 240 gives a band of 240
        // - 62 - 32 = 146, so a 400 px column scrolls up to 254.
        int visibleH = f_96544_ - CONTENT_TOP - FOOTER_H;
        return Math.max(0, totalContentH - visibleH);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = getMaxScroll();
        // When everything fits, returns false, leaving the event unhandled and the offset at 0.
        if (maxScroll <= 0) return false;
        // Positive delta lowers the offset. Example: offset 10 and delta 1 gives 10 - 20 = -10,
        // clamped to 0; the widgets are then moved to match.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(delta * SCROLL_SPD)));
        updateWidgetPositions();
        return true;
    }

    // ================================================================
    //  Rendering
    // ================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_.f_91073_ == null) {
            this.m_280273_(g);
        } else {
            // Semi-transparent overlay so scene faintly shows through during gameplay
            g.m_280024_(0, 0, f_96543_, f_96544_, FlashlightGuiStyle.BACKGROUND_OVERLAY, FlashlightGuiStyle.BACKGROUND_OVERLAY);
        }
        // Title centred at y 3, above the tab row at TITLE_H.
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 3, 0xFFFFFF);

        // Tab buttons (translucent highlight on the active tab)
        int activeIdx = activeTab.ordinal();
        // The highlight is filled before the button is drawn, so the button renders on top of the
        // tinted rectangle.
        for (int i = 0; i < tabButtons.size(); i++) {
            AbstractWidget w = tabButtons.get(i);
            // Only the tab at the active ordinal gets the 0x55FFFFFF fill.
            if (i == activeIdx) {
                g.m_280509_(w.m_252754_(), w.m_252907_(), w.m_252754_() + w.m_5711_(), w.m_252907_() + w.m_93694_(),
                        0x55FFFFFF);
            }
            w.m_88315_(g, mouseX, mouseY, partialTick);
        }

        // Preset button
        refreshPresetDisplay();
        // Drawn after refreshPresetDisplay, so its label reflects edits made since the last frame.
        if (presetButton != null) presetButton.m_88315_(g, mouseX, mouseY, partialTick);

        // Content top/bottom divider lines
        g.m_280509_(0, CONTENT_TOP - 1, f_96543_, CONTENT_TOP, 0x66FFFFFF);
        // Line at the top edge of the footer, matching the divider just above CONTENT_TOP.
        g.m_280509_(0, f_96544_ - FOOTER_H, f_96543_, f_96544_ - FOOTER_H + 1, 0x66FFFFFF);

        // Scissor area
        int clipTop = CONTENT_TOP;
        int clipBottom = f_96544_ - FOOTER_H;
        // Clips drawing to the band between the dividers and stops 6 px short of the right edge,
        // leaving the scrollbar column outside the clip.
        g.m_280588_(0, clipTop, f_96543_ - SCROLLBAR_W - SCROLLBAR_W / 2, clipBottom);

        // Section labels (yellow, bold)
        for (SectionLabel s : sectionLabels) {
            int y = CONTENT_TOP + s.naturalY() - scrollOffset;
            // Headings use the same partial-visibility test as widgets, with BTN_H as their
            // assumed height.
            if (y + BTN_H > clipTop && y < clipBottom) {
                // Centred on the screen and drawn 6 px into its 28 px slot.
                g.m_280137_(this.f_96547_, "\u00A7e\u00A7l" + s.text(), f_96543_ / 2, y + 6, 0xFFFFFF);
            }
        }

        // Content widgets — don't see mouse outside visible area
        for (Managed m : contentWidgets) {
            AbstractWidget w = m.widget();
            // Rows entirely outside the band are skipped.
            if (!w.f_93624_) continue;
            boolean hoverEligible = w.f_93623_;
            // Rows cut by the clip edge get Integer.MIN_VALUE as mouse coordinates, so they are
            // never drawn as hovered even when the pointer is over their hidden part.
            w.m_88315_(g, hoverEligible ? mouseX : Integer.MIN_VALUE, hoverEligible ? mouseY : Integer.MIN_VALUE, partialTick);
        }

        // The clip ends before the footer and scrollbar are drawn, so neither is cut off.
        g.m_280618_();

        // Footer buttons
        for (AbstractWidget w : footerButtons) w.m_88315_(g, mouseX, mouseY, partialTick);

        // Scrollbar
        drawScrollbar(g);
    }

    private void drawScrollbar(GuiGraphics g) {
        // No bar when the column fits in the band.
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) return;

        // Placed 1 px in from the right edge, inside the strip the content clip leaves out.
        int sbX = f_96543_ - SCROLLBAR_W - 1;
        int sbTop = CONTENT_TOP + 2;
        int sbBottom = f_96544_ - FOOTER_H - 2;
        int trackH = sbBottom - sbTop;

        // Track: translucent white groove
        g.m_280509_(sbX, sbTop, sbX + SCROLLBAR_W, sbBottom, 0x44FFFFFF);

        // Thumb: brighter translucent bar
        int visibleH = f_96544_ - CONTENT_TOP - FOOTER_H;
        // Thumb height is the track scaled by the visible share of the column, at least 16 px.
        // Example: band 146, track 142, column 400 gives 142 * 146 / 400 = 51.
        int thumbH = Math.max(16, trackH * visibleH / Math.max(totalContentH, 1));
        // Float arithmetic scales the free track (142 - 51 = 91) by scrollOffset / maxScroll, so
        // at full scroll the thumb ends exactly at sbBottom.
        int thumbY = sbTop + (int)((float)(trackH - thumbH) * scrollOffset / maxScroll);
        g.m_280509_(sbX, thumbY, sbX + SCROLLBAR_W, thumbY + thumbH, 0xCCCCCCCC);
    }

    @Override
    public boolean m_7043_() { return false; }
}
