package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.compat.IrisCompat;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Owns the bloom and depth-test sub-passes of the lens overlay.
 *
 * <p>GLSL shader programs are compiled in {@link #init()}.
 * GPU textures are allocated lazily on the first frame they are needed.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightBloomRenderer {

    // ── Logger ────────────────────────────────────────────────────────────────
    private static final Logger LOGGER = LogManager.getLogger("FlashlightBloom");

    // ── Shader resource paths ─────────────────────────────────────────────────
    private static final ResourceLocation QUAD_VERT    = new ResourceLocation("flashlightmod", "shaders/flashlight_quad.vsh");
    private static final ResourceLocation BLUR_FRAG    = new ResourceLocation("flashlightmod", "shaders/flashlight_bloom_blur.fsh");
    private static final ResourceLocation COMP_FRAG    = new ResourceLocation("flashlightmod", "shaders/flashlight_bloom_composite.fsh");
    private static final ResourceLocation EXTRACT_FRAG = new ResourceLocation("flashlightmod", "shaders/flashlight_bloom_extract.fsh");

    // ── Bloom textures and shader programs ────────────────────────────────────
    private static final int MAX_MIP_LEVELS = 7;

    /** Blur program used for both the downsample and upsample passes. */
    private static int blurProg      = -1;
    /** Composite program: blends bloom back into the main framebuffer. */
    private static int compProg      = -1;
    /** Glowing lens-quad extractor program. */
    private static int extractProg   = -1;

    /** FBO written by the lens-quad extractor each frame (full screen size). */
    private static int   bloomExtractFbo  = -1;
    private static int   bloomExtractTex  = -1;

    /** One FBO + colour texture per bloom mip level. */
    private static final int[] bloomMipTexs = new int[MAX_MIP_LEVELS];
    private static final int[] bloomMipFbos = new int[MAX_MIP_LEVELS];

    /** Number of mip levels currently allocated. */
    private static int bloomMipCount = 0;

    // ── Blur uniforms ─────────────────────────────────────────────────────────
    private static int uBlurTex  = -1;
    private static int uBlurDir  = -1;
    private static int uBlurMode = -1;  // 0 = downsample, 1 = upsample (additive accumulate)

    // ── Composite uniforms ────────────────────────────────────────────────────
    private static int uCompTex         = -1;
    private static int uCompStrength    = -1;

    // ── Extractor uniforms ────────────────────────────────────────────────────
    private static int uExtractInvScreen    = -1;
    private static int uExtractLensCount    = -1;
    private static int uExtractDepthTex     = -1;
    private static int uExtractLensColor    = -1;
    private static int uExtractLightCookie  = -1;

    /**
     * The length 8 must match the lens array sizes in the extractor shader and the loop bound in
     * resolveUniforms.
     */
    private static final int[] uExtractLensPos        = new int[8];
    private static final int[] uExtractLensNDCDepth     = new int[8];
    private static final int[] uExtractLensRadius       = new int[8];
    private static final int[] uExtractLensVisibility   = new int[8];
    // Per-lens world-space depth tolerance converted to NDC-depth units for occlusion comparison.
    private static final int[] uExtractLensDepthBias    = new int[8];

    // World-space tolerance for lens occlusion.
    // Converted to NDC-depth units per lens: ndcDelta = WORLD_TOL * mcProjA / (viewZ * viewZ)
    // where mcProjA = -0.5 * proj.m32().
    private static final float LENS_OCCLUSION_WORLD_TOLERANCE = 0.20f;

    // ── Allocated texture dimensions ──────────────────────────────────────────
    private static int     allocW = 0, allocH = 0, allocMipCount = 0;

    private static boolean initialized = false;
    private static boolean programsOk  = false;

    private FlashlightBloomRenderer() { /* utility class — not instantiated */ }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Compiles all shader programs.
     * GPU textures are lazily allocated on the first {@link #dispatch} call instead.
     */
    public static void init() {
        if (initialized) return;
        // Java fills int arrays with 0, so every slot is set to -1 first. freeTextures treats -1
        // as "nothing allocated" and would otherwise delete object name 0.
        for (int i = 0; i < MAX_MIP_LEVELS; i++) { bloomMipTexs[i] = -1; bloomMipFbos[i] = -1; }
        blurProg    = GLShaderUtils.buildShaderProgram(QUAD_VERT, BLUR_FRAG);
        compProg    = GLShaderUtils.buildShaderProgram(QUAD_VERT, COMP_FRAG);
        extractProg = GLShaderUtils.buildShaderProgram(QUAD_VERT, EXTRACT_FRAG);
        // A failed build still sets initialized, so init is not retried every frame. isInitialized
        // stays false and dispatch returns early.
        if (blurProg <= 0 || compProg <= 0 || extractProg <= 0) {
            LOGGER.error("[FlashlightBloom] Shader compilation failed, bloom is disabled.");
            initialized = true;
            return;
        }
        resolveUniforms();
        programsOk  = true;
        initialized = true;
    }

    /**
     * Deletes all GPU resources.
     */
    public static void cleanup() {
        // Without a prior init there is nothing to delete. After cleanup, init can compile
        // everything again.
        if (!initialized) return;
        freeTextures();
        if (blurProg    > 0) { GL20.glDeleteProgram(blurProg);    blurProg    = -1; }
        if (compProg    > 0) { GL20.glDeleteProgram(compProg);    compProg    = -1; }
        if (extractProg > 0) { GL20.glDeleteProgram(extractProg); extractProg = -1; }
        initialized = false;
        programsOk  = false;
    }

    /**
     * Returns {@code true} once init() has succeeded and programs are ready.
     */
    public static boolean isInitialized() { return initialized && programsOk; }

    // ── Dispatch ──────────────────────────────────────────────────────────────

    /**
     * Runs the full lens-quad → dust-extract → blur → composite chain.
     * Early-returns without any GL state changes if the renderer is not ready
     * or there are no active flashlights.
     */
    public static void dispatch(
            Map<UUID, ActiveFlashlight> lights,
            Matrix4f projMatrix, Matrix4f modelViewMatrix,
            int quadVao, float partialTick, Camera camera) {

        if (!initialized || !programsOk || lights.isEmpty()) return;

        int w = Minecraft.m_91087_().m_91385_().f_83915_;
        int h = Minecraft.m_91087_().m_91385_().f_83916_;
        // Read before ensureTextures, which leaves framebuffer 0 bound after allocating.
        int mainFboId = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

        // ensureTextures clamps this to MAX_MIP_LEVELS.
        int targetMips = 4;
        ensureTextures(w, h, targetMips);
        // This skips the frame if allocation produced no extractor FBO or no mip level.
        if (bloomExtractFbo == -1 || bloomMipCount < 1) return;

        // ── Compute rotation-only view matrix ─────────────────────────────────
        // With a shader pack the supplied model-view is used as is; otherwise a
        // rotation-only view is built from the camera's pitch and yaw.
        Matrix4f modelViewRot = IrisCompat.isShaderPackInUse()
                ? new Matrix4f(modelViewMatrix)
                : new Matrix4f().rotateX((float) Math.toRadians(camera.m_90589_()))
                        .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F));

        // ── Step 1  Extract lens bloom ────────────────────────────────────────
        // Look up the main framebuffer's depth texture and attach it to the bloom FBO
        // next to its colour texture (bloomExtractTex).
        // The query goes through the read binding so that the draw binding is not changed. The
        // read binding is reset to 0 afterwards.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
        int depthType = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        int depthTexId = (depthType == GL11.GL_TEXTURE) ? GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) : -1;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bloomExtractFbo);
        if (depthTexId > 0)
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexId, 0);
        GL11.glViewport(0, 0, w, h);
        // Depth writes are turned off so that nothing drawn here alters the shared scene depth
        // texture.
        GL11.glDepthMask(false);
        GL11.glClearColor(0, 0, 0, 0);
        // Only colour is cleared. The depth attachment is the main framebuffer's texture and must
        // keep the scene depth.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        dispatchLensExtract(lights, projMatrix, modelViewRot, w, h, quadVao, depthTexId);

        // ── Step 1b  Extract dust particle bloom ──────────────────────────────
        // Still bound to bloomExtractFbo here; the dust pass draws into it as well.
        if (FlashlightDustRenderer.isInitialized() && FlashlightClientConfig.DUST_ENABLED.get()) {
            int dustIdx = 0;
            for (ActiveFlashlight fl : lights.values()) {
                // The limit of 8 matches the slot count used by the dust shadow lookups.
                if (dustIdx >= 8) break;
                if (fl.intensity > 0) {
                    int   shadowTexId = FlashlightRenderManager.getDustShadowTexId(dustIdx);
                    Matrix4f lvp      = FlashlightRenderManager.getDustShadowViewProj(dustIdx);
                    boolean  hasShadow = (shadowTexId > 0);
                    FlashlightDustRenderer.drawBloomExtract(fl, modelViewRot, projMatrix,
                            partialTick, dustIdx, shadowTexId, lvp, hasShadow, camera);
                }
                // The index advances even for lights with zero intensity. This keeps dustIdx
                // aligned with the per-slot shadow textures and matrices in
                // FlashlightRenderManager.
                dustIdx++;
            }
        }

        // ── Step 2  Downsample mip chain ─────────────────────────────────────
        GL20.glUseProgram(blurProg);
        // Mode 0 writes each downsampled mip outright. Blending is disabled below, so the previous
        // frame's contents are overwritten.
        if (uBlurMode >= 0) GL20.glUniform1i(uBlurMode, 0);
        if (uBlurTex  >= 0) GL20.glUniform1i(uBlurTex,  0);

        // Disable blend, depth test and face culling during the blur passes.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);  // Disable depth test for blur passes
        GL11.glDisable(GL11.GL_CULL_FACE);   // Disable face culling for quad rendering
        GL11.glDepthMask(false);              // Disable depth write

        // dispatchLensExtract leaves GL_TEXTURE1 active, so unit 0 must be selected again before
        // binding the blur source.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomExtractTex);

        int   srcW       = w, srcH = h;
        float blurRadius = 0.5f;

        for (int i = 0; i < bloomMipCount; i++) {
            // Halving with integer division gives the same sizes as w >> (i+1) in ensureTextures,
            // so the viewport matches each mip texture. Example: w = 1920 gives 960, 480, 240,
            // 120.
            int dstW = Math.max(1, srcW / 2);
            int dstH = Math.max(1, srcH / 2);

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bloomMipFbos[i]);
            GL11.glViewport(0, 0, dstW, dstH);
            if (uBlurDir >= 0) {
                float tw = blurRadius / srcW;
                float th = blurRadius / srcH;
                GL20.glUniform2f(uBlurDir, tw, th);
            }

            GL30.glBindVertexArray(quadVao);
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
            GL30.glBindVertexArray(0);

            // The mip just written becomes the source for the next iteration. After the loop the
            // smallest mip is bound, which is the texture the upsample loop reads first.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomMipTexs[i]);
            srcW = dstW; srcH = dstH;
        }

        // ── Step 3  Upsample and blend chain ─────────────────────────────────
        if (uBlurMode >= 0) GL20.glUniform1i(uBlurMode, 1);
        
        // Additive blending from here on lets each upsample add to the destination mip instead of
        // replacing it.
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);

        // Runs from the smallest mip up to mip 1. Each pass adds mip i, with GL_ONE/GL_ONE
        // blending, onto the already downsampled mip i-1. Mip 0 is never a source here; it ends up
        // holding the sum of all levels and feeds the composite.
        for (int i = bloomMipCount - 1; i > 0; i--) {
            // Mip i has dimensions w >> (i+1), h >> (i+1)
            int srcMipW = Math.max(1, w >> (i + 1));
            int srcMipH = Math.max(1, h >> (i + 1));
            int dstMipW = Math.max(1, w >> i);
            int dstMipH = Math.max(1, h >> i);

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomMipTexs[i]);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bloomMipFbos[i - 1]);
            GL11.glViewport(0, 0, dstMipW, dstMipH);
            
            if (uBlurDir >= 0) {
                float tw = blurRadius / srcMipW;
                float th = blurRadius / srcMipH;
                GL20.glUniform2f(uBlurDir, tw, th);
            }

            GL30.glBindVertexArray(quadVao);
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
            GL30.glBindVertexArray(0);
        }

        // ── Step 4  Composite bloom into main framebuffer ─────────────────────
        GL20.glUseProgram(compProg);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomMipTexs[0]);
        if (uCompTex      >= 0) GL20.glUniform1i(uCompTex, 0);
        // The config value is read every frame, so strength changes apply without reinitialising.
        if (uCompStrength >= 0) GL20.glUniform1f(uCompStrength,
                FlashlightClientConfig.BLOOM_COMPOSITE_STRENGTH.get().floatValue());

        // Returns to the framebuffer that was bound when dispatch started, so the bloom lands
        // where the caller was drawing.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFboId);
        GL11.glViewport(0, 0, w, h);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);

        GL30.glBindVertexArray(quadVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
        GL30.glBindVertexArray(0);
        GL11.glDisable(GL11.GL_BLEND);
        GL20.glUseProgram(0);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Step 1 of the bloom pipeline: projects each active flashlight's
     * origin to screen space via the provided matrices, then draws a
     * full-screen quad with the extractor program, which renders the glowing
     * lens discs into {@code bloomExtractFbo}.
     */
    private static void dispatchLensExtract(
            Map<UUID, ActiveFlashlight> lights,
            Matrix4f proj, Matrix4f modelViewRot,
            int w, int h, int quadVao, int depthTexId) {

        // Without a texture depth attachment the shader has no depth to compare against, so no
        // lens is drawn. The dust and blur passes still run.
        if (depthTexId <= 0) return;

        // The local player's own lens is skipped in first person.
        boolean firstPerson  = Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
        UUID    localUUID    = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_20148_() : null;

        float[] posX   = new float[8];
        float[] posY   = new float[8];
        float[] ndcDepth = new float[8];
        float[] radii  = new float[8];
        float[] visibilities = new float[8];
        float[] depthBias = new float[8];
        int lensCount  = 0;

        // BASE_WORLD_SIZE: lens radius scale, divided by view depth.
        final float BASE_WORLD_SIZE = 0.1f;
        // mcProjA: converts the world-space occlusion tolerance to NDC-depth units.
        float mcProjA = -proj.m32() * 0.5f;

        // Compute combined MVP for projection.
        Matrix4f mvp = new Matrix4f(proj).mul(modelViewRot);
        Vector4f clip = new Vector4f();

        for (var entry : lights.entrySet()) {
            // At most 8 lenses, which is the size of the uniform arrays resolved in
            // resolveUniforms. Any further lights are ignored.
            if (lensCount >= 8) break;
            if (firstPerson && localUUID != null && localUUID.equals(entry.getKey())) continue;
            ActiveFlashlight fl = entry.getValue();
            if (fl.intensity == 0) continue;

            // Facing factor: squared cosine between the lamp's direction and the
            // direction from the lamp towards the camera.
            double lensDist = fl.origin.m_82553_();
            float faceVis;
            // A lamp at the camera position has no defined facing direction, so it counts as fully
            // facing.
            if (lensDist < 0.001) {
                faceVis = 1.0f;
            } else {
                // origin is measured from the camera, so scaling it by -1/lensDist gives the unit
                // vector from the lamp towards the camera.
                double faceDot = fl.direction.m_82526_(fl.origin.m_82490_(-1.0 / lensDist));
                double c = Math.max(0.0, faceDot);
                // Backward-facing lamps clamp to 0 and are skipped. Example: a lamp 60 degrees off
                // the camera gives cos = 0.5 and a visibility of 0.25.
                faceVis = (float) (c * c);
            }
            if (faceVis <= 0.0f) continue;

            // Project the flashlight origin to clip space via combined MVP.
            clip.set((float) fl.origin.f_82479_, (float) fl.origin.f_82480_, (float) fl.origin.f_82481_, 1.0f);
            mvp.transform(clip);
            if (clip.w <= 0.0f) continue;  // behind camera

            float viewDepth = clip.w;  // positive = in front
            // This guards the division by w below and the 1/(viewDepth^2) bias term against huge
            // values.
            if (viewDepth < 0.1f) continue;  // too close to the camera

            float ndcX = clip.x / viewDepth;
            float ndcY = clip.y / viewDepth;
            float ndcZ = clip.z / viewDepth;

            // Screen-space UV with the Y axis flipped.
            posX[lensCount]   = (ndcX + 1.0f) * 0.5f;
            posY[lensCount]   = (1.0f - ndcY) * 0.5f;
            ndcDepth[lensCount]  = (ndcZ + 1.0f) * 0.5f;  // NDC depth in [0,1]
            // Example: 10 units away gives a radius of 0.01. Beyond about 33.3 units the 0.003
            // floor keeps distant lenses visible.
            radii[lensCount]  = Math.max(0.003f, BASE_WORLD_SIZE / viewDepth);
            // Occlusion tolerance in NDC-depth units.
            // Example: with proj.m32() = -0.1, mcProjA = 0.05. A lens 10 units away gets 0.20 *
            // 0.05 / 100 = 1e-4 NDC-depth units. The bias shrinks with the square of distance
            // because depth precision is nonlinear.
            depthBias[lensCount] = LENS_OCCLUSION_WORLD_TOLERANCE * mcProjA / (viewDepth * viewDepth);

            // NDC-boundary fade: smoothly attenuate visibility as this lens's position
            // approaches the screen edge. EDGE_FADE is the width of the fade ramp in NDC
            // units, reaching zero exactly at the boundary.
            final float EDGE_FADE = 0.15f;
            // Example: ndcX = 0.94 gives 0.06 / 0.15 = 0.4. Any |ndc| of 0.85 or less gives at
            // least 1 and is clamped to full strength.
            float edgeFadeX = Math.max(0.0f, (1.0f - Math.abs(ndcX)) / EDGE_FADE);
            float edgeFadeY = Math.max(0.0f, (1.0f - Math.abs(ndcY)) / EDGE_FADE);
            float edgeFade = Math.min(1.0f, Math.min(edgeFadeX, edgeFadeY));
            // Off-screen lenses (|ndc| of 1 or more) are dropped before they take one of the 8
            // slots.
            if (edgeFade <= 0.0f) continue;

            visibilities[lensCount] = faceVis * edgeFade;
            lensCount++;
        }

        if (lensCount == 0) return;

        GL20.glUseProgram(extractProg);

        // Enable blending for additive glow
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);

        // Disable depth test - let shader handle occlusion manually
        GL11.glDisable(GL11.GL_DEPTH_TEST);

        // Bind depth texture for manual depth comparison
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexId);
        if (uExtractDepthTex >= 0) GL20.glUniform1i(uExtractDepthTex, 0);

        // Bind light cookie texture on unit 1
        int cookieTexId = FlashlightRenderManager.resolveLightCookieTexId();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, cookieTexId);
        // These parameters change the cookie texture object itself, so they stay in effect for any
        // later user of that texture.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,     GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,     GL12.GL_CLAMP_TO_EDGE);
        if (uExtractLightCookie >= 0) GL20.glUniform1i(uExtractLightCookie, 1);

        if (uExtractInvScreen  >= 0) GL20.glUniform2f(uExtractInvScreen, 1.0f / w, 1.0f / h);
        if (uExtractLensCount  >= 0) GL20.glUniform1i(uExtractLensCount, lensCount);

        // Set lens color uniform from the configured light color
        if (uExtractLensColor >= 0) GL20.glUniform3f(uExtractLensColor,
            FlashlightClientConfig.LIGHT_COLOR_R.get().floatValue(),
            FlashlightClientConfig.LIGHT_COLOR_G.get().floatValue(),
            FlashlightClientConfig.LIGHT_COLOR_B.get().floatValue());


        for (int i = 0; i < lensCount; i++) {
            if (uExtractLensPos[i]     >= 0) GL20.glUniform2f(uExtractLensPos[i],       posX[i],     posY[i]);
            if (uExtractLensNDCDepth[i] >= 0) GL20.glUniform1f(uExtractLensNDCDepth[i], ndcDepth[i]);
            if (uExtractLensRadius[i]  >= 0) GL20.glUniform1f(uExtractLensRadius[i],    radii[i]);
            if (uExtractLensVisibility[i] >= 0) GL20.glUniform1f(uExtractLensVisibility[i], visibilities[i]);
            if (uExtractLensDepthBias[i] >= 0) GL20.glUniform1f(uExtractLensDepthBias[i], depthBias[i]);
        }

        GL30.glBindVertexArray(quadVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
        GL30.glBindVertexArray(0);

        // Disable blending after rendering
        GL11.glDisable(GL11.GL_BLEND);

        GL20.glUseProgram(0);
    }

    /**
     * Allocates (or reallocates) the bloom FBOs and their backing textures to
     * match the given screen dimensions, clamping {@code mipCount} to
     * {@link #MAX_MIP_LEVELS}.
     *
     * <p>The allocation is skipped if the requested dimensions already match the
     * current allocation, making this cheap to call every frame.</p>
     */
    private static void ensureTextures(int w, int h, int mipCount) {
        mipCount = Math.min(mipCount, MAX_MIP_LEVELS);
        // With unchanged size and mip count this returns at once, so a window resize is the only
        // thing that triggers reallocation.
        if (allocW == w && allocH == h && allocMipCount == mipCount) return;

        // Everything is freed before regenerating, so old objects do not leak when the size
        // changes. freeTextures also zeroes the alloc fields.
        freeTextures();

        allocW       = w;
        allocH       = h;
        allocMipCount = mipCount;

        // ── Extractor FBO  (full screen, RGBA16F) ─────────────────────────────
        bloomExtractTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomExtractTex);
        // Half-float storage keeps values above 1.0, which additive accumulation across lenses and
        // mips can produce.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,     GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,     GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        bloomExtractFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bloomExtractFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, bloomExtractTex, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        // ── Mip level FBOs ────────────────────────────────────────────────────
        bloomMipCount = mipCount;
        for (int i = 0; i < bloomMipCount; i++) {
            // Mip i is the screen size shifted by i+1 and never smaller than 1x1. Example: h =
            // 1080 gives 540, 270, 135, 67.
            int mw = Math.max(1, w >> (i + 1));
            int mh = Math.max(1, h >> (i + 1));

            bloomMipTexs[i] = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bloomMipTexs[i]);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                    mw, mh, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,     GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,     GL12.GL_CLAMP_TO_EDGE);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

            bloomMipFbos[i] = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bloomMipFbos[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, bloomMipTexs[i], 0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        }

        LOGGER.debug("[FlashlightBloom] Textures allocated: {}x{}, {} mip levels",
                w, h, bloomMipCount);
    }

    /**
     * Deletes all bloom FBOs and colour textures. Safe to call even if
     * nothing was allocated.
     */
    private static void freeTextures() {
        if (bloomExtractFbo != -1) {
            GL30.glDeleteFramebuffers(bloomExtractFbo); bloomExtractFbo = -1;
        }
        if (bloomExtractTex != -1) {
            GL11.glDeleteTextures(bloomExtractTex); bloomExtractTex = -1;
        }
        for (int i = 0; i < MAX_MIP_LEVELS; i++) {
            if (bloomMipFbos[i] != -1) { GL30.glDeleteFramebuffers(bloomMipFbos[i]); bloomMipFbos[i] = -1; }
            if (bloomMipTexs[i] != -1) { GL11.glDeleteTextures(bloomMipTexs[i]);     bloomMipTexs[i] = -1; }
        }
        // Resetting the alloc fields forces the next ensureTextures call to allocate again.
        allocW = 0; allocH = 0; allocMipCount = 0; bloomMipCount = 0;
    }

    /**
     * Resolves all {@code glGetUniformLocation} handles once after the
     * three bloom shader programs have been compiled. Called by {@link #init()}.
     */
    private static void resolveUniforms() {
        // Blur
        uBlurTex  = GL20.glGetUniformLocation(blurProg, "uBloomTex");
        uBlurDir  = GL20.glGetUniformLocation(blurProg, "uBlurDir");
        uBlurMode = GL20.glGetUniformLocation(blurProg, "uMode");

        // Composite
        uCompTex      = GL20.glGetUniformLocation(compProg, "uBloomTex");
        uCompStrength = GL20.glGetUniformLocation(compProg, "uBloomStrength");

        // Extractor
        uExtractInvScreen  = GL20.glGetUniformLocation(extractProg, "uInvScreenSize");
        uExtractLensCount  = GL20.glGetUniformLocation(extractProg, "uLensCount");
        uExtractDepthTex   = GL20.glGetUniformLocation(extractProg, "uDepthTex");
        uExtractLensColor  = GL20.glGetUniformLocation(extractProg, "uLensColor");
        uExtractLightCookie = GL20.glGetUniformLocation(extractProg, "uLightCookie");
        // Missing array elements return -1. The per-lens upload skips those slots.
        for (int i = 0; i < 8; i++) {
            uExtractLensPos[i]       = GL20.glGetUniformLocation(extractProg, "uLensScreenPos[" + i + "]");
            uExtractLensNDCDepth[i]   = GL20.glGetUniformLocation(extractProg, "uLensNDCDepth["   + i + "]");
            uExtractLensRadius[i]    = GL20.glGetUniformLocation(extractProg, "uLensRadius["    + i + "]");
            uExtractLensVisibility[i] = GL20.glGetUniformLocation(extractProg, "uLensVisibility[" + i + "]");
            uExtractLensDepthBias[i] = GL20.glGetUniformLocation(extractProg, "uLensDepthBias[" + i + "]");
        }
    }
}
