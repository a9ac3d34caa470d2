package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.compat.IrisCompat;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;
import com.selmerix.flashlightmod.config.FlashlightConfig;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * Client-only GPU renderer for the flashlight beam dust particles.
 * <p>
 * A compute shader updates the particle state stored in one SSBO per light slot. A separate
 * vertex+fragment program then reads that SSBO and draws each particle as a point sprite with
 * additive blending. No CPU-side particle objects are created.
 * <p>
 * <b>Bloom:</b> a second program, sharing the vertex shader but using
 * {@code flashlight_dust_bloom.fsh}, draws the same SSBO slot again for the bloom pass.
 * <p>
 * <b>Camera-movement compensation:</b> the camera's per-frame world-space displacement is passed
 * as a uniform to the compute shader.
 * <p>
 * <b>Slot management:</b> each multi-light slot gets its own SSBO, keeping per-slot particle state
 * independent.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightDustRenderer {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightDust");

    // Shader resource locations.
    private static final ResourceLocation UPDATE_COMP =
        new ResourceLocation("flashlightmod", "shaders/flashlight_dust_update.glsl");
    private static final ResourceLocation DRAW_VERT =
        new ResourceLocation("flashlightmod", "shaders/flashlight_dust.vsh");
    private static final ResourceLocation DRAW_FRAG =
        new ResourceLocation("flashlightmod", "shaders/flashlight_dust.fsh");
    private static final ResourceLocation BLOOM_FRAG =
        new ResourceLocation("flashlightmod", "shaders/flashlight_dust_bloom.fsh");

    /**
     * Maximum number of dust particles allocated per dust SSBO slot. Each particle stores 12 uints
     * (48 bytes).
     * <p>
     * Default: 16 384. {@link #init} raises it according to the configured cone volume, up to
     * 65 536.
     */
    public static int MAX_PARTICLES_PER_SLOT = 16_384;

    /** Uints per particle in the SSBO (must match the GLSL struct layout exactly). */
    private static final int UINTS_PER_PARTICLE = 12;

    // ============================== Width density scaling ==============================

    /**
     * Reference geometry (24 block range, 25 deg half-angle) that the volume scale is normalised
     * to.
     * <p>
     * Cone volume = (2/3)*PI*range^3*(1-cos α), giving
     * {@code volume_scale = range^3 * (1-cos α) / (REF_RANGE^3 * REF_ONE_MINUS_COS)}.
     */
    private static final float REF_RANGE = 24.0f;
    /**
     * 1 - cos 25 deg is about 0.094, which makes the reference geometry's solidRatio exactly 1.
     */
    private static final float REF_ONE_MINUS_COS =
        (float) (1.0 - Math.cos(Math.toRadians(25.0)));

    /** Time constant in seconds for easing the particle count toward its target. */
    private static final float CONTEXT_TRANSITION_TC = 1.0f;

    /**
     * Computes the cone-volume multiplier for the given geometry.
     *
     * @param coneAngleCos cosine of the cone half-angle
     * @param range beam range in blocks
     * @return volume scale relative to the reference geometry; 1.0 at the reference geometry
     */
    public static float computeVolumeScale(float coneAngleCos, float range) {
        // Example: a 12-block range at the reference angle gives r = 0.5 and a scale of 0.125. A
        // wider cone raises solidRatio above 1.
        float solidRatio = (1.0f - coneAngleCos) / REF_ONE_MINUS_COS;
        float r = range / REF_RANGE;
        return r * r * r * solidRatio;
    }

    // ============================== GL handles ==============================

    /** SSBO handles for up to 8 multi-light slots. -1 = not yet allocated for that slot. */
    private static final int[] dustSsbos = new int[8];

    /** Shared VAO for draw calls (no vertex buffers; the vertex shader reads the SSBO). */
    private static int dustVao = -1;

    private static int updateProg = -1;
    private static int drawProg = -1;
    /** Same vertex shader as {@link #drawProg}, with the bloom-extract fragment shader. */
    private static int drawBloomProg = -1;

    // Compute-shader uniforms.
    private static int uCameraMoveDelta = -1; // vec3: camera displacement this frame
    private static int uLightOriginCR = -1;   // vec3: beam origin, camera-relative
    private static int uLightDir = -1;        // vec3: beam direction
    private static int uConeAngleCos = -1;    // float
    private static int uRange = -1;           // float
    private static int uDeltaSeconds = -1;    // float
    private static int uCount = -1;           // int
    private static int uFrameSeed = -1;       // int

    // Draw-shader uniforms (flashlight_dust.vsh/.fsh).
    private static int uDModelViewMat = -1;   // mat4
    private static int uDProjMat = -1;        // mat4
    private static int uDPartialTicks = -1;   // float
    private static int uDScreenH = -1;        // float
    private static int uDShadowMap = -1;      // sampler2D
    private static int uDLightViewProj = -1;  // mat4
    private static int uDLightOriginCR = -1;  // vec3
    private static int uDLightDir = -1;       // vec3
    private static int uDConeAngleCos = -1;   // float
    private static int uDRange = -1;          // float
    private static int uDCircular = -1;       // int (1 = circular sprite)
    private static int uDHasShadow = -1;      // int (bool)
    private static int uDDustSize = -1;       // float
    private static int uDTint = -1;           // vec3 (flashlight color)
    private static int uDLightCookie = -1;    // sampler2D (resolved light cookie)

    // Bloom-pass uniforms (flashlight_dust_bloom.fsh): mirror the main draw uniforms.
    private static int uBModelViewMat = -1;
    private static int uBProjMat = -1;
    private static int uBPartialTicks = -1;
    private static int uBScreenH = -1;
    private static int uBShadowMap = -1;
    private static int uBLightViewProj = -1;
    private static int uBLightOriginCR = -1;
    private static int uBLightDir = -1;
    private static int uBConeAngleCos = -1;
    private static int uBRange = -1;
    private static int uBCircular = -1;
    private static int uBHasShadow = -1;
    private static int uBDustSize = -1;
    private static int uBTint = -1;
    private static int uBLightCookie = -1;   // sampler2D

    private static boolean initialized = false;
    private static boolean programsOk = false;

    // ============================== Per-frame state ==============================

    /**
     * Per-slot smoothed particle count. Each update eases it toward the target count so that
     * changes in the target don't make particles appear or vanish abruptly.
     */
    private static final float[] smoothedCount = new float[8];

    // Per-frame cached values shared between beginFrame() and update() calls.
    private static float cachedDx = 0f;
    private static float cachedDy = 0f;
    private static float cachedDz = 0f;
    /** Elapsed seconds since the previous particle-update frame, capped at 0.1 s. */
    private static float cachedDeltaSeconds = 0.05f;
    /** Last known config multiplier. Used to detect live config changes that should snap smoothedCount. */
    private static int lastConfigStep = Integer.MIN_VALUE;
    /** Whether the smoother should snap (instead of EMA-converge) on this frame. Set by beginFrame. */
    private static boolean snapThisFrame = false;

    /**
     * Camera position at the previous frame, carried over between frames for movement-delta
     * computation. {@link Double#MAX_VALUE} = not yet set (first frame).
     */
    private static double lastCamX = Double.MAX_VALUE;
    private static double lastCamY = Double.MAX_VALUE;
    private static double lastCamZ = Double.MAX_VALUE;

    /** Nanosecond timestamp of the last particle-update frame for deltaSeconds computation. */
    private static long lastNanos = 0L;

    /** Scratch buffer reused across uploadMatrix calls to avoid per-frame allocation. */
    private static final FloatBuffer MATRIX_BUF = BufferUtils.createFloatBuffer(16);

    private FlashlightDustRenderer() {}

    // ============================== Initialization / Cleanup ==============================

    public static void init() {
        // A failed build also sets initialized, so the build is not retried every frame.
        // programsOk stays false, which makes update and the draw methods do nothing.
        if (initialized) return;

        Arrays.fill(dustSsbos, -1);
        Arrays.fill(smoothedCount, 0f);
        lastConfigStep = Integer.MIN_VALUE;
        snapThisFrame = false;

        updateProg = GLShaderUtils.buildComputeProgram(UPDATE_COMP, "DustUpdate");
        if (updateProg <= 0) {
            LOGGER.error("[FlashlightDust] Compute shader failed, dust particles are disabled.");
            initialized = true;
            return;
        }

        drawProg = GLShaderUtils.buildShaderProgram(DRAW_VERT, DRAW_FRAG);
        if (drawProg <= 0) {
            LOGGER.error("[FlashlightDust] Draw shaders failed, dust particles are disabled.");
            // Programs built before the failing one are deleted, so a failed init holds no GL
            // programs.
            GL20.glDeleteProgram(updateProg);
            updateProg = -1;
            initialized = true;
            return;
        }

        drawBloomProg = GLShaderUtils.buildShaderProgram(DRAW_VERT, BLOOM_FRAG);
        if (drawBloomProg <= 0) {
            LOGGER.error("[FlashlightDust] Bloom-extract shader failed, dust particles are disabled.");
            GL20.glDeleteProgram(updateProg);
            updateProg = -1;
            GL20.glDeleteProgram(drawProg);
            drawProg = -1;
            initialized = true;
            return;
        }

        // Uniform lookups run only after all three programs have built, because each location is
        // looked up on its own program handle.
        programsOk = true;
        resolveUniforms();

        // Size the per-slot buffer for the configured cone angle and range, between 16 384 and
        // 65 536 particles.
        try {
            // Example: a 48-block range at a 25 deg half-angle gives a volume scale of 8. That
            // would be 131 072 particles, which is capped to 65 536. The 24-block reference
            // geometry stays at 16 384.
            float coneAngleCos = (float) Math.cos(Math.toRadians(FlashlightConfig.CONE_HALF_ANGLE_DEG.get()));
            float range = FlashlightConfig.BEAM_RANGE.get().floatValue();
            // Clamping the scale to at least 1 means smaller cones never shrink the buffer below
            // the default.
            float volScale = Math.max(1.0f, computeVolumeScale(coneAngleCos, range));
            MAX_PARTICLES_PER_SLOT = Math.min(65_536,
                Math.max(16_384, (int) (16_384.0f * volScale)));
        } catch (Exception e) {
            // Fall back to the default if the config isn't ready yet.
            MAX_PARTICLES_PER_SLOT = 16_384;
        }
        // The VAO is created last. Any early return above leaves dustVao at -1, which cleanup
        // skips.
        dustVao = GL30.glGenVertexArrays();

        initialized = true;
    }

    public static void cleanup() {
        // Cleanup returns everything to the state init expects, so init can run again. Resetting
        // lastCamX alone is enough, because beginFrame checks only that field for the sentinel.
        if (!initialized) return;
        for (int s = 0; s < dustSsbos.length; s++) {
            if (dustSsbos[s] != -1) {
                GL15.glDeleteBuffers(dustSsbos[s]);
                dustSsbos[s] = -1;
            }
        }
        if (dustVao != -1) {
            GL30.glDeleteVertexArrays(dustVao);
            dustVao = -1;
        }
        if (updateProg > 0) {
            GL20.glDeleteProgram(updateProg);
            updateProg = -1;
        }
        if (drawProg > 0) {
            GL20.glDeleteProgram(drawProg);
            drawProg = -1;
        }
        if (drawBloomProg > 0) {
            GL20.glDeleteProgram(drawBloomProg);
            drawBloomProg = -1;
        }
        Arrays.fill(smoothedCount, 0f);
        initialized = false;
        programsOk = false;
        lastCamX = Double.MAX_VALUE;
        lastNanos = 0L;
        lastConfigStep = Integer.MIN_VALUE;
        snapThisFrame = false;
    }

    public static boolean isInitialized() {
        // Both flags are required: initialized alone is also true after a failed shader build.
        return initialized && programsOk;
    }

    // ============================== Frame setup ==============================

    /**
     * Caches the per-frame camera delta and elapsed time. Call once per frame, before any
     * {@link #update} or {@link #draw} calls for that frame's light slots.
     *
     * @param cameraPos world-space camera position this frame
     */
    public static void beginFrame(Vec3 cameraPos) {
        // Elapsed seconds since the previous frame, capped at 0.1 s; 0.05 s on the first frame.
        long now = System.nanoTime();
        // The first frame uses 0.05 s because there is no previous timestamp. The 0.1 s cap keeps
        // a long stall, such as a paused game, from advancing the particles a large step at once.
        cachedDeltaSeconds = (lastNanos == 0L)
            ? 0.05f
            : Math.min((float) ((now - lastNanos) * 1e-9), 0.1f);
        lastNanos = now;

        // Only lastCamX is checked for the sentinel, because all three coordinates are always
        // written together below. On the first frame the displacement is zero instead of the whole
        // camera position.
        cachedDx = lastCamX == Double.MAX_VALUE ? 0f : (float) (cameraPos.f_82479_ - lastCamX);
        cachedDy = lastCamX == Double.MAX_VALUE ? 0f : (float) (cameraPos.f_82480_ - lastCamY);
        cachedDz = lastCamX == Double.MAX_VALUE ? 0f : (float) (cameraPos.f_82481_ - lastCamZ);

        lastCamX = cameraPos.f_82479_;
        lastCamY = cameraPos.f_82480_;
        lastCamZ = cameraPos.f_82481_;

        // Snap the smoothed counts to their targets when the user changes the dust multiplier.
        int step = FlashlightClientConfig.DUST_COUNT_MULTIPLIER.get();
        // The first call after init or cleanup only records the multiplier. A snap happens only
        // when a later frame sees a different value.
        boolean configChanged = (lastConfigStep != Integer.MIN_VALUE) && step != lastConfigStep;
        snapThisFrame = configChanged;
        lastConfigStep = step;
    }

    // ============================== Update ==============================

    /**
     * Dispatches the compute shader to update the dust SSBO for {@code slot}.
     *
     * @param light the flashlight whose beam parameters drive the particles
     * @param slot multi-light slot index (0..7)
     * @param targetCount particle count the slot's smoothed count eases toward
     */
    public static void update(ActiveFlashlight light, int slot, int targetCount) {
        if (!initialized || !programsOk || light == null) return;
        // Slots outside 0..7 are ignored rather than growing the arrays.
        if (slot < 0 || slot >= dustSsbos.length) return;

        if (!allocateDustSlot(slot)) return;

        // Ease the count toward the per-slot target so count changes don't make particles pop;
        // snap on a config change so the user sees the change instantly.
        if (snapThisFrame) {
            // A snap also happens through resetSlot: after a reset the count climbs back from 0
            // toward the target.
            smoothedCount[slot] = targetCount;
        } else {
            // This is an exponential ease with a 1 s time constant. At a 0.05 s frame, alpha is
            // about 0.049, and after one second of frames the count has closed about 63 % of the
            // gap.
            float alpha = 1.0f - (float) Math.exp(-cachedDeltaSeconds / CONTEXT_TRANSITION_TC);
            smoothedCount[slot] += alpha * (targetCount - smoothedCount[slot]);
        }
        // Kept at 1 or more so at least one group is always dispatched. It is capped at
        // MAX_PARTICLES_PER_SLOT so the shader is never told to touch particles past the end of
        // the SSBO.
        int activeCount = Math.max(1, Math.round(smoothedCount[slot]));
        activeCount = Math.min(activeCount, MAX_PARTICLES_PER_SLOT);

        GL20.glUseProgram(updateProg);

        // Bind SSBO to binding point 0.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, dustSsbos[slot]);

        if (uCameraMoveDelta >= 0) {
            GL20.glUniform3f(uCameraMoveDelta, cachedDx, cachedDy, cachedDz);
        }
        if (uLightOriginCR >= 0) {
            GL20.glUniform3f(uLightOriginCR,
                (float) light.origin.f_82479_,
                (float) light.origin.f_82480_,
                (float) light.origin.f_82481_);
        }
        if (uLightDir >= 0) {
            GL20.glUniform3f(uLightDir,
                (float) light.direction.f_82479_,
                (float) light.direction.f_82480_,
                (float) light.direction.f_82481_);
        }
        if (uConeAngleCos >= 0) GL20.glUniform1f(uConeAngleCos, light.coneAngleCos);
        if (uRange >= 0) GL20.glUniform1f(uRange, light.range);
        if (uDeltaSeconds >= 0) GL20.glUniform1f(uDeltaSeconds, cachedDeltaSeconds);
        if (uCount >= 0) GL20.glUniform1i(uCount, activeCount);
        // The seed is different for each frame and each slot. The nanosecond time is cut to int
        // before the XOR, so only its low 32 bits take part.
        if (uFrameSeed >= 0) GL20.glUniform1i(uFrameSeed, (int) System.nanoTime() ^ (slot * 0x9E3779B9));

        // Rounds up to whole 256-wide work groups, so 1 000 particles dispatch 4 groups (1 024
        // invocations). The exact count reaches the shader through uCount.
        int groups = (activeCount + 255) / 256;
        GL43.glDispatchCompute(groups, 1, 1);

        // Make the compute shader's SSBO writes visible to the draw pass.
        GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);

        // Unbinding keeps this slot's SSBO off binding point 0 for whatever GL work runs next.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, 0); // unbind
        GL20.glUseProgram(0);
    }

    /** Drops the per-slot smoothed-count history. */
    public static void resetSlot(int slot) {
        if (slot >= 0 && slot < smoothedCount.length) {
            smoothedCount[slot] = 0f;
        }
    }

    // ============================== Draw ==============================

    /**
     * Renders the dust particles of {@code light}'s slot as points, one per particle, with a
     * single {@code glDrawArrays(GL_POINTS, 0, activeCount)} call. The vertex shader reads each
     * particle from the SSBO filled by {@link #update}.
     *
     * @param light the flashlight source
     * @param modelView the model-view matrix, used when a shader pack is in use
     * @param proj the projection matrix
     * @param partialTick render partial tick for intra-frame interpolation
     * @param dustSlot multi-light slot index (0..7)
     * @param shadowTexId shadow-depth GL texture, bound only when {@code hasShadow} and it is positive
     * @param lightViewProj world->light-clip matrix
     * @param hasShadow whether {@code shadowTexId} is valid for this slot
     * @param camera current frame camera, used to build a rotation-only view matrix when no
     *     shader pack is in use
     */
    public static void draw(ActiveFlashlight light,
                            Matrix4f modelView,
                            Matrix4f proj,
                            float partialTick,
                            int dustSlot,
                            int shadowTexId,
                            Matrix4f lightViewProj,
                            boolean hasShadow,
                            Camera camera) {
        if (!initialized || !programsOk || light == null) return;
        if (dustSlot < 0 || dustSlot >= dustSsbos.length) return;
        // Drawing needs a slot that update has already allocated; draw never allocates one.
        if (dustSsbos[dustSlot] == -1) return; // slot not allocated yet

        // Draw what the smoother currently holds, capped like update at the SSBO's particle count.
        int activeCount = Math.min(Math.round(smoothedCount[dustSlot]), MAX_PARTICLES_PER_SLOT);
        // Zero after resetSlot or before the first update, in which case nothing is drawn.
        if (activeCount <= 0) return;

        // With a shader pack in use, take the given model-view; otherwise build a rotation-only
        // view from the camera's pitch and yaw.
        Matrix4f modelViewRot = IrisCompat.isShaderPackInUse()
            ? new Matrix4f(modelView)
            : new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F));

        GL20.glUseProgram(drawProg);

        // The VAO has no vertex attributes; particle data comes from the SSBO.
        GL30.glBindVertexArray(dustVao);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, dustSsbos[dustSlot]);
        uploadMatrix(uDModelViewMat, modelViewRot);
        uploadMatrix(uDProjMat, proj);
        // The light matrix is uploaded only when a shadow is in use; otherwise the shader keeps
        // whatever value it held before.
        if (hasShadow) uploadMatrix(uDLightViewProj, lightViewProj);

        if (uDPartialTicks >= 0) GL20.glUniform1f(uDPartialTicks, partialTick);
        if (uDScreenH >= 0) {
            // The framebuffer height in pixels is passed as a float.
            GL20.glUniform1f(uDScreenH, (float) Minecraft.m_91087_().m_91385_().f_83916_);
        }
        if (uDDustSize >= 0) {
            GL20.glUniform1f(uDDustSize, FlashlightClientConfig.DUST_SIZE.get().floatValue());
        }
        // Tint the dust with the configured light color.
        if (uDTint >= 0) {
            GL20.glUniform3f(uDTint,
                FlashlightClientConfig.LIGHT_COLOR_R.get().floatValue(),
                FlashlightClientConfig.LIGHT_COLOR_G.get().floatValue(),
                FlashlightClientConfig.LIGHT_COLOR_B.get().floatValue());
        }
        if (uDLightOriginCR >= 0) {
            GL20.glUniform3f(uDLightOriginCR,
                (float) light.origin.f_82479_,
                (float) light.origin.f_82480_,
                (float) light.origin.f_82481_);
        }
        if (uDLightDir >= 0) {
            GL20.glUniform3f(uDLightDir,
                (float) light.direction.f_82479_,
                (float) light.direction.f_82480_,
                (float) light.direction.f_82481_);
        }
        if (uDConeAngleCos >= 0) GL20.glUniform1f(uDConeAngleCos, light.coneAngleCos);
        if (uDRange >= 0) GL20.glUniform1f(uDRange, light.range);
        if (uDCircular >= 0) {
            GL20.glUniform1i(uDCircular, FlashlightClientConfig.CIRCULAR_DUST_PARTICLES.get() ? 1 : 0);
        }
        if (uDHasShadow >= 0) GL20.glUniform1i(uDHasShadow, hasShadow ? 1 : 0);

        // Shadow map on texture unit 0, light cookie on texture unit 1.
        if (hasShadow && shadowTexId > 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowTexId);
            if (uDShadowMap >= 0) GL20.glUniform1i(uDShadowMap, 0);
        }
        int dustCookieTexId = FlashlightRenderManager.resolveLightCookieTexId();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, dustCookieTexId);
        // These parameters are set on the cookie texture itself, so they stay in effect for every
        // other user of that texture.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (uDLightCookie >= 0) GL20.glUniform1i(uDLightCookie, 1);

        // Depth-test against the scene without writing depth. Additive blending is
        // order-independent, so particles need no sorting.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // LEQUAL with depth writes off lets particles be hidden by scene geometry without hiding
        // one another.
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(false);

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE); // additive particles
        // Culling is turned off so no point is dropped by face culling.
        GL11.glDisable(GL11.GL_CULL_FACE);

        // GL_PROGRAM_POINT_SIZE lets the vertex shader set gl_PointSize for each particle.
        GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);

        GL11.glDrawArrays(GL11.GL_POINTS, 0, activeCount);

        // Point-size control is turned off again so later point draws use the fixed size.
        GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);

        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, 0);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    /**
     * Bloom pass: draws the same dust particles as {@link #draw} with the
     * {@code flashlight_dust_bloom.fsh} fragment shader. Only the fragment shader differs. A no-op
     * when the renderer is not initialized or the bloom program failed to build.
     */
    static void drawBloomExtract(ActiveFlashlight light,
                                    Matrix4f modelView,
                                    Matrix4f proj,
                                    float partialTick,
                                    int dustSlot,
                                    int shadowTexId,
                                    Matrix4f lightViewProj,
                                    boolean hasShadow,
                                    Camera camera) {
        if (!initialized || !programsOk || light == null) return;
        if (drawBloomProg <= 0) return;
        if (dustSlot < 0 || dustSlot >= dustSsbos.length) return;
        if (dustSsbos[dustSlot] == -1) return;

        int activeCount = Math.min(Math.round(smoothedCount[dustSlot]), MAX_PARTICLES_PER_SLOT);
        if (activeCount <= 0) return;

        // This is the same view choice as in draw, so the bloom points land where the main pass
        // drew them.
        Matrix4f modelViewRot = IrisCompat.isShaderPackInUse()
            ? new Matrix4f(modelView)
            : new Matrix4f()
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F));

        GL20.glUseProgram(drawBloomProg);
        GL30.glBindVertexArray(dustVao);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, dustSsbos[dustSlot]);

        uploadMatrix(uBModelViewMat, modelViewRot);
        uploadMatrix(uBProjMat, proj);
        if (hasShadow) uploadMatrix(uBLightViewProj, lightViewProj);

        if (uBPartialTicks >= 0) GL20.glUniform1f(uBPartialTicks, partialTick);
        if (uBScreenH >= 0) {
            GL20.glUniform1f(uBScreenH, (float) Minecraft.m_91087_().m_91385_().f_83916_);
        }
        if (uBDustSize >= 0) {
            GL20.glUniform1f(uBDustSize, FlashlightClientConfig.DUST_SIZE.get().floatValue());
        }
        if (uBTint >= 0) {
            GL20.glUniform3f(uBTint,
                FlashlightClientConfig.LIGHT_COLOR_R.get().floatValue(),
                FlashlightClientConfig.LIGHT_COLOR_G.get().floatValue(),
                FlashlightClientConfig.LIGHT_COLOR_B.get().floatValue());
        }
        if (uBLightOriginCR >= 0) {
            GL20.glUniform3f(uBLightOriginCR,
                (float) light.origin.f_82479_,
                (float) light.origin.f_82480_,
                (float) light.origin.f_82481_);
        }
        if (uBLightDir >= 0) {
            GL20.glUniform3f(uBLightDir,
                (float) light.direction.f_82479_,
                (float) light.direction.f_82480_,
                (float) light.direction.f_82481_);
        }
        if (uBConeAngleCos >= 0) GL20.glUniform1f(uBConeAngleCos, light.coneAngleCos);
        if (uBRange >= 0) GL20.glUniform1f(uBRange, light.range);
        if (uBHasShadow >= 0) GL20.glUniform1i(uBHasShadow, hasShadow ? 1 : 0);
        if (uBCircular >= 0) {
            GL20.glUniform1i(uBCircular, FlashlightClientConfig.CIRCULAR_DUST_PARTICLES.get() ? 1 : 0);
        }

        if (hasShadow && shadowTexId > 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowTexId);
            if (uBShadowMap >= 0) GL20.glUniform1i(uBShadowMap, 0);
        }
        int cookieTexId = FlashlightRenderManager.resolveLightCookieTexId();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, cookieTexId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (uBLightCookie >= 0) GL20.glUniform1i(uBLightCookie, 1);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(false);

        GL11.glEnable(GL11.GL_BLEND);
        // The blend equation is set explicitly so the additive result does not depend on whatever
        // equation was left active.
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
        GL11.glDisable(GL11.GL_CULL_FACE);

        GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);

        GL11.glDrawArrays(GL11.GL_POINTS, 0, activeCount);

        GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);
        // This pass turns blending off again after drawing.
        GL11.glDisable(GL11.GL_BLEND);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, 0);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    // ============================== Internal ==============================

    /**
     * Allocates the dust SSBO for {@code slot} if it doesn't exist yet and returns true once the
     * slot is ready. If the slot is already allocated, this is cheap.
     */
    private static boolean allocateDustSlot(int slot) {
        // Once a slot has a handle it is reused as-is; only cleanup resets it to -1.
        if (dustSsbos[slot] != -1) return true;

        // Fields not set below start at zero; the compute shader takes over from here. A per-slot
        // random seed varies the initial velocities between slots.
        int[] initData = new int[MAX_PARTICLES_PER_SLOT * UINTS_PER_PARTICLE];
        // The seed depends only on the slot, so a given slot gets the same starting velocities
        // every time it is allocated, while different slots start differently.
        Random rng = new Random(0xDEADBEEFL + slot * 74565L);
        for (int i = 0; i < MAX_PARTICLES_PER_SLOT; i++) {
            int base = i * UINTS_PER_PARTICLE;

            // Words 0 and 6 both start at 1e10f, the same value, so every particle begins in the
            // same marked state. Words 9 to 11 keep the zero from array creation.
            initData[base    ] = Float.floatToRawIntBits(1e10f); // sentinel value
            initData[base + 1] = 0;
            initData[base + 2] = 0;
            // Random initial velocity, with the vertical component halved.
            float initSpeed = 0.2f + rng.nextFloat() * 0.4f;
            // The speed falls in [0.2, 0.6). The horizontal components fall in (-speed, speed);
            // the vertical one is halved, so a speed of 0.4 gives a vertical value between -0.2
            // and 0.2.
            initData[base + 3] = Float.floatToRawIntBits((rng.nextFloat() * 2.0f - 1.0f) * initSpeed);
            initData[base + 4] = Float.floatToRawIntBits((rng.nextFloat() * 2.0f - 1.0f) * initSpeed * 0.5f);
            initData[base + 5] = Float.floatToRawIntBits((rng.nextFloat() * 2.0f - 1.0f) * initSpeed);
            initData[base + 6] = Float.floatToRawIntBits(1e10f); // sentinel value
            initData[base + 7] = 0;
            initData[base + 8] = 0;
        }

        IntBuffer buf = BufferUtils.createIntBuffer(initData.length);
        buf.put(initData).flip();

        int ssbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, ssbo);
        // GL_DYNAMIC_COPY matches a buffer that is uploaded once and then both written and read by
        // the GPU each frame.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, buf, GL15.GL_DYNAMIC_COPY);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);

        dustSsbos[slot] = ssbo;
        LOGGER.debug("[FlashlightDust] Allocated SSBO for slot {} ({} particles, ssbo={})",
            slot, MAX_PARTICLES_PER_SLOT, ssbo);
        return true;
    }

    private static void resolveUniforms() {
        uCameraMoveDelta = GL20.glGetUniformLocation(updateProg, "uCameraMoveDelta");
        uLightOriginCR   = GL20.glGetUniformLocation(updateProg, "uLightOriginCR");
        uLightDir        = GL20.glGetUniformLocation(updateProg, "uLightDir");
        uConeAngleCos    = GL20.glGetUniformLocation(updateProg, "uConeAngleCos");
        uRange           = GL20.glGetUniformLocation(updateProg, "uRange");
        uDeltaSeconds    = GL20.glGetUniformLocation(updateProg, "uDeltaSeconds");
        uCount           = GL20.glGetUniformLocation(updateProg, "uCount");
        uFrameSeed       = GL20.glGetUniformLocation(updateProg, "uFrameSeed");

        uDModelViewMat   = GL20.glGetUniformLocation(drawProg, "uModelViewMat");
        uDProjMat        = GL20.glGetUniformLocation(drawProg, "uProjMat");
        uDPartialTicks   = GL20.glGetUniformLocation(drawProg, "uPartialTicks");
        uDScreenH        = GL20.glGetUniformLocation(drawProg, "uScreenH");
        uDShadowMap      = GL20.glGetUniformLocation(drawProg, "uShadowMap");
        uDLightViewProj  = GL20.glGetUniformLocation(drawProg, "uLightViewProj");
        uDLightOriginCR  = GL20.glGetUniformLocation(drawProg, "uLightOriginCR");
        uDLightDir       = GL20.glGetUniformLocation(drawProg, "uLightDir");
        uDConeAngleCos   = GL20.glGetUniformLocation(drawProg, "uConeAngleCos");
        uDRange          = GL20.glGetUniformLocation(drawProg, "uRange");
        uDCircular       = GL20.glGetUniformLocation(drawProg, "uCircular");
        uDHasShadow      = GL20.glGetUniformLocation(drawProg, "uHasShadow");
        uDDustSize       = GL20.glGetUniformLocation(drawProg, "uDustSize");
        uDTint           = GL20.glGetUniformLocation(drawProg, "uDustTint");
        uDLightCookie    = GL20.glGetUniformLocation(drawProg, "uLightCookie");

        uBModelViewMat   = GL20.glGetUniformLocation(drawBloomProg, "uModelViewMat");
        uBProjMat        = GL20.glGetUniformLocation(drawBloomProg, "uProjMat");
        uBPartialTicks   = GL20.glGetUniformLocation(drawBloomProg, "uPartialTicks");
        uBScreenH        = GL20.glGetUniformLocation(drawBloomProg, "uScreenH");
        uBShadowMap      = GL20.glGetUniformLocation(drawBloomProg, "uShadowMap");
        uBLightViewProj  = GL20.glGetUniformLocation(drawBloomProg, "uLightViewProj");
        uBLightOriginCR  = GL20.glGetUniformLocation(drawBloomProg, "uLightOriginCR");
        uBLightDir       = GL20.glGetUniformLocation(drawBloomProg, "uLightDir");
        uBConeAngleCos   = GL20.glGetUniformLocation(drawBloomProg, "uConeAngleCos");
        uBRange          = GL20.glGetUniformLocation(drawBloomProg, "uRange");
        uBCircular       = GL20.glGetUniformLocation(drawBloomProg, "uCircular");
        uBHasShadow      = GL20.glGetUniformLocation(drawBloomProg, "uHasShadow");
        uBDustSize       = GL20.glGetUniformLocation(drawBloomProg, "uDustSize");
        uBTint           = GL20.glGetUniformLocation(drawBloomProg, "uDustTint");
        uBLightCookie    = GL20.glGetUniformLocation(drawBloomProg, "uLightCookie");
    }

    private static void uploadMatrix(int loc, Matrix4f m) {
        // A missing uniform or a null matrix skips the upload and raises no error.
        if (loc < 0 || m == null) return;
        // clear() resets position and limit. rewind() makes sure the upload reads from index 0.
        MATRIX_BUF.clear();
        m.get(MATRIX_BUF);
        MATRIX_BUF.rewind();
        GL20.glUniformMatrix4fv(loc, false, MATRIX_BUF);
    }
}
