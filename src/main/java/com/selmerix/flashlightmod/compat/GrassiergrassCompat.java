package com.selmerix.flashlightmod.compat;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

/**
 * Grassiergrass compatibility: redraws the grass buffers captured in
 * {@link GrassShadowSnapshot} into the shadow pass
 * ({@link #drawShadowGrass}) and the albedo pass ({@link #drawAlbedoGrass}).
 *
 * Detection is via reflection so the mod loads without a compile
 * dependency. If Grassiergrass isn't present, {@link #isInstalled()}
 * returns {@code false} and both draws do nothing. The first failing
 * draw disables further draws for the session.
 */
public final class GrassiergrassCompat {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightGrassiergrassCompat");

    private static final ResourceLocation NOISE_TEXTURE =
        new ResourceLocation("grassiergrass", "textures/effect/noise.png");

    /**
     * These flags are plain statics read and written without locking, so probing is expected to
     * happen on the render thread only.
     */
    private static boolean probed = false;
    private static boolean installed = false;
    /**
     * Once set by a failed draw it is never cleared, so every later shadow and albedo redraw is
     * skipped until restart.
     */
    private static boolean broken = false;

    // Method handles into com.leonardoinc22.shortgrass.client.render.GrassRenderType.
    private static Method mGetGrassShader;
    private static Method mGetPlantShader;
    private static Method mGrassBlades;
    private static Method mGrassPlants;
    private static Method mIrisTerrainBlades;
    private static Method mIrisTerrainPlants;

    private GrassiergrassCompat() {}

    /**
     * Probes once. A failed lookup of any single method leaves installed false, so a partial class
     * layout disables all draws rather than failing per call.
     */
    private static boolean ensureReflection() {
        if (probed) return installed;
        probed = true;
        try {
            Class<?> rt = Class.forName("com.leonardoinc22.shortgrass.client.render.GrassRenderType");
            mGetGrassShader  = rt.getMethod("getGrassShader");
            mGetPlantShader  = rt.getMethod("getPlantShader");
            mGrassBlades     = rt.getMethod("grassBlades");
            mGrassPlants     = rt.getMethod("grassPlants");
            mIrisTerrainBlades = rt.getMethod("irisTerrainBlades");
            mIrisTerrainPlants = rt.getMethod("irisTerrainPlants");
            installed = true;
        } catch (Throwable t) {
            installed = false;
        }
        return installed;
    }

    public static boolean isInstalled() {
        return ensureReflection();
    }

    /**
     * Re-draws the snapshot grass with the light's view and projection
     * into the currently bound shadow-pass target.
     */
    public static void drawShadowGrass(Matrix4f lightViewFull, Matrix4f lightProj, net.minecraft.client.renderer.culling.Frustum frustum, double camX, double camY, double camZ) {
        redrawSnapshot(lightViewFull, lightProj, frustum, camX, camY, camZ, "Shadow-pass");
    }

    /**
     * Companion to {@link #drawShadowGrass}: re-draws the same snapshot
     * with the camera's model-view and projection for the albedo pass.
     */
    public static void drawAlbedoGrass(Matrix4f modelView, Matrix4f projection, net.minecraft.client.renderer.culling.Frustum frustum, double camX, double camY, double camZ) {
        redrawSnapshot(modelView, projection, frustum, camX, camY, camZ, "Albedo-pass");
    }

    /** Shared body of {@link #drawShadowGrass} / {@link #drawAlbedoGrass}:
     *  iterate the snapshot, frustum-cull per section AABB and redraw each
     *  buffer with its section offset. */
    private static void redrawSnapshot(Matrix4f viewMatrix, Matrix4f projMatrix,
                              net.minecraft.client.renderer.culling.Frustum frustum,
                              double camX, double camY, double camZ, String logTag) {
        // Checked before touching any GL state, so an absent mod or an earlier failure costs one
        // branch per frame.
        if (!ensureReflection() || broken) return;
        try {
            java.util.List<GrassShadowSnapshot.Entry> entries = GrassShadowSnapshot.current();
            // Returning here, before the lightmap is bound and the colour saved, means the finally
            // block below never runs without its setup.
            if (entries.isEmpty()) return;

            // Bind the lightmap texture for the grass shaders; unbound
            // again once the redraw is done.
            net.minecraft.client.renderer.LightTexture lightTex =
                net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109154_();
            lightTex.m_109896_();

            // Save the caller's shader color (copied, since RenderSystem
            // returns its live array) and draw with white.
            float[] prevShaderColor = com.mojang.blaze3d.systems.RenderSystem.getShaderColor().clone();
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            try {
            // 1. Non-Iris grass path — the mod's blade/plant shaders.
            net.minecraft.client.renderer.ShaderInstance grassShader = (net.minecraft.client.renderer.ShaderInstance) mGetGrassShader.invoke(null);
            net.minecraft.client.renderer.ShaderInstance plantShader = (net.minecraft.client.renderer.ShaderInstance) mGetPlantShader.invoke(null);
            // Either shader may be null on its own, so blades and plants are drawn independently,
            // but the shared textures are bound only if at least one will draw.
            if (grassShader != null || plantShader != null) {
                // Noise texture on slot 3, captured trail texture on slot 4.
                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(3, NOISE_TEXTURE);
                net.minecraft.resources.ResourceLocation trailTex = GrassShadowSnapshot.trailTexture();
                if (trailTex != null) {
                    com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(4, trailTex);
                }
                if (grassShader != null) {
                    net.minecraft.client.renderer.RenderType grassBlades = (net.minecraft.client.renderer.RenderType) mGrassBlades.invoke(null);
                    drawLayer(grassBlades, grassShader, entries, viewMatrix, projMatrix, frustum, camX, camY, camZ, false, false);
                }
                if (plantShader != null) {
                    net.minecraft.client.renderer.RenderType grassPlants = (net.minecraft.client.renderer.RenderType) mGrassPlants.invoke(null);
                    drawLayer(grassPlants, plantShader, entries, viewMatrix, projMatrix, frustum, camX, camY, camZ, true, false);
                }
            }
            // 2. Iris terrain grass path — drawn with the game's cutout shader.
            net.minecraft.client.renderer.ShaderInstance irisShader =
                    net.minecraft.client.renderer.GameRenderer.m_172646_();
            // Both passes run every time; drawLayer's irisMode filter keeps each entry in exactly
            // one of them, so no section is drawn twice.
            if (irisShader != null) {
                net.minecraft.client.renderer.RenderType irisBlades = (net.minecraft.client.renderer.RenderType) mIrisTerrainBlades.invoke(null);
                drawLayer(irisBlades, irisShader, entries, viewMatrix, projMatrix, frustum, camX, camY, camZ, false, true);
                net.minecraft.client.renderer.RenderType irisPlants = (net.minecraft.client.renderer.RenderType) mIrisTerrainPlants.invoke(null);
                drawLayer(irisPlants, irisShader, entries, viewMatrix, projMatrix, frustum, camX, camY, camZ, true, true);
            }
            } finally {
                // Restore the caller's shader color and unbind the lightmap.
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(
                        prevShaderColor[0], prevShaderColor[1], prevShaderColor[2], prevShaderColor[3]);
                lightTex.m_109891_();
            }
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[FlashlightGrassCompat] {} grass draw failed; disabling for this session", logTag, t);
        }
    }

    /** Draw the snapshot entries of one layer under {@code renderType}'s
     *  render state. {@code plants} picks the plant buffer instead of the
     *  blade buffer. {@code wantIrisMode} filters entries: true → only
     *  Iris-mode entries, offset via the shader's chunk-offset uniform;
     *  false → only the others, offset via {@code SectionOffset}. */
    private static void drawLayer(net.minecraft.client.renderer.RenderType renderType,
                                   net.minecraft.client.renderer.ShaderInstance shader,
                                   java.util.List<GrassShadowSnapshot.Entry> entries,
                                   Matrix4f modelView,
                                   Matrix4f projection,
                                   net.minecraft.client.renderer.culling.Frustum frustum,
                                   double camX, double camY, double camZ,
                                   boolean plants, boolean wantIrisMode) {
        // A null render type from the reflective getter skips the layer without calling setup or
        // clear state.
        if (renderType == null) return;
        renderType.m_110185_();
        try {
            // Iris entries take the chunk-offset uniform exposed by the shader; the others look up
            // SectionOffset by name. Either may be null, in which case geometry is drawn with no
            // translation.
            com.mojang.blaze3d.shaders.Uniform offsetUniform = wantIrisMode
                    ? shader.f_173320_
                    : shader.m_173348_("SectionOffset");
            boolean anyDraw = false;
            int n = entries.size();
            for (int k = 0; k < n; k++) {
                GrassShadowSnapshot.Entry e = entries.get(k);
                if (e.irisMode != wantIrisMode) continue;
                VertexBuffer vb = plants ? e.plantBuffer : e.buffer;
                if (vb == null) continue;
                // Culls by the section AABB captured with the entry, not by the buffer contents.
                if (!frustum.m_113029_(e.bounds)) continue;
                if (offsetUniform != null) {
                    // Offset is relative to the camera so float precision holds far from the
                    // origin; for example origin 1024 with camera 1020.5 gives 3.5.
                    offsetUniform.m_5889_((float) (e.originX - camX),
                                        (float) (e.originY - camY),
                                        (float) (e.originZ - camZ));
                }
                vb.m_85921_();
                vb.m_253207_(modelView, projection, shader);
                anyDraw = true;
            }
            // Reset to zero so later draws using the same shader are not shifted by the last
            // section's offset.
            if (offsetUniform != null) offsetUniform.m_5889_(0f, 0f, 0f);
            // Unbinds the vertex buffer only if one was bound, leaving state untouched when every
            // entry was filtered or culled.
            if (anyDraw) VertexBuffer.m_85931_();
        } finally {
            renderType.m_110188_();
        }
    }
}
