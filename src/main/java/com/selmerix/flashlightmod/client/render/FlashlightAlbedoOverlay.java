/*
 * Shows the albedo capture texture as a debug panel in the top-right corner after the GUI renders.
 * onRenderGui gets the texture and quad VAO from FlashlightRenderManager and builds the quad
 * program lazily, once. It saves the GL state it touches, draws one quad into a viewport fitted to
 * the panel, and restores that state before writing labels through GuiGraphics.
 */
package com.selmerix.flashlightmod.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Debug overlay showing the captured albedo texture in the top-right corner.
 * <p>
 * Drawn only while enabled, a level is loaded and the GUI is hidden.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightAlbedoOverlay {

    /**
     * Public mutable toggle, checked once per GUI frame; when false, onRenderGui returns before
     * any GL work.
     */
    public static boolean ENABLED = false;

    // Quad vertex shader + albedo debug fragment shader.
    private static final ResourceLocation QUAD_VERT =
            new ResourceLocation("flashlightmod", "shaders/flashlight_quad.vsh");
    private static final ResourceLocation DEBUG_FRAG =
            new ResourceLocation("flashlightmod", "shaders/flashlight_debug_albedo.fsh");

    /**
     * Panel size in GUI units, scaled to framebuffer pixels in onRenderGui; LABEL_H reserves the
     * title row above the panel.
     */
    private static final int PANEL_W = 240;
    private static final int PANEL_H = 135;
    private static final int LABEL_H = 11;
    private static final int MARGIN = 4;

    // Debug quad program (-2=uninit, -1=failed, >0=ready).
    private static int program = -2;

    private FlashlightAlbedoOverlay() {}

    /**
     * The build runs only while program is -2, so a failed build (set to -1) is never retried.
     * glUniform1i writes to the program in use, hence the temporary glUseProgram and the switch
     * back. uAlbedo is pinned to unit 0, where onRenderGui binds the texture.
     */
    private static void ensureProgram() {
        if (program != -2) return;
        program = GLShaderUtils.buildShaderProgram(QUAD_VERT, DEBUG_FRAG);
        if (program > 0) {
            int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            GL20.glUseProgram(program);
            int uAlbedoLoc = GL20.glGetUniformLocation(program, "uAlbedo");
            if (uAlbedoLoc >= 0) GL20.glUniform1i(uAlbedoLoc, 0);
            GL20.glUseProgram(prevProgram);
        } else {
            program = -1;
        }
    }

    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!ENABLED) return;

        Minecraft mc = Minecraft.m_91087_();
        if (!mc.f_91066_.f_92063_ || mc.f_91073_ == null) return;

        // Either handle being -1 means there is nothing to show, so neither the panel nor its
        // labels are drawn.
        int tex = FlashlightRenderManager.debugAlbedoTex();
        if (tex == -1) return;
        int vao = FlashlightRenderManager.debugQuadVao();
        if (vao == -1) return;

        ensureProgram();
        if (program < 0) return;

        // GUI coordinate space (logical pixels) for the panel placement.
        int guiW = mc.m_91268_().m_85445_();
        double scale = mc.m_91268_().m_85449_();
        int fbH = mc.m_91268_().m_85442_();

        // Example: a guiW of 480 gives guiX = 480 - 240 - 4 = 236, and guiY = 4 + 11 = 15 leaves
        // room for the title.
        int guiX = guiW - PANEL_W - MARGIN;
        int guiY = MARGIN + LABEL_H;

        // Snapshot GL state.
        int savedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int savedVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int savedActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Unit 0 is made active before the 2D binding is read, so savedTex0 is the unit 0 texture
        // that is overwritten below.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int savedTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int[] savedViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
        boolean savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean savedDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean savedDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        try {
            // Force overlay-friendly state: the panel draws on top of everything.
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(false);

            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);

            // Convert the GUI-space panel rectangle to framebuffer pixels (GL's origin is bottom-left).
            int px = (int) Math.round(guiX * scale);
            int pw = (int) Math.round(PANEL_W * scale);
            int ph = (int) Math.round(PANEL_H * scale);
            int py = fbH - ((int) Math.round(guiY * scale) + ph);
            GL11.glViewport(px, py, pw, ph);

            // Full-viewport quad.
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);

        } finally {
            // Restore GL state.
            GL30.glBindVertexArray(savedVao);
            GL20.glUseProgram(savedProgram);
            // Unit 0 is still active here, so its binding must be restored before the original
            // active unit.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTex0);
            GL13.glActiveTexture(savedActiveTex);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            if (savedBlend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (savedDepth) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (savedScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(savedDepthMask);
        }

        // Overlay labels via GuiGraphics (after GL cleanup).
        GuiGraphics gg = event.getGuiGraphics();
        // Labels come after the GL restore so GuiGraphics draws with its usual state. The title
        // sits at y = MARGIN, and the legend one pixel below the panel.
        String label = "Flashlight albedo capture"
                + (FlashlightRenderManager.debugAlbedoValidThisFrame() ? "" : " (INVALID THIS FRAME)");
        gg.m_280488_(mc.f_91062_, label, guiX, guiY - LABEL_H, 0xFFFFFFFF);
        gg.m_280488_(mc.f_91062_, "magenta = no valid albedo (fallback)",
                guiX, guiY + PANEL_H + 1, 0xFFFF55FF);
    }
}
