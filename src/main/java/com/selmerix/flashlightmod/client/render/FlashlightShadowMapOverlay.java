package com.selmerix.flashlightmod.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Debug overlay displaying every active slot's shadow depth map as small tiles in the bottom-right
 * corner of the screen while the debug screen is open ({@link #ENABLED} must be set) — for
 * verifying the shadow rendering without a debugger.
 * <p>
 * Each depth texture is bound as a {@code GL_TEXTURE_2D} and drawn with a quad shader.
 * Driven by {@code RenderGuiEvent.Post}; tiles laid out bottom-up in multiple columns.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightShadowMapOverlay {

    /** Master toggle. */
    public static boolean ENABLED = false;

    private static final ResourceLocation QUAD_VERT =
            new ResourceLocation("flashlightmod", "shaders/flashlight_quad.vsh");
    private static final ResourceLocation DEBUG_FRAG =
            new ResourceLocation("flashlightmod", "shaders/flashlight_debug_depth.fsh");

    private static final int PANEL = 90;
    /** Label strip above each panel, sized for two text lines. */
    private static final int LABEL_H = 22;
    private static final int MARGIN = 4;

    /**
     * -2 means the program has not been built yet, -1 means the build failed (never retried), and
     * a positive value is a GL program id.
     */
    private static int program = -2;
    private static int uNearFarLoc = -1;

    private FlashlightShadowMapOverlay() {}

    private static void ensureProgram() {
        if (program != -2) return;
        program = GLShaderUtils.buildShaderProgram(QUAD_VERT, DEBUG_FRAG);
        if (program > 0) {
            int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            GL20.glUseProgram(program);
            int uDepthLoc = GL20.glGetUniformLocation(program, "uDepth");
            // The depth sampler is tied to texture unit 0, matching the
            // glActiveTexture(GL_TEXTURE0) in the draw pass.
            if (uDepthLoc >= 0) GL20.glUniform1i(uDepthLoc, 0);
            uNearFarLoc = GL20.glGetUniformLocation(program, "uNearFar");
            // The previous program is restored so that setting the uniform does not leak into
            // later rendering.
            GL20.glUseProgram(prevProgram);
        } else {
            program = -1;
        }
    }

    /** Runs after vanilla's GUI. */
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!ENABLED) return;

        Minecraft mc = Minecraft.m_91087_();
        // f_92063_ gates drawing on the debug screen being open, as the class describes.
        if (!mc.f_91066_.f_92063_ || mc.f_91073_ == null) return;

        int slots = FlashlightRenderManager.debugActiveSlotCount();
        if (slots <= 0) return;

        int vao = FlashlightRenderManager.debugQuadVao();
        // -1 means the quad VAO does not exist, so there is nothing to draw with.
        if (vao == -1) return;

        ensureProgram();
        if (program < 0) return;

        // Live light info (mode + world position) is drawn above each panel; when a column is
        // full, a new column opens to the left.
        int guiW = mc.m_91268_().m_85445_();
        int guiH = mc.m_91268_().m_85446_();
        double scale = mc.m_91268_().m_85449_();
        int fbH = mc.m_91268_().m_85442_();

        int stride = PANEL + LABEL_H + MARGIN;
        // At least one row, so the division and modulo below never divide by zero on a tiny
        // window.
        int perColumn = Math.max(1, (guiH - MARGIN * 2) / stride);

        // ── Save GL state before overriding ───────────────────────────────────────────
        int savedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int savedVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int savedActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is selected before reading its binding, so savedTex0 refers to unit 0 and not to
        // whichever unit was active.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int savedTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        final int[] savedViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
        boolean savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean savedDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean savedDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Depth writes are off so the tiles do not disturb the depth buffer under the GUI.
        GL11.glDepthMask(false);

        // ── Draw pass ────────────────────────────────────────────────────────────────
        GL20.glUseProgram(program);
        if (uNearFarLoc >= 0) {
            GL20.glUniform2f(uNearFarLoc,
                    FlashlightRenderManager.debugShadowNear(),
                    FlashlightRenderManager.debugShadowFarPlane());
        }
        GL30.glBindVertexArray(vao);

        // This counts only tiles actually drawn, so skipped slots leave no gaps in the grid.
        int drawn = 0;
        try {
            for (int slot = 0; slot < slots; slot++) {
                if (FlashlightRenderManager.debugSlotMode(slot) == FlashlightRenderManager.DEBUG_MODE_OFF) continue;

                int tex = FlashlightRenderManager.debugShadowDepthTex(slot);
                if (tex == -1) continue;

                int column = drawn / perColumn;
                int row = drawn % perColumn;
                // Columns grow leftward from the right edge and rows grow upward from the bottom.
                int guiX = guiW - MARGIN - PANEL - column * (PANEL + MARGIN);
                int guiY = guiH - MARGIN - PANEL - row * stride;
                drawn++;

                // GUI-space (top-left) → GL viewport pixels (bottom-left)
                int px = (int) Math.round(guiX * scale);
                int pw = (int) Math.round(PANEL * scale);
                // The GL viewport origin is bottom-left, so y is flipped against the framebuffer
                // height; a tile at GUI y 100 with scale 2 and fbH 1000 ends at 1000 − (200 + 180)
                // = 620.
                int py = fbH - ((int) Math.round(guiY * scale) + pw);

                // The tile is square, with width used for both sides.
                GL11.glViewport(px, py, pw, pw);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);

                // The debug shader reads raw depth, so depth comparison is switched off while drawing.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

                // The quad, as a triangle fan.
                GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);

                // Restore compare mode for subsequent shadow rendering.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL14.GL_COMPARE_R_TO_TEXTURE);
            }
        } finally {
            // Runs even if a draw throws, so vanilla GUI rendering never inherits this pass's GL
            // state.
            GL30.glBindVertexArray(savedVao);
            GL20.glUseProgram(savedProgram);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTex0);
            GL13.glActiveTexture(savedActiveTex);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);

            if (savedBlend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (savedDepth) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (savedScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(savedDepthMask);
        }

        // ── Label pass (second loop so GUI text drawing happens after all GL work above) ─
        GuiGraphics gg = event.getGuiGraphics();
        int drawnLabels = 0;
        for (int slot = 0; slot < slots; slot++) {
            int mode = FlashlightRenderManager.debugSlotMode(slot);
            // Must skip the same slots as the draw loop, or labels would drift off their tiles.
            if (mode == 0
                    || FlashlightRenderManager.debugShadowDepthTex(slot) == -1) continue;

            int column = drawnLabels / perColumn;
            int row = drawnLabels % perColumn;
            int guiX = guiW - MARGIN - PANEL - column * (PANEL + MARGIN);
            int guiY = guiH - MARGIN - PANEL - row * stride;
            drawnLabels++;

            String modeStr;
            int modeColor;
            switch (mode) {
                case 1 -> { modeStr = "CACHE"; modeColor = 0xFF55FFFF; }
                case 3 -> { modeStr = "POV";   modeColor = 0xFF55FF55; }
                // Any mode other than 0, 1 or 3 is shown as CAM.
                default -> { modeStr = "CAM"; modeColor = 0xFFFF5555; }
            }

            double[] pos = FlashlightRenderManager.debugSlotLightPos(slot);
            String coords = "(" + (int) Math.floor(pos[0])
                    + ", " + (int) Math.floor(pos[1])
                    + ", " + (int) Math.floor(pos[2]) + ")";

            // Two-line label: "#N MODE" / "(x, y, z)" in the strip above the tile.
            gg.m_280488_(mc.f_91062_, "#" + slot + " " + modeStr, guiX, guiY - LABEL_H, modeColor);
            // 11 pixels below the first line: one font line plus spacing within the 22-pixel
            // strip.
            gg.m_280488_(mc.f_91062_, coords, guiX, guiY - LABEL_H + 11, 0xFFFFFFFF);
        }
    }
}
