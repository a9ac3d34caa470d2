package com.selmerix.flashlightmod.client.render;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Live offset tuner for the flashlight's beam origin — the six offsets ({@code TP_*} /
 * {@code FP_*} on {@link FlashlightLightDataManager}). Edits take effect on the next rendered
 * frame, so the beam can be aligned with the torch while moving the camera and player.
 * <p>
 * The print button sends all six values to chat, from where they can be copied into the defaults.
 */
@OnlyIn(Dist.CLIENT)
public class FlashlightTunerScreen extends Screen {

    // Layout (all coordinates relative to the panel in the top-left corner).
    private static final int PAD = 6;
    private static final int LABEL_W = 72;
    private static final int BTN_W = 22;
    private static final int BTN_H = 18;
    private static final int BTN_GAP = 1;
    private static final int BOX_W = 82;
    private static final int BOX_H = 18;
    private static final int ROW_H = 22;
    /**
     * Inset of 2 plus a height of 18 fits the 22-pixel row.
     */
    private static final int ROW_OFF = 2; // box/buttons vertical inset within a row

    private static final int X_CONTENT = PAD;
    private static final int X_BTNS = X_CONTENT + LABEL_W;
    /**
     * Room for the four step buttons between the label column and the value box.
     */
    private static final int X_BOX = X_BTNS + 4 * (BTN_W + BTN_GAP);
    private static final int PANEL_W = X_BOX + BOX_W + PAD;

    private static final int Y_TITLE = PAD;
    private static final int Y_TP_HDR = Y_TITLE + 16;
    private static final int Y_TP_R0 = Y_TP_HDR + 10;
    private static final int Y_FP_HDR = Y_TP_R0 + 3 * ROW_H + PAD;
    private static final int Y_FP_R0 = Y_FP_HDR + 10;
    private static final int Y_BUTTONS = Y_FP_R0 + 3 * ROW_H + PAD;
    private static final int PANEL_H = Y_BUTTONS + 26;

    private static final float STEP_FINE = 0.01F;   // fine step
    private static final float STEP_COARSE = 0.10F; // coarse step

    public FlashlightTunerScreen() {
        // The title is drawn manually in render, not by the Screen itself.
        super(Component.m_237115_("flashlightmod.tuner.title"));
    }

    /** Don't pause, so the world keeps running while tuning. */
    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running in single player, so the effect is visible live.
        return false;
    }

    @Override
    protected void m_7856_() {
        // Third-person rows, then first-person rows.
        addRow(Y_TP_R0, () -> FlashlightLightDataManager.TP_FORWARD, v -> FlashlightLightDataManager.TP_FORWARD = v);
        addRow(Y_TP_R0 + ROW_H, () -> FlashlightLightDataManager.TP_SIDE, v -> FlashlightLightDataManager.TP_SIDE = v);
        addRow(Y_TP_R0 + 2 * ROW_H, () -> FlashlightLightDataManager.TP_UP, v -> FlashlightLightDataManager.TP_UP = v);
        addRow(Y_FP_R0, () -> FlashlightLightDataManager.FP_FORWARD, v -> FlashlightLightDataManager.FP_FORWARD = v);
        addRow(Y_FP_R0 + ROW_H, () -> FlashlightLightDataManager.FP_SIDE, v -> FlashlightLightDataManager.FP_SIDE = v);
        addRow(Y_FP_R0 + 2 * ROW_H, () -> FlashlightLightDataManager.FP_DOWN, v -> FlashlightLightDataManager.FP_DOWN = v);

        m_142416_(
                Button.m_253074_(Component.m_237115_("flashlightmod.tuner.print"), b -> printValues())
                        .m_252987_(PAD, Y_BUTTONS, 55, 20).m_253136_());
        m_142416_(
                Button.m_253074_(Component.m_237115_("flashlightmod.tuner.close"), b -> m_7379_())
                        .m_252987_(65, Y_BUTTONS, 55, 20).m_253136_());
    }

    /**
     * Adds the value field + 4 step buttons for one offset value. The EditBox mirrors the value;
     * buttons and typing both write through the setter.
     */
    private void addRow(int rowY, java.util.function.Supplier<Float> getter,
                        java.util.function.Consumer<Float> setter) {
        EditBox box = new EditBox(f_96547_, X_BOX, rowY + ROW_OFF, BOX_W, BOX_H, Component.m_237119_());
        // 12 characters is enough for signed values in the "%.4f" format used by fmt.
        box.m_94199_(12);
        box.m_94144_(fmt(getter.get()));
        // Each keystroke that parses writes straight into the static field.
        box.m_94151_(s -> {
            try {
                setter.accept(Float.parseFloat(s));
            } catch (NumberFormatException ignored) {
                // partial input while typing — applied once it parses
            }
        });
        m_142416_(box);

        addStepBtn(X_BTNS, rowY, "flashlightmod.tuner.step_minus_coarse", () -> {
            // The value is reread through the getter after setting, so the box shows exactly what
            // was stored.
            setter.accept(getter.get() - STEP_COARSE);
            box.m_94144_(fmt(getter.get()));
        });
        addStepBtn(X_BTNS + (BTN_W + BTN_GAP), rowY, "flashlightmod.tuner.step_minus_fine", () -> {
            setter.accept(getter.get() - STEP_FINE);
            box.m_94144_(fmt(getter.get()));
        });
        addStepBtn(X_BTNS + 2 * (BTN_W + BTN_GAP), rowY, "flashlightmod.tuner.step_plus_fine", () -> {
            setter.accept(getter.get() + STEP_FINE);
            box.m_94144_(fmt(getter.get()));
        });
        addStepBtn(X_BTNS + 3 * (BTN_W + BTN_GAP), rowY, "flashlightmod.tuner.step_plus_coarse", () -> {
            setter.accept(getter.get() + STEP_COARSE);
            box.m_94144_(fmt(getter.get()));
        });
    }

    private void addStepBtn(int x, int rowY, String translationKey, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237115_(translationKey), b -> action.run())
                .m_252987_(x, rowY + ROW_OFF, BTN_W, BTN_H).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background dim, so the in-world beam stays visible; only the panel is filled.
        g.m_280509_(0, 0, PANEL_W, PANEL_H, 0xBB000000);
        g.m_280056_(f_96547_, Component.m_237115_("flashlightmod.tuner.title").getString(), X_CONTENT, Y_TITLE + 1, 0xFFDD44, false);
        g.m_280056_(f_96547_, Component.m_237115_("flashlightmod.tuner.third_person").getString(), X_CONTENT, Y_TP_HDR + 1, 0x888888, false);
        g.m_280056_(f_96547_, Component.m_237115_("flashlightmod.tuner.first_person").getString(), X_CONTENT, Y_FP_HDR + 1, 0x888888, false);

        label(g, "flashlightmod.tuner.forward", Y_TP_R0);
        label(g, "flashlightmod.tuner.side", Y_TP_R0 + ROW_H);
        label(g, "flashlightmod.tuner.up", Y_TP_R0 + 2 * ROW_H);
        label(g, "flashlightmod.tuner.forward", Y_FP_R0);
        label(g, "flashlightmod.tuner.side", Y_FP_R0 + ROW_H);
        label(g, "flashlightmod.tuner.down", Y_FP_R0 + 2 * ROW_H);

        // Called last so widgets draw over the panel fill and labels.
        super.m_88315_(g, mouseX, mouseY, partialTick); // widgets on top
    }

    private void label(GuiGraphics g, String translationKey, int rowY) {
        g.m_280056_(f_96547_, Component.m_237115_(translationKey).getString(), X_CONTENT, rowY + 7,
                0xAAAAAA, false);
    }

    /** Sends all six values to the player's chat. */
    private void printValues() {
        // Order: third-person forward, side and up, then first-person forward, side and down,
        // matching the translation arguments.
        Component msg = Component.m_237110_("flashlightmod.tuner.print_result",
                fmt(FlashlightLightDataManager.TP_FORWARD), fmt(FlashlightLightDataManager.TP_SIDE),
                fmt(FlashlightLightDataManager.TP_UP), fmt(FlashlightLightDataManager.FP_FORWARD),
                fmt(FlashlightLightDataManager.FP_SIDE), fmt(FlashlightLightDataManager.FP_DOWN));
        // The message is sent only while a player exists; otherwise it is silently dropped.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_213846_(msg);
        }
    }

    private static String fmt(float v) {
        // Four decimals, finer than the 0.01 fine step. Formatted without the default locale, so a
        // comma-decimal locale still writes what Float.parseFloat reads back from the box.
        return String.format(Locale.ROOT, "%.4f", v);
    }
}
