/*
 * Runs the client-side flashlight rendering each frame on the render thread. dispatch() takes the
 * frame's lights from FlashlightLightDataManager and may redraw the cone-covered scene into an
 * albedo target. It then renders a depth shadow map, plus an optional translucent colour map, into
 * each granted shadow slot, draws one fullscreen lighting quad into the main framebuffer, and
 * finishes with dust and bloom. Every GL handle, uniform location and per-frame table is a static
 * field: init() must succeed before dispatch() draws anything, cleanup() releases it all, and
 * scheduleRecompile() queues both for the start of the next dispatch(). The albedo pass only runs
 * when captureOpaqueDepth() has produced a depth snapshot at the current size, so that call has to
 * come before dispatch(), and a per-slot terrain depth cache lets a light that stays put reuse its
 * terrain depth until a public geometry-change hook invalidates it.
 */
package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;
import com.selmerix.flashlightmod.compat.FlashlightShadowFlag;
import com.selmerix.flashlightmod.compat.GrassiergrassCompat;
import com.selmerix.flashlightmod.compat.IrisCompat;
import com.selmerix.flashlightmod.compat.LightPovTerrainSetup;
import com.selmerix.flashlightmod.compat.VanillaLightPovTerrain;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.mixin.LevelRendererAccessor;
import com.selmerix.flashlightmod.mixin.ParticleEngineAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;

/**
 * Orchestrator for the per-frame flashlight render pipeline. Owns the GPU
 * resources for the deferred-style lighting pass, coordinates data manager +
 * shadow + dust + bloom passes, and exposes accessors for cross-renderer state
 * (shadow tex IDs, view-proj matrices, etc.).
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightRenderManager {

    // =========================================================================
    // Logging
    private static final Logger LOGGER = LogManager.getLogger("FlashlightRenderManager");

    // =========================================================================
    // Shader resource paths — the fullscreen quad vertex shader and the lighting
    // fragment shader. Consumed by GLShaderUtils at init().
    private static final ResourceLocation QUAD_VERT =
            new ResourceLocation("flashlightmod", "shaders/flashlight_quad.vsh");
    /**
     * init() links the two shaders into lightingProg; the quad in vao feeds attribute 0 with the
     * position and attribute 1 with the texture coordinate.
     */
    private static final ResourceLocation LIGHTING_FRAG =
            new ResourceLocation("flashlightmod", "shaders/flashlight_lighting.fsh");

    // =========================================================================
    // Cookie resolution helpers — path prefix for the pattern directory in
    // textures/flashlight/. Default pattern is "default.png" (used when the
    // configured pattern is absent or blank).
    private static final String LIGHT_COOKIE_DIR   = "textures/flashlight/";
    /**
     * Used in two places: as the file stem resolveLightCookie() falls back to when the configured
     * pattern is null or blank, and as the name discoverLightPatterns() puts first when the scan
     * did not find it.
     */
    private static final String DEFAULT_LIGHT_PATTERN = "default";

    // Near plane of every shadow light's projection; the lighting shader's
    // uShadowProjA/B are derived from it.
    private static final float SHADOW_NEAR = 0.05f;

    /** Returns the flashlight light cookie {@link ResourceLocation} for the currently configured
     *  {@link FlashlightClientConfig#LIGHT_PATTERN}. Falls back to {@code "default"} when the config
     *  value is absent or blank. */
    public static ResourceLocation resolveLightCookie() {
        String pattern = FlashlightClientConfig.LIGHT_PATTERN.get();
        // isBlank() treats whitespace-only values such as "  " as blank, so they fall back to the
        // default just like null or "".
        if (pattern == null || pattern.isBlank()) {
            pattern = DEFAULT_LIGHT_PATTERN;
        }
        // The pattern is used as the file stem exactly as given, so "spot" resolves to
        // flashlightmod:textures/flashlight/spot.png, and a value like "set/wide" keeps its
        // subfolder as part of the path.
        return new ResourceLocation("flashlightmod", LIGHT_COOKIE_DIR + pattern + ".png");
    }

    /** Returns the GL texture id for the light cookie: the current video frame when one is
     *  playing, otherwise the configured pattern texture resolved through the texture manager. */
    public static int resolveLightCookieTexId() {
        // A playing video frame takes priority over the static pattern; -1 from the video manager
        // means it has no frame to show.
        int videoTex = FlashlightVideoManager.tickAndGetTextureId();
        if (videoTex != -1) {
            return videoTex;
        }
        // The lookup below runs with unit 40 active, so any bind it makes while loading lands
        // outside units 0–31. Those are the units the lighting pass assigns and dispatch() saves
        // and restores. The caller's active unit is put back afterwards.
        int savedUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 40);
        // Resolves the configured cookie location through the texture manager and returns the GL
        // id of that texture.
        int id = Minecraft.m_91087_().m_91097_().m_118506_(resolveLightCookie()).m_117963_();
        GL13.glActiveTexture(savedUnit);
        return id;
    }

    /**
     * Scans the resource pack stack for flashlight cookie textures under
     * {@code flashlightmod:textures/flashlight/<name>.png} and returns
     * the sorted list of pattern names (filename minus extension). Always
     * includes {@link #DEFAULT_LIGHT_PATTERN} as the first entry when
     * discovery misses it.
     */
    public static List<String> discoverLightPatterns() {
        Minecraft mc = Minecraft.m_91087_();
        // Covers every resource below textures/flashlight, filtered to the flashlightmod namespace
        // and to paths ending in .png, so files in nested folders are found as well.
        Map<ResourceLocation, Resource> found = mc.m_91098_().m_214159_(
                "textures/flashlight",
                loc -> loc.m_135827_().equals("flashlightmod") && loc.m_135815_().endsWith(".png"));
        List<String> names = new ArrayList<>();
        for (ResourceLocation loc : found.keySet()) {
            String path = loc.m_135815_();
            // Only the text after the last '/' is kept and the four-character ".png" suffix is cut
            // off, so textures/flashlight/beams/wide.png becomes "wide". Two folders that hold the
            // same file name therefore contribute the same name twice.
            int slash = path.lastIndexOf('/');
            String file = path.substring(slash + 1);
            names.add(file.substring(0, file.length() - 4));
        }
        // The list is sorted before the default is added, so a missing "default" goes to index 0
        // rather than to its alphabetical place; an existing default.png keeps its sorted
        // position.
        Collections.sort(names);
        if (!names.contains(DEFAULT_LIGHT_PATTERN)) {
            names.add(0, DEFAULT_LIGHT_PATTERN);
        }
        // The caller receives a fresh mutable ArrayList.
        return names;
    }

    // =========================================================================
    // Shadow map size currently allocated; dispatch() frees the shadow and colour
    // shadow textures whenever the configured size differs from it.
    private static int lastShadowMapSize = -1; // sentinel: forces texture alloc on first use

    // =========================================================================
    // MAX_LIGHTS matches the fullscreen lighting shader's light array bound.
    // MAX_SHADOW_SLOTS caps shadow cost: only the N most relevant flashlights
    // (local player first, then nearest others) cast shadows; the rest light
    // unshadowed.
    public static final int MAX_LIGHTS = 8;
    /**
     * Sizes every per-slot array and the texture-unit layout. Shadow maps take units 4 to 4 + 8 −
     * 1 = 11, which ends just below COLOR_SHADOW_DEPTH_UNIT_BASE (12); a larger count would make
     * those unit ranges overlap.
     */
    public static final int MAX_SHADOW_SLOTS = 8;

    // =========================================================================
    // Shadow maps are square. Snaps the configured resolution to the nearest
    // entry of SHADOW_MAP_RESOLUTION_OPTIONS.
    private static int shadowMapSize() {
        // The raw config value is never used directly, so even a hand-edited value outside the
        // option list yields one of the listed sizes.
        int cfg = FlashlightClientConfig.SHADOW_MAP_RESOLUTION.get();
        int[] opts = FlashlightClientConfig.SHADOW_MAP_RESOLUTION_OPTIONS;
        int best = opts[0];
        int bestDist = Math.abs(cfg - best);
        for (int i = 1; i < opts.length; i++) {
            int d = Math.abs(cfg - opts[i]);
            // Strict comparison keeps the earlier option on a tie. For example, with options 1024
            // and 2048 a configured 1500 is 476 from 1024 and 548 from 2048, so 1024 wins.
            if (d < bestDist) {
                bestDist = d;
                best = opts[i];
            }
        }
        return best;
    }

    // =========================================================================
    // Colour shadow map slot dimensions: matches the main shadow map, capped at
    // 2048 to keep VRAM bounded.
    private static int colorShadowMapSize()    { return Math.min(shadowMapSize(), 2048); }

    // =========================================================================
    // Dust particle budget — global ceiling on live particles across all slots.
    private static int globalMaxDustParticles() {
        // The budget is the per-slot cap times the slot count. dispatch() scales every per-light
        // dust target down proportionally when their sum exceeds it.
        return FlashlightDustRenderer.MAX_PARTICLES_PER_SLOT * MAX_SHADOW_SLOTS;
    }

    // =========================================================================
    // GL resource handles — populated by init(); reset to -1 by cleanup().
    private static int vao = -1;
    /**
     * vao above holds the 0..1 quad built in init() and is handed to the bloom renderer on each
     * dispatch; both handles read -1 while unallocated.
     */
    private static int quadVbo = -1;
    /**
     * A build result of 0 or less means failure. The uniform locations below only belong to the
     * program that was linked when resolveLightingUniforms() ran.
     */
    private static int lightingProg = -1;

    // Shadow map pool: one FBO + depth texture per shadow slot.
    private static final int[] shadowFbos = new int[MAX_SHADOW_SLOTS];
    /**
     * Entries are -1 until allocateShadowSlot() succeeds for that slot; before init() runs they
     * hold Java's default 0. dispatch() only grants a slot index after allocation succeeds, so a
     * rendered slot has both its FBO and its texture.
     */
    private static final int[] shadowDepthTexs = new int[MAX_SHADOW_SLOTS];
    // Per-slot light view-proj, indexed by slot (not light index).
    private static final Matrix4f[] slotViewProjs = new Matrix4f[MAX_SHADOW_SLOTS];

    // =========================================================================
    // Colour shadow map pool: one FBO (colour attachment + depth) per slot,
    // allocated lazily on first use.
    private static final int[] colorShadowFbos             = new int[MAX_SHADOW_SLOTS];
    /**
     * The three colour arrays for a slot are filled together on success and reset together, so a
     * single -1 entry tells whether the slot has a colour target.
     */
    private static final int[] colorShadowDepthTexs        = new int[MAX_SHADOW_SLOTS];
    private static final int[] colorShadowColorTexs        = new int[MAX_SHADOW_SLOTS];
    // Colour shadow textures bind to units 12–19 for depth and 20–27 for colour.
    private static final int COLOR_SHADOW_DEPTH_UNIT_BASE = 12;
    /**
     * With eight slots, colour depth occupies units 12–19 and colour occupies 20–27, which leaves
     * 28–31 for the raw PCSS bindings.
     */
    private static final int COLOR_SHADOW_COLOR_UNIT_BASE = 20;

    // =========================================================================
    // Fullscreen lighting pass uniform locations — cached after link in init().
    // Naming matches the uniform names in flashlight_lighting.fsh exactly.
    private static int uInvMVP = -1;
    /**
     * A location is -1 when the linked program lacks the uniform or the driver dropped it as
     * unused. Every upload checks for a non-negative location, so a shader edit that removes a
     * uniform skips its upload instead of raising a GL error.
     */
    private static int uMcNear = -1, uMcFar = -1;
    private static int uInvScreenSize = -1;
    private static int uLightCount = -1;
    private static int uDepthSampler = -1;       // unit 1
    private static int uSceneSampler = -1;       // unit 3
    private static int uLightCookie = -1;        // unit 2
    private static int uLightColor = -1;
    private static int uBrightnessMultiplier = -1;
    private static int uShadowSlotCount = -1;
    private static int uShadowTexelSize = -1;
    /**
     * Both projection terms are computed from SHADOW_NEAR and shadowFar() in
     * dispatchLightingPass(); uShadowSoftness, declared alongside, carries the SHADOW_SOFTNESS
     * config value.
     */
    private static int uShadowProjA = -1, uShadowSoftness = -1;
    // Shadow compare bias, config-driven (normal and slope terms).
    private static int uShadowBiasNormal = -1;
    private static int uShadowBiasSlope = -1;
    private static int uPixelSnapLighting = -1;
    // Camera position modulo 1/16 block, for the pixel-snapped lighting.
    private static int uCamSubTexel = -1;        // vec3
    private static int uColorShadowSaturation = -1;
    // Volumetric lighting — see flashlight_lighting.fsh.
    private static int uVolumetricsEnabled = -1;
    private static int uVolumetricSteps = -1;
    private static int uVolumetricIntensity = -1;
    private static int uVolumetricNoise = -1;
    private static int uVolumetricPixelSnap = -1;
    private static int uGameTime = -1;
    private static int uCamWorldMod = -1;
    private static int uAlbedoSampler = -1;
    private static int uAlbedoValid = -1;
    // Per-slot shadow map sampler locations: [0..7] match slots 0-7.
    private static final int[] uShadowMapLocs = new int[MAX_SHADOW_SLOTS];
    // Per-slot uLightViewProj[i] locations.
    private static final int[] uLightViewProjLocs = new int[MAX_SHADOW_SLOTS];
    // Per-slot tan(halfFovY) of the shadow projection. uShadowTanHalfFovLocs is the
    // uniform location; slotTanHalfFovY is written by shadowPassDispatch().
    private static final int[] uShadowTanHalfFovLocs = new int[MAX_SHADOW_SLOTS];
    /**
     * Holds tan(fovY / 2) per slot, for example about 0.577 for a 60° field of view. It is
     * uploaded only for slots below activeSlotCount.
     */
    private static final float[] slotTanHalfFovY = new float[MAX_SHADOW_SLOTS];

    // =========================================================================
    // Raw-depth (PCSS) bindings for the first PCSS_RAW_SLOTS shadow slots, on
    // units RAW_SHADOW_UNIT_BASE + i.
    private static final int RAW_SHADOW_UNIT_BASE = 28;
    /**
     * Only slots 0–3 get a second, raw-depth binding, on units 28–31; slots 4–7 are read only
     * through the compare path.
     */
    private static final int PCSS_RAW_SLOTS = 4;
    private static final int[] uShadowMapRawLocs = new int[PCSS_RAW_SLOTS];
    private static int uShadowProjB = -1;
    private static int uPcssSlotCount = -1;
    // Sampler object for the raw-depth slots (NEAREST, no compare), overriding the
    // shadow textures' own hardware-compare state on those units.
    private static int rawDepthSampler = -1;

    // =========================================================================
    // Terrain shadow cache: per-slot copy of the terrain depth, reused while the
    // light stays put.
    private static final int[]           shadowCacheTexs   = new int[MAX_SHADOW_SLOTS];
    /**
     * Cache handles start at -1 (static initialiser) and are sized to lastShadowMapSize;
     * shadowCacheSize holds 0 while a slot has no cache.
     */
    private static final int[]           shadowCacheFbos   = new int[MAX_SHADOW_SLOTS];
    private static final int[]           shadowCacheSize   = new int[MAX_SHADOW_SLOTS];
    /**
     * True only after a terrain depth copy has been stored under shadowCacheKey; every
     * invalidation hook and freeShadowCacheSlot() clear it.
     */
    private static final boolean[]       shadowCacheValid  = new boolean[MAX_SHADOW_SLOTS];
    /**
     * Describes the light the stored depth was rendered for. It stays present after invalidation,
     * so the range checks in the hooks keep covering the old position.
     */
    private static final ShadowCacheKey[] shadowCacheKey   = new ShadowCacheKey[MAX_SHADOW_SLOTS];
    /** Tracks the previous frame's key to detect stationarity. */
    private static final ShadowCacheKey[] shadowPrevKey    = new ShadowCacheKey[MAX_SHADOW_SLOTS];
    /** After a real invalidation, keep the cache dormant for this many frames so an
     *  in-flight rebuild can't be captured as stale terrain. Decremented per shadow
     *  pass in shadowPassDispatch(). */
    private static final int[] shadowCacheCooldown = new int[MAX_SHADOW_SLOTS];

    // Slot debug state — written by the shadow pass. Slot mode values are the
    // DEBUG_MODE_* constants.
    public static final int DEBUG_MODE_OFF    = 0;
    public static final int DEBUG_MODE_CACHE  = 1;
    public static final int DEBUG_MODE_CAMERA = 2;
    public static final int DEBUG_MODE_POV    = 3;
    /**
     * Written for each rendered slot in shadowPassDispatch() and reset to DEBUG_MODE_OFF at the
     * start of every dispatch() that has lights.
     */
    static final int[]      debugSlotMode     = new int[MAX_SHADOW_SLOTS];
    /** Per-slot world-space light position. */
    static final double[][] debugSlotLightPos = new double[MAX_SHADOW_SLOTS][3];

    /** Slot debug state, indexed [0..MAX_SHADOW_SLOTS). */
    public static int debugSlotMode(int s) {
        // No bounds check is made; an index outside 0..MAX_SHADOW_SLOTS − 1 throws
        // ArrayIndexOutOfBoundsException.
        return debugSlotMode[s];
    }

    public static double[] debugSlotLightPos(int s) {
        // Returns the stored array itself, which holds world coordinates (camera position plus
        // camera-relative origin). The caller sees later frames' values, and a write to it changes
        // the debug state.
        return debugSlotLightPos[s];
    }

    /**
     * Slots below this count were rendered by the most recent dispatch() that had lights; slots at
     * or above it may hold data from older frames.
     */
    public static int debugActiveSlotCount() { return activeSlotCount; }

    public static int debugShadowDepthTex(int s) {
        // -1 when the slot is unallocated, or 0 before init() has run.
        return shadowDepthTexs[s];
    }

    /**
     * -1 until the first dispatch() after init() records the configured size.
     */
    public static int debugShadowMapSize() { return lastShadowMapSize; }

    public static int debugQuadVao() { return vao; }

    public static int debugAlbedoTex() { return albedoTex; }

    public static boolean debugAlbedoValidThisFrame() { return albedoValidThisFrame; }

    public static float debugShadowNear() { return SHADOW_NEAR; }

    /**
     * The same far plane the lighting pass uses to derive uShadowProjA and uShadowProjB.
     */
    public static float debugShadowFarPlane() { return shadowFar(); }

    /** Cooldown (frames) after a real invalidation. Each further invalidation
     *  during the window re-arms it. */
    private static final int SHADOW_CACHE_REBUILD_COOLDOWN = 15;

    /**
     * Snapshot of every input that shapes a slot's terrain depth: light identity, world position,
     * direction, field of view, far plane, whether the local player is skipped, and resolution.
     * Each slot has two instances, one describing the cached depth and one describing the previous
     * pass.
     */
    private static final class ShadowCacheKey {
        UUID id;
        double x, y, z;
        double dx, dy, dz;
        float fov, far;
        boolean skipLocal;
        int res;
        boolean present = false;

        /**
         * Copies the direction's three components rather than keeping the Vec3, and marks the key
         * present so matches() and the range checks start to use it.
         */
        void set(UUID id, double x, double y, double z, Vec3 dir, float fov, float far, boolean skipLocal, int res) {
            this.id = id; this.x = x; this.y = y; this.z = z;
            this.dx = dir.f_82479_; this.dy = dir.f_82480_; this.dz = dir.f_82481_;
            this.fov = fov; this.far = far; this.skipLocal = skipLocal; this.res = res;
            this.present = true;
        }

        /**
         * An absent key never matches. Position tolerates 1e-4 blocks per axis and direction 1e-6
         * per component, while fov, far, skipLocal and resolution must be exactly equal. A light
         * that drifts 0.00005 blocks still matches; one that moves 0.001 blocks does not.
         */
        boolean matches(UUID id, double x, double y, double z, Vec3 dir, float fov, float far, boolean skipLocal, int res) {
            final double POS_EPS = 1e-4;   // 0.1mm in block units; damps sub-pixel wobble
            final double DIR_EPS = 1e-6;   // direction components are unit-length; extremely tight
            return present
                    && this.id.equals(id)
                    && Math.abs(this.x - x) < POS_EPS
                    && Math.abs(this.y - y) < POS_EPS
                    && Math.abs(this.z - z) < POS_EPS
                    && Math.abs(this.dx - dir.f_82479_) < DIR_EPS
                    && Math.abs(this.dy - dir.f_82480_) < DIR_EPS
                    && Math.abs(this.dz - dir.f_82481_) < DIR_EPS
                    && this.fov == fov
                    && this.far == far
                    && this.skipLocal == skipLocal
                    && this.res == res;
        }
    }

    static {
        // Cache handles start at -1 so ensureShadowCacheSlot() and freeShadowCacheSlot() see them
        // as unallocated. The keys exist from class load, so the invalidation hooks can run before
        // init() without null checks.
        Arrays.fill(shadowCacheTexs, -1);
        Arrays.fill(shadowCacheFbos, -1);
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) { shadowCacheKey[s] = new ShadowCacheKey(); shadowPrevKey[s] = new ShadowCacheKey(); }
    }

    // =========================================================================
    // Colour shadow sampler locations; slots bind to units 12..19 (depth) and
    // 20..27 (colour).
    private static final int[] uColorShadowDepthMapLocs = new int[MAX_SHADOW_SLOTS];
    private static final int[] uColorShadowColorMapLocs = new int[MAX_SHADOW_SLOTS];
    /**
     * dispatchLightingPass() writes uSlotColorEnabled for all eight slots each frame, so a slot
     * that lost its colour map gets 0 rather than keeping a 1 from an earlier frame.
     */
    private static final int[] uSlotColorEnabledLocs    = new int[MAX_SHADOW_SLOTS];

    // =========================================================================
    // Per-light uniform locations — parallel arrays indexed [0..MAX_LIGHTS).
    // Tint comes from the global config colour (FlashlightClientConfig.LIGHT_COLOR_R/G/B)
    // uploaded once per frame as uLightColor (declared above).
    private static final int[] uLightOrigin    = new int[MAX_LIGHTS];
    /**
     * Index i is the light's position in the lights map iteration, the same index
     * frameLightShadowSlot and the dust slots use; lights past MAX_LIGHTS are not uploaded.
     */
    private static final int[] uLightDir       = new int[MAX_LIGHTS];
    private static final int[] uConeAngleCos   = new int[MAX_LIGHTS];
    private static final int[] uRange          = new int[MAX_LIGHTS];
    /**
     * Receives the light's shadow slot number, or -1 for a light without one, copied from
     * frameLightShadowSlot.
     */
    private static final int[] uLightShadowSlotLocs = new int[MAX_LIGHTS];
    private static final int[] uIntensity      = new int[MAX_LIGHTS];

    // =========================================================================
    // Scene colour copy — ensureSceneCopy() reallocates when the window resizes.
    private static int sceneCopyFbo = -1;
    /**
     * Holds a colour copy of the main target at sceneCopyWidth × sceneCopyHeight.
     * ensureSceneCopy() rebuilds the FBO and texture when the window size changes.
     */
    private static int sceneCopyTex = -1;
    private static int sceneCopyWidth = 0;
    private static int sceneCopyHeight = 0;

    // Albedo pass: colour target for the flashlight cone plus a depth attachment
    // seeded from the opaque-depth snapshot, matching its format.
    private static int albedoFbo      = -1;
    /**
     * The lighting pass binds this on unit 0 only when albedoValidThisFrame is set and its size
     * equals the main target's.
     */
    private static int albedoTex      = -1;
    private static int albedoDepthTex = -1;
    private static int albedoW        = 0;
    private static int albedoH        = 0;
    /**
     * The snapshot format the depth attachment was built for. A change in cameraOpaqueDepthFormat
     * rebuilds the depth texture and FBO but keeps the colour texture.
     */
    private static int albedoDepthFormat = -1;  // depth internal format currently allocated
    /**
     * Set from dispatchAlbedoPass()'s result on every dispatch() that has lights; it keeps its old
     * value on frames that return early without lights.
     */
    private static boolean albedoValidThisFrame = false;

    // Opaque depth snapshot of the main framebuffer, see captureOpaqueDepth().
    // Allocated lazily, recreated on resize/format change.
    private static int cameraOpaqueDepthFbo    = -1;
    /**
     * -1 until ensureCameraOpaqueDepthTex() first succeeds, and again after an incomplete FBO.
     */
    private static int cameraOpaqueDepthTex    = -1;
    /**
     * The width and height are zeroed after a failed blit. That makes both the albedo pass and the
     * lighting pass treat the snapshot as unusable until the next successful capture.
     */
    private static int cameraOpaqueDepthW      = 0;
    private static int cameraOpaqueDepthH      = 0;
    /**
     * Holds the requested format. For an unrecognised format this differs from the
     * DEPTH_COMPONENT24 actually allocated, and keeping the requested value stops a reallocation
     * on every capture.
     */
    private static int cameraOpaqueDepthFormat = -1;
    // Rate-limit the capture-failure log to once every five seconds.
    private static long nextCaptureOpaqueDepthFailLogNanos = 0L;
    /** Reusable direct FloatBuffer for matrix uploads. */
    private static final FloatBuffer MATRIX_BUF = BufferUtils.createFloatBuffer(16);

    // Per-frame scratch state: light index → shadow slot, and the total active
    // slot count. Populated in dispatch() before dispatchLightingPass() reads it.
    private static final int[] frameLightShadowSlot = new int[MAX_LIGHTS];
    /**
     * frameLightShadowSlot above maps a light's iteration position to its slot, or -1. This count
     * is the number of slots handed out; slots are granted from 0 upward without gaps, and the
     * lighting pass uploads exactly this many. Neither is reset on frames without lights.
     */
    private static int activeSlotCount = 0;

    // Per-frame: whether slot N gets a colour shadow pass (limited by COLOR_SHADOWED_LIGHTS).
    private static final boolean[] frameSlotColorEnabled = new boolean[MAX_SHADOW_SLOTS];

    /** Shadow render distance: 1.5 × BEAM_RANGE, never below 32 blocks. */
    private static float shadowFar() {
        // A BEAM_RANGE of 16 gives 24, which is raised to the floor of 32; a range of 40 gives 60.
        // The same value sets the shadow far plane, the entity and block-entity reach, and the
        // cache keys.
        return Math.max(32.0f, FlashlightConfig.BEAM_RANGE.get().floatValue() * 1.5f);
    }

    // =========================================================================
    // Terrain layers drawn into the shadow maps (and, for Sodium, the albedo pass).
    private static final RenderType[] SHADOW_RENDER_TYPES_SODIUM = {
            RenderType.m_110451_()
    };
    /**
     * The shadow pass picks the Sodium arrays when the reflected renderer is present and the
     * vanilla arrays otherwise. The albedo pass uses only the two arrays without the extra layer.
     */
    private static final RenderType[] SHADOW_RENDER_TYPES_VANILLA = {
            RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_()
    };
    /**
     * The _OPAQUE_TRANSLUCENT variants add m_110466_, the layer the colour-shadow pass and the
     * albedo translucent step draw on their own. With TRANSLUCENT_OPAQUE_SHADOWS on, that layer
     * casts depth shadows and colour shadows are turned off.
     */
    private static final RenderType[] SHADOW_RENDER_TYPES_SODIUM_OPAQUE_TRANSLUCENT = {
            RenderType.m_110451_(), RenderType.m_110466_()
    };
    private static final RenderType[] SHADOW_RENDER_TYPES_VANILLA_OPAQUE_TRANSLUCENT = {
            RenderType.m_110451_(), RenderType.m_110457_(), RenderType.m_110463_(),
            RenderType.m_110466_()
    };

    /** Returns the shadow terrain types for the Sodium path; includes the translucent layer
     *  when TRANSLUCENT_OPAQUE_SHADOWS is on. */
    private static RenderType[] opaqueShadowTypesSodium() {
        // Read on every shadow pass, so toggling the option applies on the next frame without a
        // recompile.
        return FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.get()
                ? SHADOW_RENDER_TYPES_SODIUM_OPAQUE_TRANSLUCENT
                : SHADOW_RENDER_TYPES_SODIUM;
    }
    /** Returns the shadow terrain types for the vanilla path; includes the translucent layer
     *  when TRANSLUCENT_OPAQUE_SHADOWS is on. */
    private static RenderType[] opaqueShadowTypesVanilla() {
        return FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.get()
                ? SHADOW_RENDER_TYPES_VANILLA_OPAQUE_TRANSLUCENT
                : SHADOW_RENDER_TYPES_VANILLA;
    }

    /**
     * Set true after any init() attempt, successful or not. Together with shaderOk this gives
     * three states: not initialised, initialised but disabled by a shader failure, and ready.
     */
    private static boolean initialized = false;
    private static boolean shaderOk = false;
    /**
     * Volatile because scheduleRecompile() may be called from another thread; dispatch() reads and
     * clears it on the render thread before rebuilding.
     */
    private static volatile boolean needsRecompile = false;

    // =========================================================================
    // Lights built for the most recent frame, exposed via getLastFrameLights().
    private static Map<UUID, ActiveFlashlight> lastFrameLights = Collections.emptyMap();

    /** Particle render types drawn into the shadow maps. */
    private static final Set<ParticleRenderType> ALL_SHADOW_PARTICLE_TYPES = setOf(
            ParticleRenderType.f_107429_,
            ParticleRenderType.f_107430_,
            ParticleRenderType.f_107431_,
            ParticleRenderType.f_107432_,
            ParticleRenderType.f_107433_
    );

    /** Subset of the particle render types drawn into the albedo pass. */
    private static final Set<ParticleRenderType> ALBEDO_PARTICLE_TYPES = setOf(
            ParticleRenderType.f_107429_,
            ParticleRenderType.f_107430_
    );

    /** Shared factory for the immutable Set constants above. */
    private static Set<ParticleRenderType> setOf(ParticleRenderType... types) {
        // LinkedHashSet keeps the listed order, so renderParticlesFiltered() draws the types in
        // exactly that order. The unmodifiable wrapper keeps the shared constants from being
        // changed.
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(Arrays.asList(types)));
    }

    // Accessors
    /** Per-frame flashlight lights. Updated in dispatch(); empty map before the
     *  first eligible frame. */
    public static Map<UUID, ActiveFlashlight> getLastFrameLights() { return lastFrameLights; }

    /** One-time GPU resource creation: link the lighting program, allocate the
     *  fullscreen VAO/VBO, create the raw-depth sampler and the white texture, then
     *  init the dust and bloom renderers. Must run on the render thread. Early-returns
     *  if already initialised. On a shader failure it marks itself initialised but
     *  leaves rendering disabled. */
    public static void init() {
        // A repeated call does nothing, including after a shader failure. Only cleanup() followed
        // by init(), as scheduleRecompile() triggers, tries again.
        if (initialized) return;
        RenderSystem.assertOnRenderThread();

        // The slot handles are reset before the shader build, so cleanup() and the allocation
        // checks treat every slot as empty even if init() stops early below.
        Arrays.fill(shadowFbos, -1);
        Arrays.fill(shadowDepthTexs, -1);
        Arrays.fill(colorShadowFbos, -1);
        Arrays.fill(colorShadowDepthTexs, -1);
        Arrays.fill(colorShadowColorTexs, -1);

        // The matrices are created here rather than at class load, so they stay null until the
        // first init(). They survive cleanup() and are replaced by new instances on the next
        // init().
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            slotViewProjs[s] = new Matrix4f();
        }

        // A program id of 0 or less is treated as a failed build.
        lightingProg = GLShaderUtils.buildShaderProgram(QUAD_VERT, LIGHTING_FRAG);
        if (lightingProg <= 0) {
            LOGGER.error("[FlashlightRM] Lighting shader failed, flashlight rendering is disabled.");
            // Marked initialised so dispatch() stops retrying on every frame, while shaderOk stays
            // false. dispatch() and isInitialized() both require shaderOk, so nothing draws.
            initialized = true;
            return;
        }
        shaderOk = true;

        // =========================================================================
        resolveLightingUniforms();

        // Fullscreen quad shared by the lighting and bloom passes.
        // Layout: vec3 position @ offset 0, vec2 texCoord @ offset 12.
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        // Four vertices of a 0..1 square, each stored as x, y, z, u, v. v equals 1 − y, so the
        // texture coordinate's vertical axis runs opposite to the position's. The quad is drawn as
        // a four-vertex TRIANGLE_FAN.
        float[] quad = {
                0f, 0f, 0f,  0f, 1f,
                1f, 0f, 0f,  1f, 1f,
                1f, 1f, 0f,  1f, 0f,
                0f, 1f, 0f,  0f, 0f
        };
        quadVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quad, GL15.GL_STATIC_DRAW);
        // Stride is 5 floats × 4 bytes = 20 bytes, and the texture coordinate starts after three
        // floats, at byte 12.
        int stride = 5 * Float.BYTES;
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 12L);
        // Unbinding keeps later vertex-attribute calls elsewhere from changing this VAO.
        GL30.glBindVertexArray(0);

        // NEAREST sampler for the raw-depth PCSS slots; border 1.0 reads as far plane.
        rawDepthSampler = GL33.glGenSamplers();
        // A bound sampler object replaces the texture's own sampling parameters on its unit. This
        // one sets no compare mode, so the shadow textures return stored depth values there
        // instead of comparison results.
        GL33.glSamplerParameteri(rawDepthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL33.glSamplerParameteri(rawDepthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL33.glSamplerParameteri(rawDepthSampler, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL33.glSamplerParameteri(rawDepthSampler, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        GL33.glSamplerParameterfv(rawDepthSampler, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});

        // 16x16 opaque white RGBA8 texture, published as FlashlightAlbedoFlag.WHITE_TEX_ID.
        ByteBuffer whitePx = BufferUtils.createByteBuffer(16 * 16 * 4);
        while (whitePx.hasRemaining()) whitePx.put((byte) 0xFF);
        // flip() sets the limit to the 1024 bytes written (16 × 16 × 4, all 0xFF) and the position
        // back to 0, so glTexImage2D reads the whole opaque-white image.
        whitePx.flip();
        int white = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, white);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, whitePx);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // Published through a static field so other code can bind it; cleanup() deletes the
        // texture and resets the field to -1.
        FlashlightAlbedoFlag.WHITE_TEX_ID = white;

        initialized = true;

        // Chain sub-renderer inits: dust particles and bloom.
        FlashlightDustRenderer.init();
        // The dust and bloom renderers are only initialised when the lighting shader built.
        // dispatch() checks each one's isInitialized() separately before using it.
        FlashlightBloomRenderer.init();
    }

    // -------------------------------------------------------------------------

    public static void dispatch(Camera camera, Matrix4f projectionMatrix,
                                Matrix4f modelViewMatrix, float partialTick) {
        // Called before the initialised check, so the video manager sees every frame start even
        // while rendering is disabled or no lights exist.
        FlashlightVideoManager.beginFrame();
        // The flag is cleared before rebuilding, so a request made during the rebuild causes
        // another rebuild next frame. cleanup() does nothing when never initialised, so this path
        // also works as a first init().
        if (needsRecompile) {
            needsRecompile = false;
            cleanup();
            init();
        }
        // Nothing below runs without a linked lighting program.
        if (!initialized || !shaderOk) return;

        // Pick up runtime shadow-resolution changes: free shadow FBOs so they
        // lazy-reallocate at the new size.
        int configuredSize = shadowMapSize();
        // Checked every frame so a resolution change in the config applies on the next frame. For
        // example, switching from 1024 to 2048 frees all eight slots here, and
        // allocateShadowSlot() recreates each one at 2048 as it is needed.
        if (configuredSize != lastShadowMapSize) {
            for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
                if (shadowFbos[s] != -1) {
                    GL30.glDeleteFramebuffers(shadowFbos[s]);
                    shadowFbos[s] = -1;
                }
                if (shadowDepthTexs[s] != -1) {
                    GL11.glDeleteTextures(shadowDepthTexs[s]);
                    shadowDepthTexs[s] = -1;
                }
                if (colorShadowFbos[s] != -1) {
                    GL30.glDeleteFramebuffers(colorShadowFbos[s]);
                    colorShadowFbos[s] = -1;
                }
                if (colorShadowDepthTexs[s] != -1) {
                    GL11.glDeleteTextures(colorShadowDepthTexs[s]);
                    colorShadowDepthTexs[s] = -1;
                }
                if (colorShadowColorTexs[s] != -1) {
                    GL11.glDeleteTextures(colorShadowColorTexs[s]);
                    colorShadowColorTexs[s] = -1;
                }
                // The shadow cache reallocates in ensureShadowCacheSlot, which compares
                // shadowCacheSize[s] against the new lastShadowMapSize.
            }
            // Updated after freeing, so allocations and viewports use the new size from here on.
            // On the first frame the -1 sentinel runs this block with nothing to free.
            lastShadowMapSize = configuredSize;
        }

        // Light origins in the returned map are camera-relative (world position = camera position
        // + origin), and every pass below relies on that.
        Map<UUID, ActiveFlashlight> lights = FlashlightLightDataManager.buildFrameLights(camera, projectionMatrix, modelViewMatrix, partialTick);
        // Replaced even by an empty map, so callers of getLastFrameLights() never see lights that
        // are gone.
        lastFrameLights = lights;

        // Nothing to render: no flashlights this frame.
        if (lights.isEmpty()) return;

        // Reset per-frame slot mapping for the new frame.
        Arrays.fill(frameLightShadowSlot, -1);
        // The return just above comes before these resets, so on a frame without lights
        // frameLightShadowSlot, activeSlotCount and albedoValidThisFrame keep the last lit frame's
        // values.
        Arrays.fill(frameSlotColorEnabled, false);
        activeSlotCount = 0;
        Arrays.fill(debugSlotMode, DEBUG_MODE_OFF);
        // Tells the light-POV terrain helper that a new frame has begun, before any shadow pass
        // can call its begin().
        LightPovTerrainSetup.onFrameStart();

        // Runs before any shadow pass, and its result decides whether the lighting pass samples
        // albedo.
        albedoValidThisFrame = dispatchAlbedoPass(lights, camera, projectionMatrix,
                modelViewMatrix, partialTick);

        // Shadow slots are capped by MAX_SHADOWED_LIGHTS; the local player gets the
        // first slot, then the nearest other flashlights by origin distance. The rest
        // light their cones unshadowed.
        Minecraft mc = Minecraft.m_91087_();
        // A config value above MAX_SHADOW_SLOTS is capped, so 12 becomes 8.
        int maxShadowed = Math.min(FlashlightClientConfig.MAX_SHADOWED_LIGHTS.get(), MAX_SHADOW_SLOTS);
        // With MAX_SHADOWED_LIGHTS 3 and COLOR_SHADOWED_LIGHTS 5 there are 3 slots, all with
        // colour; COLOR_SHADOWED_LIGHTS 1 gives colour to slot 0 only. With
        // TRANSLUCENT_OPAQUE_SHADOWS on, the colour count is 0 because the translucent layer
        // already goes into the depth maps.
        int maxColorShadowed = FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.get()
                ? 0
                : Math.min(FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.get(), maxShadowed);
        // Without a local player no shadows are rendered at all, and activeSlotCount stays 0.
        if (maxShadowed > 0 && mc.f_91074_ != null) {
            // Indices into this list are the light indices stored in frameLightShadowSlot. The
            // lighting pass and the dust loop read that table by the position they reach while
            // iterating the same map.
            List<Map.Entry<UUID, ActiveFlashlight>> lightList = new ArrayList<>(lights.entrySet());
            UUID localUUID = mc.f_91074_.m_20148_();
            int usedSlots = 0;

            // Slot 0 goes to the local player when present.
            int localIdx = -1;
            // Linear search for the local player's entry by UUID; localIdx stays -1 when the
            // player has no active flashlight.
            for (int i = 0; i < lightList.size(); i++) {
                if (lightList.get(i).getKey().equals(localUUID)) { localIdx = i; break; }
            }
            // If allocation fails, the local player goes unshadowed and usedSlots stays 0, so the
            // nearest other light tries slot 0 next.
            if (localIdx >= 0 && allocateShadowSlot(usedSlots)) {
                // When fpSelf is true, the local player's own model is left out of its shadow map
                // through skipLocalPlayer.
                boolean fpSelf = mc.f_91066_.m_92176_().m_90612_();
                // Colour goes to the first maxColorShadowed slot numbers, so slot 0, the local
                // player's when present, is first in line.
                boolean wantColor = usedSlots < maxColorShadowed;
                shadowPassDispatch(lightList.get(localIdx).getKey(), lightList.get(localIdx).getValue(),
                        camera, partialTick, usedSlots, fpSelf, wantColor);
                frameLightShadowSlot[localIdx] = usedSlots;
                frameSlotColorEnabled[usedSlots] = wantColor;
                usedSlots++;
            }

            // Fill remaining slots with the closest non-local flashlights by
            // origin-distance. Bounded by maxShadowed.
            if (usedSlots < maxShadowed) {
                // The ranking value comes from each camera-relative origin, so other lights are
                // ordered by their distance from the camera, not from the local player.
                int candidateCount = 0;
                int[] candIdx = new int[lightList.size()];
                double[] candDist = new double[lightList.size()];
                for (int i = 0; i < lightList.size(); i++) {
                    if (i == localIdx) continue;
                    candIdx[candidateCount] = i;
                    candDist[candidateCount] = lightList.get(i).getValue().origin.m_82556_();
                    candidateCount++;
                }
                // Insertion sort by distance; candidate counts are small.
                for (int sortStart = 1; sortStart < candidateCount; sortStart++) {
                    // Insertion sort is stable, so lights at equal distance keep their map order.
                    // Distances [9, 4, 1] end as [1, 4, 9], and their indices are swapped
                    // alongside.
                    for (int sortPos = sortStart; sortPos > 0 && candDist[sortPos] < candDist[sortPos - 1]; sortPos--) {
                        double td = candDist[sortPos]; candDist[sortPos] = candDist[sortPos - 1]; candDist[sortPos - 1] = td;
                        int ti = candIdx[sortPos]; candIdx[sortPos] = candIdx[sortPos - 1]; candIdx[sortPos - 1] = ti;
                    }
                }
                // Stops once maxShadowed slots are in use or the candidates run out.
                for (int k = 0; k < candidateCount && usedSlots < maxShadowed; k++) {
                    int lightIdx = candIdx[k];
                    // A failed allocation skips this light without using up the slot number, so
                    // the next candidate retries the same index; the skipped light stays
                    // unshadowed this frame.
                    if (!allocateShadowSlot(usedSlots)) continue;
                    boolean wantColor = usedSlots < maxColorShadowed;
                    shadowPassDispatch(lightList.get(lightIdx).getKey(), lightList.get(lightIdx).getValue(),
                            camera, partialTick, usedSlots, false, wantColor);
                    frameLightShadowSlot[lightIdx] = usedSlots;
                    frameSlotColorEnabled[usedSlots] = wantColor;
                    usedSlots++;
                }
            }
            // Slots 0..usedSlots − 1 are now filled contiguously.
            activeSlotCount = usedSlots;
        }

        // -------------------------------------------------------------------------
        // Dust particle population: per-light targets from the surrounding air
        // (see FlashlightDustContext), scaled by beam volume and the global budget.
        if (FlashlightDustRenderer.isInitialized() && FlashlightClientConfig.DUST_ENABLED.get()) {
            FlashlightDustRenderer.beginFrame(camera.m_90583_());
            // Snapshot light list so we can index parallel arrays safely.
            ActiveFlashlight[] flArr = new ActiveFlashlight[Math.min(lights.size(),
                    FlashlightRenderManager.MAX_LIGHTS)];
            // flArr holds at most MAX_LIGHTS lights in map iteration order, so dust slot i
            // corresponds to the same light index frameLightShadowSlot uses.
            int nLights = 0;
            for (ActiveFlashlight fl : lights.values()) {
                if (nLights >= flArr.length) break;
                flArr[nLights++] = fl;
            }
            // Pass 1 — compute per-light targets (world-space density probe).
            int[] targets = new int[nLights];
            int totalTarget = 0;
            Vec3 camPos = camera.m_90583_();
            double dustMult = FlashlightClientConfig.dustCountMultiplier();
            for (int i = 0; i < nLights; i++) {
                // 128 is only the target when no level is loaded.
                int t = 128; // fallback when no level is loaded
                if (mc.f_91073_ != null) {
                    // Origins are camera-relative, so adding the camera position gives the world
                    // point the density probe samples.
                    Vec3 lightWorld = camPos.m_82549_(flArr[i].origin);
                    t = FlashlightDustContext.computeTarget(lightWorld, mc.f_91073_);
                }
                // Scale target by cone+range volume so dust fills the beam footprint consistently.
                float volumeScale = FlashlightDustRenderer.computeVolumeScale(flArr[i].coneAngleCos, flArr[i].range);
                // The probe result is scaled by the config multiplier and the beam volume, then
                // clamped to 0..MAX_PARTICLES_PER_SLOT. A probe target of 200 with multiplier 1.5
                // and volume scale 0.5 gives 150 before clamping.
                t = Math.max(0, Math.min(FlashlightDustRenderer.MAX_PARTICLES_PER_SLOT, (int) (t * dustMult * volumeScale)));
                targets[i] = t;
                totalTarget += t;
            }
            // Pass 2 — proportional scale-down if sum exceeds the global budget.
            int globalMaxDust = globalMaxDustParticles();
            // With a budget of 1000 and targets summing to 2000, scale is 0.5, so a target of 300
            // becomes 150. The floor of 8 lifts any light that would fall below it, so the scaled
            // sum can end slightly above the budget.
            if (totalTarget > globalMaxDust) {
                double scale = (double) globalMaxDust / totalTarget;
                for (int i = 0; i < nLights; i++) {
                    targets[i] = Math.max(8, (int) (targets[i] * scale));
                }
            }
            // Pass 3 — update each slot with final targets.
            for (int i = 0; i < nLights; i++) {
                // Slot index i is the light's position, the same index the draw loop later passes
                // as dustIdx.
                FlashlightDustRenderer.update(flArr[i], i, targets[i]);
            }
            // Clear slots that didn't receive an update this frame (no active light).
            for (int s = nLights; s < FlashlightRenderManager.MAX_LIGHTS; s++) {
                // Dust slots from nLights up to MAX_LIGHTS − 1 are reset, so particles belonging
                // to lights that vanished this frame are dropped.
                FlashlightDustRenderer.resetSlot(s);
            }
        }

        // -------------------------------------------------------------------------
        // Save the GL state the lighting, dust and bloom passes touch and restore it
        // in `finally`, regardless of branch/exception.
        int savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Captured after the albedo and shadow passes, which restore their own bindings, and
        // before anything in the try block changes state.
        int savedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int savedVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int savedActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean savedDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean savedCull  = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        int savedBlendEq       = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int savedBlendSrcRGB   = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int savedBlendDstRGB   = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int savedBlendSrcA     = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int savedBlendDstA     = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int savedDepthFunc     = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean savedDepthClamp = GL11.glIsEnabled(GL32.GL_DEPTH_CLAMP);
        int[] savedViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
        // The lighting pass enables a cone scissor, so both toggle and box are saved.
        boolean savedScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // The scissor box is saved alongside the toggle because the lighting pass sets a new box.
        int[]   savedScissorBox = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, savedScissorBox);
        // Save TEXTURE_2D binding + sampler object for each of the first 32 texture
        // units so the finally can unwind every per-pass bind.
        final int NUM_TEX_UNITS = 32;
        // 32 units cover every unit this class binds during these passes; the highest is
        // RAW_SHADOW_UNIT_BASE + PCSS_RAW_SLOTS − 1 = 31. Units above 31, such as unit 40 used by
        // resolveLightCookieTexId(), are not saved.
        int[] savedTex2D = new int[NUM_TEX_UNITS];
        int[] savedSamplers = new int[NUM_TEX_UNITS];
        for (int i = 0; i < NUM_TEX_UNITS; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            savedTex2D[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            savedSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        // Unit 0 is selected again because the query loop left unit 31 active.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        try {
            // Draws into the main framebuffer, so the dust and bloom that follow see the lit
            // image.
            dispatchLightingPass(lights, projectionMatrix, modelViewMatrix, camera, partialTick);
            // Dust — after the main lighting pass, with each light's shadow map when it has one.
            if (FlashlightDustRenderer.isInitialized() && FlashlightClientConfig.DUST_ENABLED.get()) {
                int dustIdx = 0;
                // Iterates the same map in the same order as the slot assignment, so dustIdx is
                // the light index.
                for (ActiveFlashlight fl : lights.values()) {
                    if (dustIdx >= FlashlightRenderManager.MAX_LIGHTS) break;
                    // An unlit light draws no dust but still advances dustIdx, which keeps the
                    // index aligned with the dust slots updated earlier.
                    if (fl.intensity > 0f) {
                        int shadowSlot = frameLightShadowSlot[dustIdx];
                        // A slot only counts as shadowed when its depth texture exists; otherwise
                        // the dust draw receives -1 and a null matrix.
                        boolean hasShadow = shadowSlot >= 0 && shadowDepthTexs[shadowSlot] != -1;
                        int shadowTexId = hasShadow ? shadowDepthTexs[shadowSlot] : -1;
                        Matrix4f lvp = hasShadow ? slotViewProjs[shadowSlot] : null;
                        FlashlightDustRenderer.draw(fl,
                                modelViewMatrix, projectionMatrix, partialTick,
                                dustIdx, shadowTexId, lvp, hasShadow, camera);
                    }
                    dustIdx++;
                }
            }
            // Bloom — after the lighting pass so it sees the lit result.
            if (FlashlightBloomRenderer.isInitialized() && FlashlightClientConfig.BLOOM_ENABLED.get()) {
                // Bloom borrows the quad VAO owned by this class.
                FlashlightBloomRenderer.dispatch(lights, projectionMatrix, modelViewMatrix, vao, partialTick, camera);
            }
        } finally {
            // GL state restoration, mirroring the save block above.
            GL11.glDepthMask(true);
            // Depth writes were forced back on just above rather than restored from a saved value,
            // because the lighting pass turns them off. The scissor box is restored before its
            // toggle.
            GL11.glScissor(savedScissorBox[0], savedScissorBox[1],
                    savedScissorBox[2], savedScissorBox[3]);
            if (savedScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else              GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL14.glBlendEquation(savedBlendEq);
            GL14.glBlendFuncSeparate(savedBlendSrcRGB, savedBlendDstRGB, savedBlendSrcA, savedBlendDstA);
            if (savedBlend) GL11.glEnable(GL11.GL_BLEND);
            else            GL11.glDisable(GL11.GL_BLEND);
            if (savedDepth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            else            GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (savedCull)  GL11.glEnable(GL11.GL_CULL_FACE);
            else            GL11.glDisable(GL11.GL_CULL_FACE);
            if (savedDepthClamp) GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            else                 GL11.glDisable(GL32.GL_DEPTH_CLAMP);
            GL11.glDepthFunc(savedDepthFunc);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo);
            GL20.glUseProgram(savedProgram);
            GL30.glBindVertexArray(savedVao);
            // Unwind sampler + TEXTURE_2D bindings, then restore the active texture unit last.
            for (int i = NUM_TEX_UNITS - 1; i >= 0; i--) {
                // glBindTexture acts on the active unit, so each unit is selected before its
                // texture is rebound, while glBindSampler names its unit directly. The loop ends
                // with unit 0 selected, which is why the caller's active unit is restored last.
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTex2D[i]);
                GL33.glBindSampler(i, savedSamplers[i]);
            }
            GL13.glActiveTexture(savedActiveTex);
        }
    }

    // -------------------------------------------------------------------------
    // Cleanup
    // -------------------------------------------------------------------------
    public static void cleanup() {
        // A failed shader build still counts as initialised, so cleanup() also runs in that state.
        if (!initialized) return;
        // Sub-renderers are released first; bloom only receives the quad VAO per call and does not
        // own it.
        FlashlightBloomRenderer.cleanup();
        FlashlightDustRenderer.cleanup();
        if (rawDepthSampler > 0) { GL33.glDeleteSamplers(rawDepthSampler); rawDepthSampler = -1; }
        // Frees the cache objects, but their keys stay present, so the invalidation hooks keep
        // comparing against old positions after a rebuild.
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) freeShadowCacheSlot(s);
        if (lightingProg  > 0) { GL20.glDeleteProgram(lightingProg);      lightingProg  = -1; }
        if (vao  != -1) { GL30.glDeleteVertexArrays(vao);  vao  = -1; }
        if (quadVbo != -1) { GL15.glDeleteBuffers(quadVbo); quadVbo = -1; }
        if (sceneCopyFbo != -1) { GL30.glDeleteFramebuffers(sceneCopyFbo); sceneCopyFbo = -1; }
        if (sceneCopyTex != -1) { GL11.glDeleteTextures(sceneCopyTex); sceneCopyTex = -1; }
        // Zeroing the size makes ensureSceneCopy() allocate again on its next use.
        sceneCopyWidth = 0; sceneCopyHeight = 0;
        // Albedo resources and the shared white texture.
        if (albedoFbo != -1) { GL30.glDeleteFramebuffers(albedoFbo); albedoFbo = -1; }
        // The albedo sizes and format reset below force ensureAlbedoTarget() to rebuild from
        // scratch.
        if (albedoTex != -1) { GL11.glDeleteTextures(albedoTex); albedoTex = -1; }
        if (albedoDepthTex != -1) { GL11.glDeleteTextures(albedoDepthTex); albedoDepthTex = -1; }
        albedoW = 0; albedoH = 0; albedoDepthFormat = -1;
        albedoValidThisFrame = false;
        // AlbedoTerrainPrograms holds its own GL objects and is released together with the albedo
        // resources.
        AlbedoTerrainPrograms.delete();
        // Checked as > 0 because the field holds -1 when no white texture exists.
        if (FlashlightAlbedoFlag.WHITE_TEX_ID > 0) {
            GL11.glDeleteTextures(FlashlightAlbedoFlag.WHITE_TEX_ID);
            FlashlightAlbedoFlag.WHITE_TEX_ID = -1;
        }
        if (cameraOpaqueDepthFbo != -1) { GL30.glDeleteFramebuffers(cameraOpaqueDepthFbo); cameraOpaqueDepthFbo = -1; }
        if (cameraOpaqueDepthTex != -1) { GL11.glDeleteTextures(cameraOpaqueDepthTex); cameraOpaqueDepthTex = -1; }
        cameraOpaqueDepthW = 0; cameraOpaqueDepthH = 0; cameraOpaqueDepthFormat = -1;
        // Shadow slot handles go back to -1, the same state the resolution-change block in
        // dispatch() produces.
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            if (shadowFbos[s] != -1) { GL30.glDeleteFramebuffers(shadowFbos[s]); shadowFbos[s] = -1; }
            if (shadowDepthTexs[s] != -1) { GL11.glDeleteTextures(shadowDepthTexs[s]); shadowDepthTexs[s] = -1; }
            if (colorShadowFbos[s]    != -1) { GL30.glDeleteFramebuffers(colorShadowFbos[s]);    colorShadowFbos[s]    = -1; }
            if (colorShadowDepthTexs[s] != -1) { GL11.glDeleteTextures(colorShadowDepthTexs[s]); colorShadowDepthTexs[s] = -1; }
            if (colorShadowColorTexs[s] != -1) { GL11.glDeleteTextures(colorShadowColorTexs[s]); colorShadowColorTexs[s] = -1; }
        }
        // Both flags are cleared, so the next init() runs in full and dispatch() skips until then.
        // lastShadowMapSize is not reset, so after a rebuild the slots reallocate lazily at the
        // unchanged size.
        initialized = false;
        shaderOk = false;
    }

    // -------------------------------------------------------------------------

    public static boolean isInitialized() {
        // False after a failed shader build even though init() ran.
        return initialized && shaderOk;
    }

    /** Triggers a full GL resource rebuild at the start of the next frame. */
    public static void scheduleRecompile() {
        // Takes effect at the start of the next dispatch(), where cleanup() and init() run back to
        // back on the render thread.
        needsRecompile = true;
    }

    // -------------------------------------------------------------------------
    // Dust shadow access — returns the shadow map assigned to a dust light index,
    // or -1/null when no shadow map was allocated for it.
    // -------------------------------------------------------------------------
    /** Returns the depth texture ID for the given dust light index, or -1 if unallocated. */
    static int getDustShadowTexId(int dustIdx) {
        // dustIdx is the light index from dispatch()'s iteration, not a slot number; out-of-range
        // indices return -1 instead of throwing.
        if (dustIdx < 0 || dustIdx >= frameLightShadowSlot.length) return -1;
        int slot = frameLightShadowSlot[dustIdx];
        // The table comes from the most recent dispatch() that had lights.
        return slot >= 0 && shadowDepthTexs[slot] != -1 ? shadowDepthTexs[slot] : -1;
    }

    /** Returns the view-projection matrix for the given dust light index, or null if unallocated. */
    static Matrix4f getDustShadowViewProj(int dustIdx) {
        if (dustIdx < 0 || dustIdx >= frameLightShadowSlot.length) return null;
        int slot = frameLightShadowSlot[dustIdx];
        // Unlike the texture lookup, this returns the slot's matrix even when the slot's texture
        // is unallocated. It is the live object, overwritten by the next shadow pass of that slot.
        return slot >= 0 ? slotViewProjs[slot] : null;
    }

    // -------------------------------------------------------------------------
    // Per-slot shadow-map allocation. Returns true on success, false if the
    // FBO ended up incomplete. Callers treat false as "skip this slot".
    private static boolean allocateShadowSlot(int s) {
        // An allocated slot is reused as it is. A size change only reaches here after dispatch()
        // has freed the slot.
        if (shadowDepthTexs[s] != -1) return true; // already alloc'd
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Uses the current config size, which equals lastShadowMapSize because dispatch() brings
        // them into line before any allocation.
        int size = shadowMapSize();
        // 24-bit depth storage with no initial data; the null buffer only reserves space.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, size, size, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer) null);
        // LINEAR together with the compare mode below lets the hardware blend neighbouring
        // comparison results for sampler2DShadow lookups.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        // Set border color to 1.0 (fully lit / far plane) so out-of-range samples are not shadowed.
        GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});

        // Hardware depth comparison for sampler2DShadow lookups.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL14.GL_COMPARE_R_TO_TEXTURE);
        // With compare mode on, a lookup returns the result of "reference ≤ stored depth" instead
        // of the depth itself. Units bound with rawDepthSampler read the stored value.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_LEQUAL);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // dispatch() allocates outside any pass that saves the binding, so it is restored here.
        int savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // dispatch() allocates outside any pass that saves the framebuffer binding, so the binding
        // is captured here and restored after the completeness check.
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, tex, 0);
        // The FBO has no colour attachment, so the draw and read buffers are set to none before
        // the completeness check.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo);

        // On failure both objects are deleted and the slot stays -1, so allocation is attempted
        // again the next time the slot is needed.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.error("[FlashlightRM] Shadow slot {} FBO incomplete (status={}), skipping.", s, status);
            GL11.glDeleteTextures(tex);
            GL30.glDeleteFramebuffers(fbo);
            return false;
        }
        shadowDepthTexs[s] = tex;
        shadowFbos[s] = fbo;
        LOGGER.debug("[FlashlightRM] Allocated shadow slot {} (fbo={}, tex={})", s, fbo, tex);
        return true;
    }

    // -------------------------------------------------------------------------
    // Shadow history cache — size-matched depth copy of a slot's terrain pass,
    // keyed by light id, position, direction, fov, far plane and resolution.

    /** Look up or lazily allocate the shadow cache texture + FBO for a slot,
     *  sized to lastShadowMapSize. Returns true on success. */
    private static boolean ensureShadowCacheSlot(int s) {
        // Uses lastShadowMapSize, the size the slot's shadow map was allocated at, because the
        // cache is blitted 1:1 to and from it.
        int size = lastShadowMapSize;
        // An existing cache of the right size is kept, together with its contents and validity.
        if (shadowCacheFbos[s] != -1 && shadowCacheSize[s] == size) return true;
        // A size mismatch frees the old cache, which also clears its valid flag, so a cache from a
        // previous resolution is never blitted.
        freeShadowCacheSlot(s);
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, size, size, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer) null);
        // Only ever a blit source or destination here and never sampled, so the filter just has to
        // be valid.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, tex, 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // Leaves framebuffer 0 bound; the caller rebinds the read and draw targets immediately
        // after.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // A failure leaves the slot uncached, and allocation is tried again the next time a
        // capture qualifies.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.warn("[FlashlightRM] Shadow cache slot {} FBO incomplete (status={}), caching is off for this slot.", s, status);
            GL11.glDeleteTextures(tex);
            GL30.glDeleteFramebuffers(fbo);
            return false;
        }
        shadowCacheTexs[s]  = tex;
        shadowCacheFbos[s]  = fbo;
        shadowCacheSize[s]  = size;
        return true;
    }

    /**
     * Releases the slot's cache objects and clears its size and validity; the keys and the
     * cooldown are left unchanged.
     */
    private static void freeShadowCacheSlot(int s) {
        if (shadowCacheFbos[s] != -1) {
            GL30.glDeleteFramebuffers(shadowCacheFbos[s]);
            shadowCacheFbos[s] = -1;
        }
        if (shadowCacheTexs[s] != -1) {
            GL11.glDeleteTextures(shadowCacheTexs[s]);
            shadowCacheTexs[s] = -1;
        }
        shadowCacheSize[s] = 0;
        shadowCacheValid[s] = false;
    }

    // -------------------------------------------------------------------------
    // Per-slot shadow cache invalidation from geometry-change hooks.
    //
    // Each invalidator clears shadowCacheValid[s] for any slot whose current OR
    // previous-frame key reaches the changed region, and arms the slot's rebuild
    // cooldown.

    private static boolean keyInRange3d(ShadowCacheKey k, double wx, double wy, double wz, double r) {
        // Treats the key as a sphere of radius far around the light, widened by r around the
        // change. With far 32 and r 1, reach is 33: a change 30 blocks away (900 ≤ 1089)
        // invalidates, one 34 blocks away (1156) does not.
        if (!k.present) return false;
        double dx = k.x - wx, dy = k.y - wy, dz = k.z - wz;
        double reach = k.far + r;
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /** Invalidate cache slots whose key/prev sphere-of-influence intersects
     *  (wx, wy, wz) within radius r. Used for single-position geometry changes. */
    public static void onWorldGeometryChanged(double wx, double wy, double wz, double r) {
        // Both keys are checked because the stored depth matches shadowCacheKey, while the next
        // capture would be taken at the position held in shadowPrevKey. Every hit re-arms the full
        // cooldown, even if one was already counting down.
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            if (keyInRange3d(shadowCacheKey[s], wx, wy, wz, r)
             || keyInRange3d(shadowPrevKey[s], wx, wy, wz, r)) {
                shadowCacheValid[s]    = false;
                shadowCacheCooldown[s] = SHADOW_CACHE_REBUILD_COOLDOWN;
            }
        }
    }

    /**
     * Horizontal test only, ignoring height, against the column's centre.
     */
    private static boolean keyInRangeColumn(ShadowCacheKey k, double cx, double cz) {
        if (!k.present) return false;
        double dx = k.x - cx, dz = k.z - cz;
        // Shadow far plus the half-diagonal of a chunk column (8·√2).
        double reach = k.far + 11.32;
        // With far 32 the reach is 43.32, so a light 40 blocks from the column centre horizontally
        // is invalidated.
        return dx * dx + dz * dz <= reach * reach;
    }

    /** Invalidate cache slots whose key/prev sphere-of-influence intersects
     *  the world-XZ projection of chunk column (chunkX, chunkZ). */
    public static void onChunkColumnChanged(int chunkX, int chunkZ) {
        // Column centre in world blocks: chunk (2, −1) gives (40, −8).
        double cx = chunkX * 16 + 8;
        double cz = chunkZ * 16 + 8;
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            if (keyInRangeColumn(shadowCacheKey[s], cx, cz)
             || keyInRangeColumn(shadowPrevKey[s], cx, cz)) {
                shadowCacheValid[s]    = false;
                shadowCacheCooldown[s] = SHADOW_CACHE_REBUILD_COOLDOWN;
            }
        }
    }

    /** Invalidate every cache slot. */
    public static void invalidateAllShadowCaches() {
        // The cooldown is armed on every slot as well, so no slot reads or stores its cache for
        // its next 15 shadow passes.
        Arrays.fill(shadowCacheValid, false);
        Arrays.fill(shadowCacheCooldown, SHADOW_CACHE_REBUILD_COOLDOWN);
    }

    // -------------------------------------------------------------------------
    // Colour shadow map: colour-shadow FBO allocation.
    // Returns false on allocation failure or an incomplete FBO (callers continue
    // lighting without colour shadows for that slot).
    private static boolean allocateColorShadowSlot(int s) {
        // The three arrays are filled together on success, so the colour texture alone stands for
        // the whole slot.
        if (colorShadowColorTexs[s] != -1) return true; // already alloc'd
        // colorShadowMapSize() can be smaller than the depth shadow map, which is why the colour
        // pass sets its own viewport.
        int size = colorShadowMapSize();

        // Drain pre-existing GL errors so the post-alloc check below reports only
        // failures from this allocation.
        while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }

        // Depth texture.
        int depthTex = GL11.glGenTextures();
        // The error queue was drained just before, so the glGetError() after both uploads reports
        // only failures of this allocation.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        // No compare mode is set on this depth texture, so it is sampled as raw depth values.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, size, size, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        // Border = 1.0 (far plane) so out-of-frustum samples read as lit, not shadowed.
        GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Colour texture — RGBA8, LINEAR, white border.
        int colorTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTex);
        // Linear filtering and a white border make samples outside the light's view read white,
        // meaning no tint.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameterfv(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // An allocation error (e.g. out of memory) leaves the slot unallocated; the
        // lighting pass then uses the depth-only shadow for it.
        int allocErr = GL11.glGetError();
        // One check covers both uploads. On failure the slot stays unallocated, and allocation is
        // attempted again whenever the slot is asked for colour.
        if (allocErr != GL11.GL_NO_ERROR) {
            LOGGER.warn("[FlashlightRM] Colour-shadow slot {} texture allocation failed at {}x{} (glGetError=0x{}{}), colour shadows are off for this slot.",
                    s, size, size, Integer.toHexString(allocErr),
                    allocErr == GL11.GL_OUT_OF_MEMORY ? " = GL_OUT_OF_MEMORY" : "");
            GL11.glDeleteTextures(depthTex);
            GL11.glDeleteTextures(colorTex);
            return false;
        }

        // Attach both textures to a single FBO.
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,  GL11.GL_TEXTURE_2D, depthTex, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTex, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // Leaves framebuffer 0 bound; shadowPassDispatch() rebinds the colour FBO right after a
        // successful call.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.error("[FlashlightRM] Colour-shadow slot {} FBO incomplete (status={}), skipping.", s, status);
            GL11.glDeleteTextures(depthTex);
            GL11.glDeleteTextures(colorTex);
            GL30.glDeleteFramebuffers(fbo);
            return false;
        }
        colorShadowDepthTexs[s] = depthTex;
        colorShadowColorTexs[s] = colorTex;
        colorShadowFbos[s]      = fbo;
        LOGGER.debug("[FlashlightRM] Allocated colour-shadow slot {} (fbo={}, depthTex={}, colorTex={})", s, fbo, depthTex, colorTex);
        return true;
    }

    /** Resize-or-create the albedo FBO to match the main framebuffer. The colour
     *  attachment is {@link #albedoTex}; the depth attachment {@link #albedoDepthTex}
     *  uses the same internal format as the opaque-depth snapshot (depth or
     *  depth-stencil attachment accordingly) so the snapshot can be blitted into it.
     *  The lighting shader samples the colour at texture unit 0 / uAlbedoSampler.
     *
     *  <p>Returns true on success, false on an incomplete FBO. */
    private static boolean ensureAlbedoTarget(int w, int h) {
        // A resize rebuilds everything. A change in the snapshot's depth format alone rebuilds the
        // depth texture and FBO but keeps the colour texture.
        boolean sizeOk = albedoFbo != -1 && albedoW == w && albedoH == h;
        boolean depthOk = albedoDepthTex != -1 && albedoDepthFormat == cameraOpaqueDepthFormat;
        if (sizeOk && depthOk) return true;
        // The FBO is always recreated here because at least one of its attachments changes.
        if (albedoFbo != -1)      { GL30.glDeleteFramebuffers(albedoFbo);      albedoFbo      = -1; }
        if (!sizeOk && albedoTex != -1) { GL11.glDeleteTextures(albedoTex); albedoTex = -1; }
        if (albedoDepthTex != -1) { GL11.glDeleteTextures(albedoDepthTex); albedoDepthTex = -1; }

        if (albedoTex == -1) {
            albedoTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, albedoTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        // Match the snapshot's depth/depth-stencil format so the blit preserves format.
        int[] alloc = depthFormatAllocationInfo(cameraOpaqueDepthFormat);
        // The depth texture takes the snapshot's format because a depth blit needs matching depth
        // formats on source and destination.
        int attachPoint;
        int uploadFormat;
        int uploadType;
        int actualInternalFormat;
        if (alloc != null) {
            // Depth-stencil formats must attach at the combined depth-stencil point.
            attachPoint = (alloc[0] == 1) ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT;
            uploadFormat = alloc[1]; uploadType = alloc[2]; actualInternalFormat = cameraOpaqueDepthFormat;
        } else {
            attachPoint = GL30.GL_DEPTH_ATTACHMENT;
            // Unrecognised snapshot formats get DEPTH_COMPONENT24, the same format
            // ensureCameraOpaqueDepthTex() allocates for them.
            uploadFormat = GL11.GL_DEPTH_COMPONENT; uploadType = GL11.GL_UNSIGNED_INT; actualInternalFormat = GL14.GL_DEPTH_COMPONENT24;
        }
        albedoDepthTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, albedoDepthTex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, actualInternalFormat, w, h, 0, uploadFormat, uploadType, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        albedoFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,  GL11.GL_TEXTURE_2D, albedoTex, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachPoint, GL11.GL_TEXTURE_2D, albedoDepthTex, 0);
        int fbStatus = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // On failure every albedo handle is deleted and the size is reset, so the next call
        // rebuilds from scratch.
        if (fbStatus != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.warn("[FlashlightRM] Albedo FBO incomplete (status={}), albedo lighting is off this frame.", fbStatus);
            GL30.glDeleteFramebuffers(albedoFbo);
            albedoFbo = -1;
            GL11.glDeleteTextures(albedoTex);
            albedoTex = -1;
            GL11.glDeleteTextures(albedoDepthTex);
            albedoDepthTex = -1;
            albedoW = 0; albedoH = 0; albedoDepthFormat = -1;
            return false;
        }
        // Stores the snapshot format, the same value the depthOk check above compares against.
        albedoW = w; albedoH = h; albedoDepthFormat = cameraOpaqueDepthFormat;
        return true;
    }

    /** Albedo pass: seeds the albedo FBO's depth from the opaque-depth snapshot, then
     *  redraws opaque terrain, entities, block entities, particles and the translucent
     *  layer into it, limited to the screen rectangle covered by the cones. Returns
     *  true when anything was drawn. */
    private static boolean dispatchAlbedoPass(Map<UUID, ActiveFlashlight> lights, Camera camera,
                                              Matrix4f projectionMatrix, Matrix4f modelViewMatrix, float partialTick) {
        // With the config off, no albedo is captured and the lighting pass samples none.
        if (!FlashlightClientConfig.ALBEDO_LIGHTING.get()) return false;
        boolean packActive = IrisCompat.isShaderPackInUse();
        // With a shader pack active, the pass needs AlbedoTerrainPrograms.isReady(0) and gives up
        // otherwise.
        if (packActive && !AlbedoTerrainPrograms.isReady(0)) return false;
        Minecraft mc = Minecraft.m_91087_();
        // Both fields checked here are dereferenced by the draws below.
        if (mc.f_91060_ == null || mc.f_91073_ == null) return false;
        RenderTarget mainTarget = mc.m_91385_();
        int w = mainTarget.f_83915_;
        int h = mainTarget.f_83916_;
        if (w <= 0 || h <= 0) return false;
        // Needs a current opaque-depth snapshot at the main target's size.
        if (cameraOpaqueDepthTex == -1 || cameraOpaqueDepthW != w || cameraOpaqueDepthH != h
                || cameraOpaqueDepthFbo == -1) return false;

        // Before this, the pass declines unless captureOpaqueDepth() has a snapshot at exactly
        // this size, since that depth seeds the target; a failed capture zeroes the size and so
        // skips albedo for the frame. The cone rectangle here uses the full model-view matrix.
        Matrix4f mvp = new Matrix4f(projectionMatrix).mul(modelViewMatrix);
        int[] coneRect = computeConeScissorRect(lights, mvp, w, h);
        // With no cone on screen there is nothing to capture.
        if (coneRect == null) return false;
        // Read before ensureAlbedoTarget(), which leaves FBO 0 bound when it allocates.
        int savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Failure here leaves no state changed beyond the albedo handles.
        if (!ensureAlbedoTarget(w, h)) return false;

        int[] savedViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
        // The RenderSystem projection and fog values are global state that other renderers read,
        // so they are saved here and restored in the finally.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        float savedFogStart = RenderSystem.getShaderFogStart();
        float savedFogEnd = RenderSystem.getShaderFogEnd();
        boolean anyDrawn = false;
        try {
            // Both static flags stay set for the whole pass and are cleared in the finally, so
            // code that checks them sees them set only during these draws.
            FlashlightShadowFlag.ACTIVE = true;
            FlashlightAlbedoFlag.ACTIVE = true;
            // Paired with resumeIrisShaderOverrides() in the finally.
            IrisCompat.suspendIrisShaderOverrides();
            // Push fog out of range so albedo is captured unfogged.
            RenderSystem.setShaderFogStart(1e30f);
            // Fog starting at 1e30 and ending at 2e30 lies beyond any rendered distance.
            RenderSystem.setShaderFogEnd(2e30f);

            // Drained so the check below reports only this blit's error.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, cameraOpaqueDepthFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, albedoFbo);
            // Seeding depth from the snapshot means redrawn geometry only passes the LEQUAL test
            // where it is the visible opaque surface; anything behind it is rejected.
            GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                LOGGER.warn("[FlashlightRM] Albedo depth blit failed; skipping albedo capture this frame.");
                // The finally below still runs on this return and restores all state.
                return false;
            }

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
            GL11.glViewport(0, 0, w, h);
            // Scissor is off for the clear, so the whole target becomes transparent black and
            // pixels outside the cone rectangle stay zero.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(coneRect[0], coneRect[1], coneRect[2], coneRect[3]);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // Negative factor and units pull redrawn fragments slightly toward the camera, so
            // geometry identical to the seeded depth passes LEQUAL despite rounding differences
            // between the passes.
            GL11.glPolygonOffset(-1.0f, -2.0f);
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            RenderSystem.setProjectionMatrix(projectionMatrix, VertexSorting.f_276450_);
            PoseStack albedoPoseStack = new PoseStack();
            // The pose stack starts from the model-view matrix; the chunk draws receive the
            // camera's world position separately.
            albedoPoseStack.m_252931_(modelViewMatrix);
            Vec3 camWorld = camera.m_90583_();

            // Opaque terrain via Sodium/Embeddium when present.
            boolean handledBySodium = false;
            // The optional renderer is looked up by reflection on every call.
            // ClassNotFoundException or NoSuchMethodException selects the vanilla path; any other
            // failure is logged.
            try {
                Class<?> sodiumRendererClass = Class.forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
                Object sodiumRenderer = sodiumRendererClass.getMethod("instanceNullable").invoke(null);
                if (sodiumRenderer != null) {
                    // Set before drawing, so once the reflected renderer exists the vanilla layers
                    // are skipped even if every reflected layer fails.
                    handledBySodium = true;
                    Class<?> renderDeviceClass = Class.forName("me.jellysquid.mods.sodium.client.gl.device.RenderDevice");
                    Method enterManagedCode = renderDeviceClass.getMethod("enterManagedCode");
                    Method exitManagedCode = renderDeviceClass.getMethod("exitManagedCode");
                    Method drawChunkLayer = sodiumRendererClass.getMethod("drawChunkLayer",
                            RenderType.class, PoseStack.class, double.class, double.class, double.class);
                    // At most one terrain flag is raised for these draws: PACK_TERRAIN_ACTIVE with
                    // a shader pack, COMPACT_TERRAIN_ACTIVE when isReady(1) holds, or neither.
                    // Both are cleared after the layers and again in the outer finally.
                    if (packActive) {
                        FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE = true;
                    } else if (AlbedoTerrainPrograms.isReady(1)) {
                        FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE = true;
                    }
                    try {
                        for (RenderType type : SHADOW_RENDER_TYPES_SODIUM) {
                            // Rebound before every layer so a binding change made by the previous
                            // draw cannot send the next one into another target.
                            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
                            try {
                                // enterManagedCode and exitManagedCode are paired through finally,
                                // even when the draw throws.
                                enterManagedCode.invoke(null);
                                try {
                                    drawChunkLayer.invoke(sodiumRenderer, type, albedoPoseStack,
                                            camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                                    // anyDrawn records that at least one layer call returned
                                    // without throwing.
                                    anyDrawn = true;
                                } finally {
                                    exitManagedCode.invoke(null);
                                }
                            } catch (Throwable t) {
                                // A failed layer is logged and the remaining layers still draw.
                                LOGGER.warn("[FlashlightRM] Albedo pass chunk layer {} failed via Embeddium", type, t);
                            }
                        }
                    } finally {
                        FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE = false;
                        FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE = false;
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // Sodium/Embeddium absent or without the expected API: use the vanilla path.
            } catch (Throwable t) {
                LOGGER.warn("[FlashlightRM] Failed to invoke Sodium renderer via reflection for albedo pass", t);
            }
            // With a shader pack and no reflected renderer, nothing is drawn here, anyDrawn stays
            // false, and the lighting pass runs without albedo.
            if (!handledBySodium && !packActive) {
                for (RenderType type : SHADOW_RENDER_TYPES_VANILLA) {
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
                    try {
                        ((LevelRendererAccessor) mc.f_91060_).invokeRenderChunkLayer(type, albedoPoseStack,
                                camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_, projectionMatrix);
                        anyDrawn = true;
                    } catch (Throwable t) {
                        LOGGER.warn("[FlashlightRM] Albedo pass chunk layer {} failed (vanilla)", type, t);
                    }
                }
            }

            // Grass, entities, block entities, particles and the translucent layer only follow
            // when terrain drew.
            if (anyDrawn) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
                // Drawn only when GrassiergrassCompat reports its integration installed, using a
                // frustum placed at the camera position.
                if (GrassiergrassCompat.isInstalled()) {
                    Frustum albedoStageFrustum = new Frustum(new Matrix4f(modelViewMatrix), projectionMatrix);
                    albedoStageFrustum.m_113002_(camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                    GrassiergrassCompat.drawAlbedoGrass(modelViewMatrix, projectionMatrix, albedoStageFrustum,
                            camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                }
                // Entities come after terrain so they depth-test against it, and before the
                // translucent layer.
                renderAlbedoEntities(mc, lights, camWorld, modelViewMatrix, projectionMatrix, partialTick);

                // Translucent layer last.
                boolean translucentBySodium = false;
                // The translucent layer repeats the reflection lookup and flag handling of the
                // opaque step, but its success does not change anyDrawn.
                try {
                    Class<?> sodiumRendererClass = Class.forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
                    Object sodiumRenderer = sodiumRendererClass.getMethod("instanceNullable").invoke(null);
                    if (sodiumRenderer != null) {
                        translucentBySodium = true;
                        Class<?> renderDeviceClass = Class.forName("me.jellysquid.mods.sodium.client.gl.device.RenderDevice");
                        Method enterManagedCode = renderDeviceClass.getMethod("enterManagedCode");
                        Method exitManagedCode = renderDeviceClass.getMethod("exitManagedCode");
                        Method drawChunkLayer = sodiumRendererClass.getMethod("drawChunkLayer",
                                RenderType.class, PoseStack.class, double.class, double.class, double.class);
                        if (packActive) {
                            FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE = true;
                        } else if (AlbedoTerrainPrograms.isReady(1)) {
                            FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE = true;
                        }
                        try {
                            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
                            enterManagedCode.invoke(null);
                            try {
                                drawChunkLayer.invoke(sodiumRenderer, RenderType.m_110466_(), albedoPoseStack,
                                        camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                            } finally {
                                exitManagedCode.invoke(null);
                            }
                        } catch (Throwable t) {
                            LOGGER.warn("[FlashlightRM] Albedo pass translucent layer failed via Embeddium", t);
                        } finally {
                            FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE = false;
                            FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE = false;
                        }
                    }
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // Sodium/Embeddium absent or without the expected API: use the vanilla path.
                } catch (Throwable t) {
                    LOGGER.warn("[FlashlightRM] Failed to invoke Sodium renderer via reflection for albedo translucent pass", t);
                }
                // Vanilla translucent draw, under the same condition as the opaque vanilla draw.
                if (!translucentBySodium && !packActive) {
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, albedoFbo);
                    try {
                        ((LevelRendererAccessor) mc.f_91060_).invokeRenderChunkLayer(RenderType.m_110466_(),
                                albedoPoseStack, camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_,
                                projectionMatrix);
                    } catch (Throwable t) {
                        LOGGER.warn("[FlashlightRM] Albedo pass translucent layer failed (vanilla)", t);
                    }
                }
            }
        } finally {
            // Everything set at the top is undone on every exit, including the early return after
            // a failed blit: flags, shader overrides, polygon offset, scissor, fog, framebuffer,
            // viewport and projection.
            FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE = false;
            FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE = false;
            IrisCompat.resumeIrisShaderOverrides();
            FlashlightAlbedoFlag.ACTIVE = false;
            FlashlightShadowFlag.ACTIVE = false;
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonOffset(0.0f, 0.0f);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            RenderSystem.setShaderFogStart(savedFogStart);
            RenderSystem.setShaderFogEnd(savedFogEnd);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.f_276450_);
        }
        return anyDrawn;
    }

    /** Draws the particles of the given render types that lie within reach (range + 2
     *  blocks) of any of the given lights, using baseMatrix as the model-view. */
    private static void renderParticlesFiltered(Minecraft mc, Camera camera, float partialTick, Matrix4f baseMatrix,
                                                Frustum cullFrustum, double[] lx, double[] ly, double[] lz,
                                                double[] lr, int lightCount, Set<ParticleRenderType> types,
                                                String logTag) {
        // No lights or no particle engine means no particles are drawn.
        if (lightCount <= 0 || mc.f_91061_ == null) return;
        Map<ParticleRenderType, Queue<Particle>> particlesByType;
        try {
            // The accessor exposes the engine's per-type queues; a failure in it skips the
            // particles rather than failing the surrounding pass.
            particlesByType = ((ParticleEngineAccessor) mc.f_91061_).getParticles();
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightRM] {} particle accessor failed: {}", logTag, t.getMessage());
            return;
        }
        if (particlesByType == null) return;
        // The light texture calls here and in the finally bracket all particle draws, even when
        // one throws.
        LightTexture lightTexture = mc.f_91063_.m_109154_();
        try {
            lightTexture.m_109896_();
            RenderSystem.enableDepthTest();
            RenderSystem.activeTexture(GL13.GL_TEXTURE2);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            // The base matrix is pushed onto the global model-view stack and applied, then popped
            // and reapplied in the finally, so other renderers see the original model-view
            // afterwards.
            PoseStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.m_85836_();
            try {
                modelViewStack.m_252931_(baseMatrix);
                RenderSystem.applyModelViewMatrix();
                // A much stronger depth offset (−64 units) than the albedo pass's −2; the finally
                // puts back −1, −2.
                GL11.glPolygonOffset(-1.0f, -64.0f);
                Tesselator tesselator = Tesselator.m_85913_();
                BufferBuilder bufferBuilder = tesselator.m_85915_();
                // Types are drawn in set order, and an empty or missing queue skips its batch
                // entirely.
                for (ParticleRenderType type : types) {
                    Queue<Particle> queue = particlesByType.get(type);
                    if (queue == null || queue.isEmpty()) continue;
                    RenderSystem.setShader(GameRenderer::m_172829_);
                    type.m_6505_(bufferBuilder, mc.f_90987_);
                    for (Particle particle : queue) {
                        try {
                            Vec3 pos = particle.getPos();
                            boolean near = false;
                            // The search stops at the first light in reach. With range 20 the
                            // reach is 22, so a particle is kept when its squared distance is at
                            // most 484.
                            for (int i = 0; i < lightCount && !near; i++) {
                                double dx = pos.f_82479_ - lx[i];
                                double dy = pos.f_82480_ - ly[i];
                                double dz = pos.f_82481_ - lz[i];
                                double reach = lr[i] + 2.0;
                                near = dx * dx + dy * dy + dz * dz <= reach * reach;
                            }
                            if (!near) continue;
                            // Frustum culling only applies to particles that allow culling, and
                            // tests their bounding box.
                            if (cullFrustum != null && particle.shouldCull()
                                    && !cullFrustum.m_113029_(particle.m_107277_())) continue;
                            particle.m_5744_(bufferBuilder, camera, partialTick);
                        } catch (Throwable t) {
                            // A failing particle is logged and the rest of its type still draws.
                            LOGGER.warn("[FlashlightRM] {} particle {} render failed: {}", logTag,
                                    particle.getClass().getSimpleName(), t.getMessage());
                        }
                    }
                    type.m_6294_(tesselator);
                }
            } finally {
                modelViewStack.m_85849_();
                RenderSystem.applyModelViewMatrix();
                GL11.glPolygonOffset(-1.0f, -2.0f);
            }
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightRM] {} particle render failed: {}", logTag, t.getMessage());
        } finally {
            // Depth writes go back on and blending off after the particle batches.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            lightTexture.m_109891_();
        }
    }

    /** Fires a RenderLevelStageEvent stage so other mods' renderers draw into the albedo target. */
    private static void fireAlbedoRenderStage(Minecraft mc, RenderLevelStageEvent.Stage stage, PoseStack poseStack,
                                              Matrix4f projectionMatrix, Frustum frustum) {
        // Fires the Forge stage with the albedo pose stack, projection and frustum; exceptions
        // from listeners are logged and do not abort the pass.
        try {
            ForgeHooksClient.dispatchRenderStage(stage, mc.f_91060_, poseStack, projectionMatrix,
                    ((LevelRendererAccessor) mc.f_91060_).getTicks(), mc.f_91063_.m_109153_(), frustum);
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightRM] Albedo pass RenderLevelStageEvent ({}) listener failed: {}", stage,
                    t.getMessage());
        }
    }

    /** Albedo pass for entities, block entities and particles near any lit flashlight. */
    private static void renderAlbedoEntities(Minecraft mc, Map<UUID, ActiveFlashlight> lights, Vec3 camWorld,
                                             Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float partialTick) {
        if (mc.f_91073_ == null) return;
        // Gathers up to MAX_LIGHTS lit lights into parallel world-space arrays. Unlit ones are
        // skipped without taking an index, so these indices need not match frameLightShadowSlot.
        int lightCount = 0;
        double[] lx = new double[MAX_LIGHTS];
        double[] ly = new double[MAX_LIGHTS];
        double[] lz = new double[MAX_LIGHTS];
        double[] lr = new double[MAX_LIGHTS];
        for (ActiveFlashlight fl : lights.values()) {
            if (lightCount >= MAX_LIGHTS) break;
            if (fl.intensity <= 0f) continue;
            // World position = camera world position + camera-relative origin.
            lx[lightCount] = camWorld.f_82479_ + fl.origin.f_82479_;
            ly[lightCount] = camWorld.f_82480_ + fl.origin.f_82480_;
            lz[lightCount] = camWorld.f_82481_ + fl.origin.f_82481_;
            lr[lightCount] = fl.range;
            lightCount++;
        }
        // Without a lit light there is no entity, block-entity or particle albedo.
        if (lightCount == 0) return;

        // Frustum built from the camera matrices and placed at the camera's world position.
        Frustum albedoFrustum = new Frustum(new Matrix4f(modelViewMatrix), projectionMatrix);
        albedoFrustum.m_113002_(camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
        PoseStack entityPS = new PoseStack();
        entityPS.m_252931_(modelViewMatrix);
        // One buffer source collects all entity and block-entity geometry and is flushed after
        // each group.
        MultiBufferSource.BufferSource bufSource = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // When fpSelf is true, the local player is not drawn into albedo.
        boolean fpSelf = mc.f_91066_.m_92176_().m_90612_();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity.m_20145_() || fpSelf && entity == mc.f_91074_) continue;
            AABB bb = entity.m_6921_();
            // Bounds are grown by 0.5 blocks before the frustum test, so entities just at the
            // screen edge still draw.
            if (bb == null || !albedoFrustum.m_113029_(bb.m_82400_(0.5))) continue;
            boolean nearLight = false;
            for (int i = 0; i < lightCount && !nearLight; i++) {
                double reach = lr[i] + 2.0;
                // Keeps entities within range + 2 blocks of any light; with range 20 a squared
                // distance up to 484 passes.
                nearLight = entity.m_20275_(lx[i], ly[i], lz[i]) <= reach * reach;
            }
            if (!nearLight) continue;
            // Positions are interpolated with partialTick and passed relative to the camera,
            // because the pose stack starts from the model-view matrix alone.
            double ex = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
            double ey = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
            double ez = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
            float yRot = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
            try {
                dispatcher.m_114384_(entity, ex - camWorld.f_82479_, ey - camWorld.f_82480_, ez - camWorld.f_82481_,
                        yRot, partialTick, entityPS, bufSource, LightTexture.m_109885_(15, 15));
            } catch (Throwable t) {
                LOGGER.warn("[FlashlightRM] Albedo pass entity {} render failed: {}",
                        entity.getClass().getSimpleName(), t.getMessage());
            }
        }
        try {
            // Flushed before the stage event so listeners draw after the entities are already in
            // the target.
            bufSource.m_109911_();
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightRM] Albedo pass entity endBatch failed: {}", t.getMessage());
        }
        fireAlbedoRenderStage(mc, RenderLevelStageEvent.Stage.AFTER_ENTITIES, entityPS, projectionMatrix, albedoFrustum);

        // Block entities within range of a light; each drawn at most once.
        BlockEntityRenderDispatcher beDispatcher = mc.m_167982_();
        // One set across all lights, so a block entity reached by two lights is drawn once.
        Set<BlockEntity> seen = new HashSet<>();
        PoseStack bePS = new PoseStack();
        bePS.m_252931_(modelViewMatrix);
        // Scans the chunk columns covering the light's reach horizontally. A light at x = 100 with
        // range 20 spans floor(80 / 16) = 5 to floor(120 / 16) = 7, three columns; floor keeps
        // negative coordinates right, so −5 falls in column −1.
        for (int i = 0; i < lightCount; i++) {
            double range = lr[i];
            int minCX = (int) Math.floor((lx[i] - range) / 16.0);
            int maxCX = (int) Math.floor((lx[i] + range) / 16.0);
            int minCZ = (int) Math.floor((lz[i] - range) / 16.0);
            int maxCZ = (int) Math.floor((lz[i] + range) / 16.0);
            for (int cx = minCX; cx <= maxCX; cx++) {
                for (int cz = minCZ; cz <= maxCZ; cz++) {
                    LevelChunk chunk = mc.f_91073_.m_7726_().m_7131_(cx, cz);
                    // Unloaded columns are skipped.
                    if (chunk == null) continue;
                    try {
                        for (BlockEntity be : chunk.m_62954_().values()) {
                            // Skips block entities for which m_58901_() is true and those already
                            // drawn.
                            if (be.m_58901_() || seen.contains(be)) continue;
                            AABB bb = be.getRenderBoundingBox();
                            if (bb == null || !albedoFrustum.m_113029_(bb.m_82400_(0.1))) continue;
                            BlockPos pos = be.m_58899_();
                            double dx = pos.m_123341_() + 0.5 - lx[i];
                            double dy = pos.m_123342_() + 0.5 - ly[i];
                            double dz = pos.m_123343_() + 0.5 - lz[i];
                            // Measured from the block's centre with the plain range, without the
                            // 2-block margin entities get.
                            if (dx * dx + dy * dy + dz * dz > range * range) continue;
                            seen.add(be);
                            bePS.m_85836_();
                            // Translates to the block's corner relative to the camera; each block
                            // entity gets its own push and pop.
                            bePS.m_85837_(pos.m_123341_() - camWorld.f_82479_,
                                    pos.m_123342_() - camWorld.f_82480_,
                                    pos.m_123343_() - camWorld.f_82481_);
                            try {
                                beDispatcher.m_112267_(be, partialTick, bePS, bufSource);
                            } catch (Throwable t) {
                                LOGGER.warn("[FlashlightRM] Albedo pass block entity {} render failed: {}",
                                        be.getClass().getSimpleName(), t.getMessage());
                            } finally {
                                bePS.m_85849_();
                            }
                        }
                    } catch (Throwable t) {
                        // A failure while iterating one chunk is logged and the other chunks
                        // continue.
                        LOGGER.warn("[FlashlightRM] Albedo pass block entity chunk ({},{}) iteration failed: {}",
                                cx, cz, t.getMessage());
                    }
                }
            }
        }
        try {
            bufSource.m_109911_();
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightRM] Albedo pass BE endBatch failed: {}", t.getMessage());
        }
        fireAlbedoRenderStage(mc, RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, bePS, projectionMatrix,
                albedoFrustum);
        // Particles only when PARTICLE_ALBEDO_ENABLED is on, and limited to ALBEDO_PARTICLE_TYPES.
        if (FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.get()) {
            renderParticlesFiltered(mc, mc.f_91063_.m_109153_(), partialTick, modelViewMatrix, albedoFrustum,
                    lx, ly, lz, lr, lightCount, ALBEDO_PARTICLE_TYPES, "Albedo pass");
        }
    }

    /** Renders one light's shadow map into the given slot: terrain (from the cache when
     *  the light hasn't moved), entities, block entities and particles, then optionally
     *  the translucent colour-shadow map. */
    private static void shadowPassDispatch(UUID lightId, ActiveFlashlight light, Camera camera, float partialTick,
                                           int slot, boolean skipLocalPlayer, boolean colorShadow) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91060_ == null || mc.f_91073_ == null) return;
        float shadowFar = shadowFar();
        Vec3 dir = light.direction;
        // Up vector for lookAt; switch to +X when the beam points nearly straight up or down.
        float ux = 0f, uy = 1f, uz = 0f;
        // lookAt needs an up vector that is not parallel to the view direction; when |dir.y| >
        // 0.999, +Y nearly is, so +X is used instead.
        if (Math.abs(dir.f_82480_) > 0.999) {
            ux = 1f;
            uy = 0f;
        }
        // Built from the camera-relative origin, so the slot matrix maps camera-relative
        // positions, matching how the chunk and entity draws below are offset.
        Matrix4f lightViewFull = new Matrix4f().lookAt(
                (float) light.origin.f_82479_, (float) light.origin.f_82480_, (float) light.origin.f_82481_,
                (float) (light.origin.f_82479_ + dir.f_82479_), (float) (light.origin.f_82480_ + dir.f_82480_),
                (float) (light.origin.f_82481_ + dir.f_82481_), ux, uy, uz);
        // Projection covers the cone with 15% margin, at least 5 degrees.
        float coneHalf = (float) Math.acos(Math.max(-1.0f, Math.min(1.0f, light.coneAngleCos)));
        // The cosine was clamped to [−1, 1] so acos stays defined. For coneAngleCos 0.9 the half
        // angle is about 0.451 rad, so fovY ≈ 0.451 × 2 × 1.15 ≈ 1.037 rad (about 59°); very
        // narrow cones get at least 5° (0.087 rad).
        float fovY = Math.max(coneHalf * 2.0f * 1.15f, (float) Math.toRadians(5.0));
        // Aspect 1 because the map is square, with near SHADOW_NEAR and far shadowFar().
        Matrix4f lightProj = new Matrix4f().perspective(fovY, 1.0f, SHADOW_NEAR, shadowFar);
        slotTanHalfFovY[slot] = (float) Math.tan(fovY * 0.5);
        // Overwrites the slot's shared matrix in place, so the lighting pass, the dust renderer
        // and getDustShadowViewProj() all read this frame's value.
        slotViewProjs[slot].set(lightProj).mul(lightViewFull);
        Vec3 camWorld = camera.m_90583_();
        // World coordinates feed the cache keys, the debug position and the distance checks, while
        // the matrices stay camera-relative.
        double lightWX = camWorld.f_82479_ + light.origin.f_82479_;
        double lightWY = camWorld.f_82480_ + light.origin.f_82480_;
        double lightWZ = camWorld.f_82481_ + light.origin.f_82481_;

        // Saved here and restored in the finally, because the pass switches framebuffer, viewport
        // and projection.
        int savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int[] savedViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        try {
            FlashlightShadowFlag.ACTIVE = true;
            IrisCompat.suspendIrisShaderOverrides();
            // The slot must already be allocated; dispatch() only calls this after
            // allocateShadowSlot() succeeded.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowFbos[slot]);
            GL11.glViewport(0, 0, lastShadowMapSize, lastShadowMapSize);
            GL11.glDepthMask(true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);

            // The counter drops once per pass of this slot, not per frame, so a slot that is not
            // rendered does not count down. With SHADOW_CACHE_REBUILD_COOLDOWN at 15, fifteen
            // passes must go by after an invalidation before the cache is read or written again.
            boolean coolingDown = shadowCacheCooldown[slot] > 0;
            if (coolingDown) {
                shadowCacheCooldown[slot]--;
            }
            boolean packActive = IrisCompat.isShaderPackInUse();
            // The threshold is (shadowFar + 24)², for example 56² = 3136 with a far plane of 32,
            // so lights within 56 blocks of the camera count as near.
            boolean camNearLight = light.origin.m_82556_() < (double) (shadowFar + 24.0f) * (shadowFar + 24.0f);
            boolean terrainShadowsEnabled = FlashlightClientConfig.TERRAIN_SHADOWS_ENABLED.get();
            // A hit needs terrain shadows on, no cooldown, a valid cache at the current size whose
            // key matches this light exactly, and, with a shader pack, a light that is not near
            // the camera.
            boolean terrainCacheHit = terrainShadowsEnabled && !coolingDown && (!packActive || !camNearLight)
                    && shadowCacheValid[slot] && shadowCacheSize[slot] == lastShadowMapSize
                    && shadowCacheKey[slot].matches(lightId, lightWX, lightWY, lightWZ, dir, fovY, shadowFar,
                            skipLocalPlayer, lastShadowMapSize);
            // Compared with the previous pass's key before that key is overwritten, so stationary
            // means the light did not move between two consecutive passes of this slot.
            boolean stationary = shadowPrevKey[slot].matches(lightId, lightWX, lightWY, lightWZ, dir, fovY,
                    shadowFar, skipLocalPlayer, lastShadowMapSize);
            shadowPrevKey[slot].set(lightId, lightWX, lightWY, lightWZ, dir, fovY, shadowFar, skipLocalPlayer,
                    lastShadowMapSize);

            // Light-POV terrain setup only for lights more than 6 blocks from the camera.
            boolean lightAwayFromCamera = light.origin.m_82556_() > 36.0;
            // 36 is 6², so the light-POV setup is only tried for lights more than 6 blocks from
            // the camera, and only when terrain actually has to be drawn.
            boolean lightPovWanted = terrainShadowsEnabled && !terrainCacheHit && lightAwayFromCamera
                    && FlashlightClientConfig.LIGHT_POV_SHADOW_SETUP.get();
            boolean lightPovActive = false;
            if (lightPovWanted) {
                // begin() reports whether the light-POV setup took effect; end() in the finally
                // runs either way.
                lightPovActive = LightPovTerrainSetup.begin(lightViewFull, lightProj, light.origin,
                        lightWX, lightWY, lightWZ, dir);
            }

            // On a hit, the cached terrain depth is copied into the slot and the terrain draw is
            // skipped; entities and the rest are drawn on top.
            if (terrainCacheHit) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, shadowCacheFbos[slot]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowFbos[slot]);
                GL30.glBlitFramebuffer(0, 0, lastShadowMapSize, lastShadowMapSize,
                        0, 0, lastShadowMapSize, lastShadowMapSize, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowFbos[slot]);
            } else {
                // Otherwise depth starts cleared, including when terrain shadows are off.
                GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            }

            // The projection is global state, restored in the finally.
            RenderSystem.setProjectionMatrix(lightProj, VertexSorting.f_276450_);
            PoseStack shadowPoseStack = new PoseStack();
            shadowPoseStack.m_252931_(lightViewFull);

            // Terrain via Sodium/Embeddium when present.
            boolean handledBySodium = false;
            // Terrain is drawn only when enabled and not served from the cache.
            if (terrainShadowsEnabled && !terrainCacheHit) {
                try {
                    Class<?> sodiumRendererClass = Class.forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
                    Object sodiumRenderer = sodiumRendererClass.getMethod("instanceNullable").invoke(null);
                    if (sodiumRenderer != null) {
                        handledBySodium = true;
                        Class<?> renderDeviceClass = Class.forName("me.jellysquid.mods.sodium.client.gl.device.RenderDevice");
                        Method enterManagedCode = renderDeviceClass.getMethod("enterManagedCode");
                        Method exitManagedCode = renderDeviceClass.getMethod("exitManagedCode");
                        Method drawChunkLayer = sodiumRendererClass.getMethod("drawChunkLayer", RenderType.class,
                                PoseStack.class, double.class, double.class, double.class);
                        // Without the POV setup, the camera's chunk lists are prepared instead.
                        if (!lightPovActive) {
                            LightPovTerrainSetup.ensureCameraLists();
                        }
                        // The shadow matrices apply to the reflected renderer's draws and are
                        // restored in the inner finally, together with block-face culling.
                        IrisCompat.setGbufferMatricesForShadow(lightViewFull, lightProj);
                        // Block-face culling is turned off for the shadow draws and its previous
                        // setting is put back afterwards.
                        boolean savedFaceCull = LightPovTerrainSetup.setBlockFaceCulling(false);
                        try {
                            for (RenderType type : opaqueShadowTypesSodium()) {
                                // Framebuffer and depth state are reasserted before each layer, in
                                // case the previous draw changed them.
                                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowFbos[slot]);
                                GL11.glDepthMask(true);
                                GL11.glEnable(GL11.GL_DEPTH_TEST);
                                try {
                                    enterManagedCode.invoke(null);
                                    try {
                                        drawChunkLayer.invoke(sodiumRenderer, type, shadowPoseStack,
                                                camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                                    } finally {
                                        exitManagedCode.invoke(null);
                                    }
                                } catch (Throwable t) {
                                    LOGGER.warn("[FlashlightRM] Shadow slot {} chunk layer {} failed via Embeddium",
                                            slot, type, t);
                                }
                            }
                        } finally {
                            LightPovTerrainSetup.setBlockFaceCulling(savedFaceCull);
                            IrisCompat.restoreGbufferMatrices();
                        }
                    }
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // Sodium/Embeddium absent or without the expected API: use the vanilla path.
                } catch (Throwable t) {
                    LOGGER.warn("[FlashlightRM] Failed to invoke Sodium renderer via reflection", t);
                }
            }
            if (terrainShadowsEnabled && !terrainCacheHit && !handledBySodium) {
                // The vanilla light-POV draw is tried first when wanted. If it handles the terrain
                // it also counts as POV for the debug mode and for the cache rules below.
                boolean handledByPov = lightPovWanted && VanillaLightPovTerrain.drawShadowTerrain(mc,
                        opaqueShadowTypesVanilla(), shadowPoseStack, lightProj, camWorld.f_82479_,
                        camWorld.f_82480_, camWorld.f_82481_, lightWX, lightWY, lightWZ, dir, fovY, shadowFar);
                if (handledByPov) {
                    lightPovActive = true;
                } else {
                    // The fallback draws each layer through the accessor with the light's
                    // projection; a failing layer is logged and the rest continue.
                    for (RenderType type : opaqueShadowTypesVanilla()) {
                        try {
                            ((LevelRendererAccessor) mc.f_91060_).invokeRenderChunkLayer(type, shadowPoseStack,
                                    camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_, lightProj);
                        } catch (Throwable t) {
                            LOGGER.warn("[FlashlightRM] Shadow slot {} chunk layer {} failed (fallback)",
                                    slot, type, t);
                        }
                    }
                }
            }

            // CACHE for a hit, POV when light-POV terrain drew, CAMERA otherwise.
            debugSlotMode[slot] = terrainCacheHit ? DEBUG_MODE_CACHE : lightPovActive ? DEBUG_MODE_POV : DEBUG_MODE_CAMERA;
            debugSlotLightPos[slot][0] = lightWX;
            debugSlotLightPos[slot][1] = lightWY;
            debugSlotLightPos[slot][2] = lightWZ;

            // Store the freshly drawn terrain depth in the cache once the light is stationary.
            if (terrainShadowsEnabled && !terrainCacheHit && stationary && !coolingDown
                    && (camNearLight || lightPovActive) && (!packActive || !shadowCacheValid[slot])
                    && mc.f_91060_.m_109825_() && ensureShadowCacheSlot(slot)) {
                // Reached only for freshly drawn terrain when the light was stationary and no
                // cooldown runs, when the camera is near or POV terrain drew, with a shader pack
                // only while no valid cache exists, when m_109825_() holds, and when the cache
                // slot exists. The copy happens before grass, entities, block entities and
                // particles are drawn, so the cache holds terrain alone and those are redrawn on
                // every pass.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, shadowFbos[slot]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, shadowCacheFbos[slot]);
                GL30.glBlitFramebuffer(0, 0, lastShadowMapSize, lastShadowMapSize,
                        0, 0, lastShadowMapSize, lastShadowMapSize, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowFbos[slot]);
                // The key stores exactly the values this depth was rendered with, so the next
                // matches() call compares against them.
                shadowCacheKey[slot].set(lightId, lightWX, lightWY, lightWZ, dir, fovY, shadowFar, skipLocalPlayer,
                        lastShadowMapSize);
                shadowCacheValid[slot] = true;
            }

            // Placed at the camera's world position because the light matrices are
            // camera-relative.
            Frustum shadowFrustum = new Frustum(lightViewFull, lightProj);
            shadowFrustum.m_113002_(camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
            // Grass depends on terrain shadows and is drawn after the cache copy, so it is never
            // cached.
            if (terrainShadowsEnabled) {
                GrassiergrassCompat.drawShadowGrass(lightViewFull, lightProj, shadowFrustum,
                        camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
            }

            // Entities.
            PoseStack shadowEntityPS = new PoseStack();
            shadowEntityPS.m_252931_(lightViewFull);
            MultiBufferSource.BufferSource bufSource = mc.m_91269_().m_110104_();
            EntityRenderDispatcher dispatcher = mc.m_91290_();
            boolean entityShadowsEnabled = FlashlightClientConfig.ENTITY_SHADOWS_ENABLED.get();
            boolean playerShadowsEnabled = FlashlightClientConfig.PLAYER_SHADOWS_ENABLED.get();
            // Players follow PLAYER_SHADOWS_ENABLED and all other entities ENTITY_SHADOWS_ENABLED;
            // entities with m_20145_() true are skipped, and so is the local player when
            // skipLocalPlayer is set.
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if ((entity instanceof Player ? !playerShadowsEnabled : !entityShadowsEnabled)
                        || entity.m_20145_() || skipLocalPlayer && entity == mc.f_91074_) continue;
                AABB bb = entity.m_6921_();
                if (bb == null || !shadowFrustum.m_113029_(bb.m_82400_(0.5))) continue;
                // Only entities within shadowFar of the light, compared as squared distances.
                if (entity.m_20275_(lightWX, lightWY, lightWZ) > shadowFar * shadowFar) continue;
                double ex = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
                double ey = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
                double ez = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
                float yRot = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
                try {
                    dispatcher.m_114384_(entity, ex - camWorld.f_82479_, ey - camWorld.f_82480_,
                            ez - camWorld.f_82481_, yRot, partialTick, shadowEntityPS, bufSource,
                            LightTexture.m_109885_(15, 15));
                } catch (Throwable t) {
                    LOGGER.warn("[FlashlightRM] Shadow slot {} entity {} render failed: {}",
                            slot, entity.getClass().getSimpleName(), t.getMessage());
                }
            }

            // Block entities within shadowFar of the light.
            if (FlashlightClientConfig.BLOCK_ENTITY_SHADOWS_ENABLED.get()) {
                // Scans the chunk columns within shadowFar of the light: a light at x = 100 with
                // far 32 spans columns floor(68 / 16) = 4 to floor(132 / 16) = 8.
                BlockEntityRenderDispatcher beDispatcher = mc.m_167982_();
                if (mc.f_91073_ != null) {
                    int minCX = (int) Math.floor((lightWX - shadowFar) / 16.0);
                    int maxCX = (int) Math.floor((lightWX + shadowFar) / 16.0);
                    int minCZ = (int) Math.floor((lightWZ - shadowFar) / 16.0);
                    int maxCZ = (int) Math.floor((lightWZ + shadowFar) / 16.0);
                    PoseStack shadowBEPS = new PoseStack();
                    shadowBEPS.m_252931_(lightViewFull);
                    for (int cx = minCX; cx <= maxCX; cx++) {
                        for (int cz = minCZ; cz <= maxCZ; cz++) {
                            LevelChunk chunk = mc.f_91073_.m_7726_().m_7131_(cx, cz);
                            if (chunk == null) continue;
                            try {
                                for (BlockEntity be : chunk.m_62954_().values()) {
                                    if (be.m_58901_()) continue;
                                    AABB bb = be.getRenderBoundingBox();
                                    if (bb == null || !shadowFrustum.m_113029_(bb.m_82400_(0.1))) continue;
                                    BlockPos pos = be.m_58899_();
                                    double dx = pos.m_123341_() + 0.5 - lightWX;
                                    double dy = pos.m_123342_() + 0.5 - lightWY;
                                    double dz = pos.m_123343_() + 0.5 - lightWZ;
                                    // Squared distance from the block centre to the light, limited
                                    // to shadowFar.
                                    if (dx * dx + dy * dy + dz * dz > shadowFar * shadowFar) continue;
                                    shadowBEPS.m_85836_();
                                    shadowBEPS.m_85837_(pos.m_123341_() - camWorld.f_82479_,
                                            pos.m_123342_() - camWorld.f_82480_,
                                            pos.m_123343_() - camWorld.f_82481_);
                                    try {
                                        beDispatcher.m_112267_(be, partialTick, shadowBEPS, bufSource);
                                    } catch (Throwable t) {
                                        LOGGER.warn("[FlashlightRM] Shadow slot {} block entity {} render failed: {}",
                                                slot, be.getClass().getSimpleName(), t.getMessage());
                                    } finally {
                                        shadowBEPS.m_85849_();
                                    }
                                }
                            } catch (Throwable t) {
                                LOGGER.warn("[FlashlightRM] Shadow slot {} block entity chunk ({},{}) iteration failed: {}",
                                        slot, cx, cz, t.getMessage());
                            }
                        }
                    }
                }
            }

            // One light with reach shadowFar (the filter adds 2 blocks) and all five shadow
            // particle types.
            if (FlashlightClientConfig.PARTICLE_SHADOWS_ENABLED.get()) {
                renderParticlesFiltered(mc, camera, partialTick, lightViewFull, shadowFrustum,
                        new double[]{lightWX}, new double[]{lightWY}, new double[]{lightWZ},
                        new double[]{shadowFar}, 1, ALL_SHADOW_PARTICLE_TYPES, "Shadow slot " + slot);
            }
            try {
                // Flushes every batched entity and block-entity draw into the current framebuffer,
                // the slot's shadow FBO.
                bufSource.m_109911_();
            } catch (Throwable t) {
                LOGGER.warn("[FlashlightRM] Shadow slot {} endBatch failed: {}", slot, t.getMessage());
            }

            // Colour shadow: translucent layer into a cleared-white colour + depth target.
            if (colorShadow && allocateColorShadowSlot(slot)) {
                // Reached only when this slot was asked for colour and its colour target exists or
                // could be allocated; otherwise the slot lights with depth shadows alone.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, colorShadowFbos[slot]);
                // The viewport matches the colour map, which may be smaller than the depth map.
                GL11.glViewport(0, 0, colorShadowMapSize(), colorShadowMapSize());
                GL11.glDepthMask(true);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                // Cleared to white colour and far depth, so texels that no translucent surface
                // covers read untinted.
                GL11.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                RenderSystem.setProjectionMatrix(lightProj, VertexSorting.f_276450_);
                boolean handledBySodiumColor = false;
                try {
                    Class<?> sodiumRendererClass = Class.forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
                    Object sodiumRenderer = sodiumRendererClass.getMethod("instanceNullable").invoke(null);
                    if (sodiumRenderer != null) {
                        handledBySodiumColor = true;
                        Class<?> renderDeviceClass = Class.forName("me.jellysquid.mods.sodium.client.gl.device.RenderDevice");
                        Method enterManagedCode = renderDeviceClass.getMethod("enterManagedCode");
                        Method exitManagedCode = renderDeviceClass.getMethod("exitManagedCode");
                        Method drawChunkLayer = sodiumRendererClass.getMethod("drawChunkLayer", RenderType.class,
                                PoseStack.class, double.class, double.class, double.class);
                        if (!lightPovActive) {
                            LightPovTerrainSetup.ensureCameraLists();
                        }
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, colorShadowFbos[slot]);
                        GL11.glDepthMask(true);
                        GL11.glEnable(GL11.GL_DEPTH_TEST);
                        IrisCompat.setGbufferMatricesForShadow(lightViewFull, lightProj);
                        try {
                            enterManagedCode.invoke(null);
                            try {
                                drawChunkLayer.invoke(sodiumRenderer, RenderType.m_110466_(), shadowPoseStack,
                                        camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_);
                            } finally {
                                exitManagedCode.invoke(null);
                            }
                        } catch (Throwable t) {
                            LOGGER.warn("[FlashlightRM] Colour-shadow slot {} translucent layer failed via Embeddium",
                                    slot, t);
                        } finally {
                            IrisCompat.restoreGbufferMatrices();
                        }
                    }
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    // Sodium/Embeddium absent or without the expected API: use the vanilla path.
                } catch (Throwable t) {
                    LOGGER.warn("[FlashlightRM] Failed to invoke Sodium renderer via reflection for colour shadow", t);
                }
                // Fallback translucent draw through the accessor when the reflected renderer is
                // absent.
                if (!handledBySodiumColor) {
                    try {
                        ((LevelRendererAccessor) mc.f_91060_).invokeRenderChunkLayer(RenderType.m_110466_(),
                                shadowPoseStack, camWorld.f_82479_, camWorld.f_82480_, camWorld.f_82481_, lightProj);
                    } catch (Throwable t) {
                        LOGGER.warn("[FlashlightRM] Colour-shadow slot {} translucent layer failed (fallback)",
                                slot, t);
                    }
                }
            }
        } finally {
            // Runs on every exit: the POV setup is ended, shader overrides resumed and the shadow
            // flag cleared, then framebuffer, viewport and projection are restored.
            LightPovTerrainSetup.end();
            IrisCompat.resumeIrisShaderOverrides();
            FlashlightShadowFlag.ACTIVE = false;
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.f_276450_);
        }
    }

    /** Screen-space bounding rectangle {x, y, width, height} of all lit cones, padded by
     *  a few pixels. Each cone is approximated by its apex plus a ring at the far end.
     *  Returns the full screen when a cone crosses behind the camera, or null when no
     *  cone is visible. */
    private static int[] computeConeScissorRect(Map<UUID, ActiveFlashlight> lights, Matrix4f mvp, int w, int h) {
        // Sixteen ring points approximate the cone's far circle; PAD_PX widens the final rectangle
        // by 4 pixels on each side.
        final int RING = 16;
        final int PAD_PX = 4;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        boolean any = false;
        Vector4f clip = new Vector4f();
        for (ActiveFlashlight fl : lights.values()) {
            if (fl.intensity <= 0f) continue;
            Vec3 o = fl.origin;
            Vec3 d = fl.direction;
            // The half angle below is capped at 80° (tan ≈ 5.67) so wide cones stay finite.
            // Dividing by cos(π / 16) ≈ 0.981 makes the 16-gon enclose the circle: range 20 with a
            // 30° half angle gives 20 × 0.577 / 0.981 ≈ 11.77.
            float coneHalf = (float) Math.acos(Math.max(-1.0f, Math.min(1.0f, fl.coneAngleCos)));
            // Ring radius enlarged so the polygon encloses the circular cone base.
            float baseRad = fl.range * (float) Math.tan(Math.min(coneHalf, (float) Math.toRadians(80.0)))
                    / (float) Math.cos(Math.PI / RING);
            // The same up-vector switch as the shadow pass, for beams pointing nearly straight up
            // or down.
            Vec3 up = Math.abs(d.f_82480_) > 0.999 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            // right and ringUp span the plane of the base circle, perpendicular to the beam.
            Vec3 right = d.m_82537_(up).m_82541_();
            Vec3 ringUp = right.m_82537_(d);
            // The base centre lies range blocks along the beam from the origin.
            Vec3 baseCtr = o.m_82549_(d.m_82490_(fl.range));
            double lMinX = Double.POSITIVE_INFINITY;
            double lMinY = Double.POSITIVE_INFINITY;
            double lMaxX = Double.NEGATIVE_INFINITY;
            double lMaxY = Double.NEGATIVE_INFINITY;
            int front = 0;
            int behind = 0;
            // i == -1 is the apex; 0..RING-1 are the base ring points.
            for (int i = -1; i < RING; i++) {
                // Index −1 is the apex at the origin; indices 0..15 step around the base circle in
                // equal angles.
                double px, py, pz;
                if (i < 0) {
                    px = o.f_82479_;
                    py = o.f_82480_;
                    pz = o.f_82481_;
                } else {
                    double a = 2.0 * Math.PI * i / RING;
                    double c = Math.cos(a) * baseRad;
                    double s = Math.sin(a) * baseRad;
                    px = baseCtr.f_82479_ + right.f_82479_ * c + ringUp.f_82479_ * s;
                    py = baseCtr.f_82480_ + right.f_82480_ * c + ringUp.f_82480_ * s;
                    pz = baseCtr.f_82481_ + right.f_82481_ * c + ringUp.f_82481_ * s;
                }
                clip.set((float) px, (float) py, (float) pz, 1.0f);
                mvp.transform(clip);
                // A point with w ≤ 0 is at or behind the camera plane and has no valid screen
                // position.
                if (clip.w <= 0.0f) {
                    behind++;
                    continue;
                }
                front++;
                // Clip space to pixels with the origin at bottom-left, as glScissor expects: x / w
                // = 0.5 on a 1920-wide target gives (0.25 + 0.5) × 1920 = 1440.
                double sx = (clip.x / clip.w * 0.5 + 0.5) * w;
                double sy = (clip.y / clip.w * 0.5 + 0.5) * h;
                if (sx < lMinX) lMinX = sx;
                if (sy < lMinY) lMinY = sy;
                if (sx > lMaxX) lMaxX = sx;
                if (sy > lMaxY) lMaxY = sy;
            }
            // A cone entirely behind the camera adds nothing.
            if (front == 0) continue;
            // A cone partly behind the camera cannot be bounded from its projected points, so the
            // whole screen is returned and later lights are not examined.
            if (behind > 0) return new int[]{0, 0, w, h};
            minX = Math.min(minX, lMinX);
            minY = Math.min(minY, lMinY);
            maxX = Math.max(maxX, lMaxX);
            maxY = Math.max(maxY, lMaxY);
            any = true;
        }
        if (!any) return null;
        // Rounded outward, padded and clamped to the target; a rectangle of zero width or height
        // returns null.
        int x0 = Math.max(0, (int) Math.floor(minX) - PAD_PX);
        int y0 = Math.max(0, (int) Math.floor(minY) - PAD_PX);
        int x1 = Math.min(w, (int) Math.ceil(maxX) + PAD_PX);
        int y1 = Math.min(h, (int) Math.ceil(maxY) + PAD_PX);
        if (x1 > x0 && y1 > y0) {
            return new int[]{x0, y0, x1 - x0, y1 - y0};
        }
        return null;
    }

    /** Fullscreen lighting pass: binds depth, scene copy, albedo, cookie and shadow
     *  textures, uploads all uniforms and draws the quad into the main framebuffer,
     *  scissored to the cones. */
    private static void dispatchLightingPass(Map<UUID, ActiveFlashlight> lights, Matrix4f projMatrix,
                                             Matrix4f modelView, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91385_().f_83915_;
        int h = mc.m_91385_().f_83916_;
        // Recover the game camera's near/far planes from the perspective matrix.
        float mcA = projMatrix.m22();
        // For a standard perspective matrix, m22 = (f + n) / (n − f) and m32 = 2fn / (n − f), so
        // m32 / (m22 − 1) = n and m32 / (m22 + 1) = f. For n = 0.05 and f = 1000, m22 ≈ −1.0001
        // and m32 ≈ −0.1, which give back 0.05 and 1000.
        float mcB = projMatrix.m32();
        float mcNear = Math.abs(mcA - 1.0f) > 1e-6f ? mcB / (mcA - 1.0f) : 0.05f;
        float mcFar = Math.abs(mcA + 1.0f) > 1e-6f ? mcB / (mcA + 1.0f) : 1000.0f;
        // Divisions near zero or non-finite results fall back to 0.05 and 1000.
        if (!Float.isFinite(mcNear) || mcNear <= 0.0f) mcNear = 0.05f;
        if (!Float.isFinite(mcFar) || mcFar <= 0.0f) mcFar = 1000.0f;
        // Without a shader pack, rebuild the view rotation from the camera angles.
        Matrix4f modelViewRot = IrisCompat.isShaderPackInUse()
                ? new Matrix4f(modelView)
                : new Matrix4f().rotateX((float) Math.toRadians(camera.m_90589_()))
                        .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f));
        // Without a shader pack, the view rotation is rebuilt from the camera angles; either way
        // the matrix is applied to camera-relative light origins.
        Matrix4f mvp = new Matrix4f(projMatrix).mul(modelViewRot);
        // The inverse is uploaded as uInvMVP, while the forward matrix bounds the cones for the
        // scissor.
        Matrix4f invMVP = new Matrix4f(mvp).invert();
        int[] coneRect = computeConeScissorRect(lights, mvp, w, h);
        // With no cone on screen, nothing is drawn and no GL state has been changed yet.
        if (coneRect == null) return;

        // Falls back to the currently bound framebuffer when the main target reports no id.
        int mainFboId = mc.m_91385_().f_83920_;
        if (mainFboId <= 0) {
            mainFboId = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        }
        // Drains errors left by earlier calls before the attachment queries.
        while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }
        // Live depth texture of the main target, used when no opaque snapshot is available.
        int depthTexId = -1;
        // The live depth id is taken only from a texture attachment; a renderbuffer leaves it -1.
        if (mainFboId > 0) {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
            int depthType = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (depthType == GL11.GL_TEXTURE) {
                depthTexId = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER,
                        GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        }

        // Copy the scene colour so the shader can read it while writing the main target.
        ensureSceneCopy(w, h);
        // The shader reads scene colour from this copy, because sampling the texture that is being
        // rendered to would be a feedback loop.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneCopyFbo);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFboId);
        GL11.glViewport(0, 0, w, h);
        GL20.glUseProgram(lightingProg);
        GL30.glBindVertexArray(vao);

        uploadMatrix(uInvMVP, invMVP);
        if (uMcNear >= 0) GL20.glUniform1f(uMcNear, mcNear);
        if (uMcFar >= 0) GL20.glUniform1f(uMcFar, mcFar);
        if (uInvScreenSize >= 0) GL20.glUniform2f(uInvScreenSize, 1.0f / w, 1.0f / h);
        if (uLightColor >= 0) {
            GL20.glUniform3f(uLightColor,
                    FlashlightClientConfig.LIGHT_COLOR_R.get().floatValue(),
                    FlashlightClientConfig.LIGHT_COLOR_G.get().floatValue(),
                    FlashlightClientConfig.LIGHT_COLOR_B.get().floatValue());
        }
        if (uBrightnessMultiplier >= 0) {
            GL20.glUniform1f(uBrightnessMultiplier, FlashlightClientConfig.BRIGHTNESS_MULTIPLIER.get().floatValue());
        }

        // Unit 1: opaque-depth snapshot when current, else the live main depth.
        int worldPosDepthTex = cameraOpaqueDepthTex != -1 && cameraOpaqueDepthW == w && cameraOpaqueDepthH == h
                ? cameraOpaqueDepthTex : depthTexId;
        // The opaque snapshot is preferred when its size is current; otherwise the live depth is
        // used, or nothing when neither exists, which leaves unit 1 as it was.
        if (worldPosDepthTex > 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, worldPosDepthTex);
            if (uDepthSampler >= 0) GL20.glUniform1i(uDepthSampler, 1);
        }
        // Unit 3: scene colour copy.
        if (sceneCopyTex != -1) {
            GL13.glActiveTexture(GL13.GL_TEXTURE3);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneCopyTex);
            if (uSceneSampler >= 0) GL20.glUniform1i(uSceneSampler, 3);
        }
        // Unit 0: albedo, when captured this frame at the current size.
        boolean albedoOn = albedoValidThisFrame && albedoTex != -1 && albedoW == w && albedoH == h;
        // Albedo counts only when it was captured this frame at the current size; uAlbedoValid
        // carries the result either way.
        if (albedoOn) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, albedoTex);
            if (uAlbedoSampler >= 0) GL20.glUniform1i(uAlbedoSampler, 0);
        }
        if (uAlbedoValid >= 0) GL20.glUniform1i(uAlbedoValid, albedoOn ? 1 : 0);

        // Unit 2: light cookie.
        int cookieTexId = resolveLightCookieTexId();
        // resolveLightCookieTexId() switches units internally and restores the previous one, so
        // unit 2 is selected after the call.
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, cookieTexId);
        // These parameters are set on the cookie texture object itself, so they stay on it after
        // the pass.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        if (uLightCookie >= 0) GL20.glUniform1i(uLightCookie, 2);

        // Units 4+s: shadow maps.
        for (int s = 0; s < activeSlotCount; s++) {
            // Slot s uses unit 4 + s; a slot without a texture leaves its unit untouched.
            if (shadowDepthTexs[s] != -1) {
                GL13.glActiveTexture(GL13.GL_TEXTURE4 + s);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowDepthTexs[s]);
                if (uShadowMapLocs[s] >= 0) GL20.glUniform1i(uShadowMapLocs[s], 4 + s);
            }
        }
        // Units 28+s: the same shadow maps through the raw-depth sampler for PCSS.
        int pcssSlots = rawDepthSampler > 0 ? Math.min(activeSlotCount, PCSS_RAW_SLOTS) : 0;
        // Raw bindings exist only when the sampler was created, and for at most four slots: with
        // six active slots, slots 0–3 get units 28–31 and pcssSlots is 4.
        for (int s = 0; s < pcssSlots; s++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + RAW_SHADOW_UNIT_BASE + s);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowDepthTexs[s]);
            GL33.glBindSampler(RAW_SHADOW_UNIT_BASE + s, rawDepthSampler);
            if (uShadowMapRawLocs[s] >= 0) GL20.glUniform1i(uShadowMapRawLocs[s], RAW_SHADOW_UNIT_BASE + s);
        }
        if (uPcssSlotCount >= 0) GL20.glUniform1i(uPcssSlotCount, pcssSlots);

        // Colour shadow maps.
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            // All eight slots are visited so slots without colour get an explicit 0 each frame.
            // Colour needs the slot to be active, flagged in frameSlotColorEnabled for this frame,
            // and to have both colour textures.
            boolean colorOn = s < activeSlotCount && frameSlotColorEnabled[s] && colorShadowDepthTexs[s] != -1
                    && colorShadowColorTexs[s] != -1;
            if (uSlotColorEnabledLocs[s] >= 0) GL20.glUniform1i(uSlotColorEnabledLocs[s], colorOn ? 1 : 0);
            if (colorOn) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + COLOR_SHADOW_DEPTH_UNIT_BASE + s);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorShadowDepthTexs[s]);
                if (uColorShadowDepthMapLocs[s] >= 0) {
                    GL20.glUniform1i(uColorShadowDepthMapLocs[s], COLOR_SHADOW_DEPTH_UNIT_BASE + s);
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + COLOR_SHADOW_COLOR_UNIT_BASE + s);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorShadowColorTexs[s]);
                if (uColorShadowColorMapLocs[s] >= 0) {
                    GL20.glUniform1i(uColorShadowColorMapLocs[s], COLOR_SHADOW_COLOR_UNIT_BASE + s);
                }
            }
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        if (uShadowSlotCount >= 0) GL20.glUniform1i(uShadowSlotCount, activeSlotCount);
        // Texel size is 1 / size, for example 1 / 2048 ≈ 0.000488.
        if (uShadowTexelSize >= 0 && lastShadowMapSize > 0) {
            GL20.glUniform1f(uShadowTexelSize, 1.0f / lastShadowMapSize);
        }
        // Shadow projection depth terms derived from near/far.
        float sf = shadowFar();
        // With near 0.05 and far 32: A = 0.05 × 32 / 31.95 ≈ 0.0501 and B = 32 / 31.95 ≈ 1.0016.
        if (uShadowProjA >= 0) GL20.glUniform1f(uShadowProjA, SHADOW_NEAR * sf / (sf - SHADOW_NEAR));
        if (uShadowProjB >= 0) GL20.glUniform1f(uShadowProjB, sf / (sf - SHADOW_NEAR));
        if (uShadowSoftness >= 0) {
            GL20.glUniform1f(uShadowSoftness, FlashlightClientConfig.SHADOW_SOFTNESS.get().floatValue());
        }
        if (uShadowBiasNormal >= 0) {
            GL20.glUniform1f(uShadowBiasNormal, FlashlightClientConfig.SHADOW_BIAS_NORMAL.get().floatValue());
        }
        if (uShadowBiasSlope >= 0) {
            GL20.glUniform1f(uShadowBiasSlope, FlashlightClientConfig.SHADOW_BIAS_SLOPE.get().floatValue());
        }
        if (uPixelSnapLighting >= 0) {
            GL20.glUniform1i(uPixelSnapLighting, FlashlightClientConfig.PIXEL_SNAP_LIGHTING.get() ? 1 : 0);
        }
        if (uColorShadowSaturation >= 0) {
            GL20.glUniform1f(uColorShadowSaturation, FlashlightClientConfig.COLOR_SHADOW_SATURATION.get().floatValue());
        }

        // Volumetric parameters are uploaded only when volumetrics are enabled; the enable flag is
        // sent either way.
        boolean volumetricsOn = FlashlightClientConfig.VOLUMETRICS_ENABLED.get();
        if (uVolumetricsEnabled >= 0) GL20.glUniform1i(uVolumetricsEnabled, volumetricsOn ? 1 : 0);
        if (volumetricsOn) {
            if (uVolumetricSteps >= 0) {
                GL20.glUniform1i(uVolumetricSteps, FlashlightClientConfig.VOLUMETRIC_STEPS.get());
            }
            if (uVolumetricIntensity >= 0) {
                GL20.glUniform1f(uVolumetricIntensity, FlashlightClientConfig.VOLUMETRIC_INTENSITY.get().floatValue());
            }
            if (uVolumetricNoise >= 0) {
                GL20.glUniform1f(uVolumetricNoise, FlashlightClientConfig.VOLUMETRIC_NOISE.get().floatValue());
            }
            if (uVolumetricPixelSnap >= 0) {
                GL20.glUniform1i(uVolumetricPixelSnap, FlashlightClientConfig.VOLUMETRIC_PIXEL_SNAP.get() ? 1 : 0);
            }
            if (uGameTime >= 0) {
                // Wrapped to keep float precision.
                float gameTime = mc.f_91073_ != null ? mc.f_91073_.m_46467_() % 100000L + partialTick : 0.0f;
                // World time 1,234,567 wraps to 34,567 plus partialTick; without a level the value
                // is 0.
                GL20.glUniform1f(uGameTime, gameTime);
            }
            if (uCamWorldMod >= 0) {
                Vec3 cp = camera.m_90583_();
                // Positive modulo: x = −10 gives (−10 + 4096) % 4096 = 4086, so every value stays
                // in [0, 4096).
                GL20.glUniform3f(uCamWorldMod,
                        (float) ((cp.f_82479_ % 4096.0 + 4096.0) % 4096.0),
                        (float) ((cp.f_82480_ % 4096.0 + 4096.0) % 4096.0),
                        (float) ((cp.f_82481_ % 4096.0 + 4096.0) % 4096.0));
            }
        }
        if (uCamSubTexel >= 0) {
            Vec3 cp = mc.f_91063_.m_109153_().m_90583_();
            // 0.0625 is 1/16 of a block. For x = −3.03, −3.03 % 0.0625 = −0.03, adding 0.0625
            // gives 0.0325, and the second modulo keeps it.
            double ts = 0.0625;
            float sx = (float) ((cp.f_82479_ % ts + ts) % ts);
            float sy = (float) ((cp.f_82480_ % ts + ts) % ts);
            float sz = (float) ((cp.f_82481_ % ts + ts) % ts);
            GL20.glUniform3f(uCamSubTexel, sx, sy, sz);
        }

        // Matrices and tan(fov / 2) are uploaded only for the slots rendered this frame.
        for (int s = 0; s < activeSlotCount; s++) {
            uploadMatrix(uLightViewProjLocs[s], slotViewProjs[s]);
            if (uShadowTanHalfFovLocs[s] >= 0) GL20.glUniform1f(uShadowTanHalfFovLocs[s], slotTanHalfFovY[s]);
        }

        // Per-light uniforms.
        int count = 0;
        // count is the iteration position, matching frameLightShadowSlot's indexing; unlit lights
        // are uploaded too, with their intensity.
        for (ActiveFlashlight fl : lights.values()) {
            if (count >= MAX_LIGHTS) break;
            if (uLightOrigin[count] >= 0) {
                GL20.glUniform3f(uLightOrigin[count], (float) fl.origin.f_82479_, (float) fl.origin.f_82480_,
                        (float) fl.origin.f_82481_);
            }
            if (uLightDir[count] >= 0) {
                GL20.glUniform3f(uLightDir[count], (float) fl.direction.f_82479_, (float) fl.direction.f_82480_,
                        (float) fl.direction.f_82481_);
            }
            if (uConeAngleCos[count] >= 0) GL20.glUniform1f(uConeAngleCos[count], fl.coneAngleCos);
            if (uRange[count] >= 0) GL20.glUniform1f(uRange[count], fl.range);
            if (uLightShadowSlotLocs[count] >= 0) {
                GL20.glUniform1i(uLightShadowSlotLocs[count], frameLightShadowSlot[count]);
            }
            if (uIntensity[count] >= 0) GL20.glUniform1f(uIntensity[count], fl.intensity);
            count++;
        }
        if (uLightCount >= 0) GL20.glUniform1i(uLightCount, count);

        // Blending, depth test, culling and depth writes are off, so the quad's output replaces
        // the main target's colour inside the scissor rectangle and leaves the depth buffer
        // untouched.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(coneRect[0], coneRect[1], coneRect[2], coneRect[3]);
        // Four vertices as a triangle fan cover the quad.
        GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Sampler bindings are cleared so units 28–31 stop overriding the shadow textures' compare
        // state; dispatch() restores the saved samplers afterwards as well.
        for (int s = 0; s < PCSS_RAW_SLOTS; s++) {
            GL33.glBindSampler(RAW_SHADOW_UNIT_BASE + s, 0);
        }
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    /** Caches all lighting-program uniform locations. */
    private static void resolveLightingUniforms() {
        // Runs once per link. Array elements are queried by their full "name[i]" string, and any
        // name the program does not expose yields -1.
        uInvMVP = GL20.glGetUniformLocation(lightingProg, "uInvMVP");
        uMcNear = GL20.glGetUniformLocation(lightingProg, "uMcNear");
        uMcFar = GL20.glGetUniformLocation(lightingProg, "uMcFar");
        uInvScreenSize = GL20.glGetUniformLocation(lightingProg, "uInvScreenSize");
        uLightCount = GL20.glGetUniformLocation(lightingProg, "uLightCount");
        uDepthSampler = GL20.glGetUniformLocation(lightingProg, "uDepthSampler");
        uSceneSampler = GL20.glGetUniformLocation(lightingProg, "uSceneSampler");
        uLightCookie = GL20.glGetUniformLocation(lightingProg, "uLightCookie");
        uLightColor = GL20.glGetUniformLocation(lightingProg, "uLightColor");
        uBrightnessMultiplier = GL20.glGetUniformLocation(lightingProg, "uBrightnessMultiplier");
        uShadowSlotCount = GL20.glGetUniformLocation(lightingProg, "uShadowSlotCount");
        uShadowTexelSize = GL20.glGetUniformLocation(lightingProg, "uShadowTexelSize");
        uShadowProjA = GL20.glGetUniformLocation(lightingProg, "uShadowProjA");
        uShadowProjB = GL20.glGetUniformLocation(lightingProg, "uShadowProjB");
        uShadowBiasNormal = GL20.glGetUniformLocation(lightingProg, "uShadowBiasNormal");
        uShadowBiasSlope = GL20.glGetUniformLocation(lightingProg, "uShadowBiasSlope");
        uPcssSlotCount = GL20.glGetUniformLocation(lightingProg, "uPcssSlotCount");
        uShadowSoftness = GL20.glGetUniformLocation(lightingProg, "uShadowSoftness");
        uPixelSnapLighting = GL20.glGetUniformLocation(lightingProg, "uPixelSnapLighting");
        uCamSubTexel = GL20.glGetUniformLocation(lightingProg, "uCamSubTexel");
        uColorShadowSaturation = GL20.glGetUniformLocation(lightingProg, "uColorShadowSaturation");
        uVolumetricsEnabled = GL20.glGetUniformLocation(lightingProg, "uVolumetricsEnabled");
        uVolumetricSteps = GL20.glGetUniformLocation(lightingProg, "uVolumetricSteps");
        uVolumetricIntensity = GL20.glGetUniformLocation(lightingProg, "uVolumetricIntensity");
        uVolumetricNoise = GL20.glGetUniformLocation(lightingProg, "uVolumetricNoise");
        uVolumetricPixelSnap = GL20.glGetUniformLocation(lightingProg, "uVolumetricPixelSnap");
        uGameTime = GL20.glGetUniformLocation(lightingProg, "uGameTime");
        uCamWorldMod = GL20.glGetUniformLocation(lightingProg, "uCamWorldMod");
        uAlbedoSampler = GL20.glGetUniformLocation(lightingProg, "uAlbedoSampler");
        uAlbedoValid = GL20.glGetUniformLocation(lightingProg, "uAlbedoValid");
        for (int s = 0; s < MAX_SHADOW_SLOTS; s++) {
            uShadowMapLocs[s] = GL20.glGetUniformLocation(lightingProg, "uShadowMap[" + s + "]");
            uLightViewProjLocs[s] = GL20.glGetUniformLocation(lightingProg, "uLightViewProj[" + s + "]");
            uShadowTanHalfFovLocs[s] = GL20.glGetUniformLocation(lightingProg, "uShadowTanHalfFov[" + s + "]");
            // Raw-depth locations exist only for the first PCSS_RAW_SLOTS slots.
            if (s < PCSS_RAW_SLOTS) {
                uShadowMapRawLocs[s] = GL20.glGetUniformLocation(lightingProg, "uShadowMapRaw[" + s + "]");
            }
            uColorShadowDepthMapLocs[s] = GL20.glGetUniformLocation(lightingProg, "uColorShadowDepthMap[" + s + "]");
            uColorShadowColorMapLocs[s] = GL20.glGetUniformLocation(lightingProg, "uColorShadowColorMap[" + s + "]");
            uSlotColorEnabledLocs[s] = GL20.glGetUniformLocation(lightingProg, "uSlotColorEnabled[" + s + "]");
        }
        for (int i = 0; i < MAX_LIGHTS; i++) {
            uLightOrigin[i] = GL20.glGetUniformLocation(lightingProg, "uLightOrigin[" + i + "]");
            uLightDir[i] = GL20.glGetUniformLocation(lightingProg, "uLightDir[" + i + "]");
            uConeAngleCos[i] = GL20.glGetUniformLocation(lightingProg, "uConeAngleCos[" + i + "]");
            uRange[i] = GL20.glGetUniformLocation(lightingProg, "uRange[" + i + "]");
            uLightShadowSlotLocs[i] = GL20.glGetUniformLocation(lightingProg, "uLightShadowSlot[" + i + "]");
            uIntensity[i] = GL20.glGetUniformLocation(lightingProg, "uIntensity[" + i + "]");
        }
    }

    /** Blits the main framebuffer's current depth into {@link #cameraOpaqueDepthTex},
     *  using the same internal format as the main depth attachment when it can be
     *  queried. The lighting pass reconstructs world positions from this snapshot
     *  when its size matches; on a failed blit the size is zeroed so the pass falls
     *  back to the live main depth. */
    public static void captureOpaqueDepth() {
        // Like dispatch(), requires a linked lighting program.
        if (!initialized || !shaderOk) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget mainTarget = mc.m_91385_();
        int w = mainTarget.f_83915_;
        int h = mainTarget.f_83916_;
        if (w <= 0 || h <= 0) return;

        // The main target must have a real framebuffer id to blit from.
        int mainFboId = mainTarget.f_83920_;
        if (mainFboId <= 0) return;

        // Matching the main depth format lets the blit succeed. A renderbuffer attachment or a
        // failed query yields -1, and DEPTH_COMPONENT24 is requested instead.
        int detectedFormat = queryDepthAttachmentInternalFormat(mainFboId);
        int requestFormat = (detectedFormat > 0) ? detectedFormat : GL14.GL_DEPTH_COMPONENT24;

        // The blit binds both read and draw framebuffers; restore them afterwards. Read before
        // ensureCameraOpaqueDepthTex, which leaves framebuffer 0 bound after allocating.
        int savedReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // The draw binding is read through GL_FRAMEBUFFER_BINDING, which equals the draw
        // framebuffer binding.
        int savedDrawFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        ensureCameraOpaqueDepthTex(w, h, requestFormat);
        // An incomplete snapshot FBO leaves the handle at -1 and skips the capture.
        if (cameraOpaqueDepthFbo == -1) return;
        try {
            // Drained so the check below reports only this blit's error.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, cameraOpaqueDepthFbo);
            GL30.glBlitFramebuffer(
                0, 0, w, h,
                0, 0, w, h,
                GL11.GL_DEPTH_BUFFER_BIT,
                GL11.GL_NEAREST);
            int glErr = GL11.glGetError();
            if (glErr != GL11.GL_NO_ERROR) {
                // Size 0 makes the lighting pass ignore the snapshot this frame.
                cameraOpaqueDepthW = 0;
                cameraOpaqueDepthH = 0;
                // Logged at most once every five seconds.
                logCaptureOpaqueDepthFailure(glErr, mainFboId, w, h);
            }
        } finally {
            // Both bindings are restored even when an exception escapes.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedReadFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, savedDrawFbo);
        }
    }

    /** Rate-limited, diagnostic log of a failed opaque-depth blit, describing the main
     *  target's depth attachment. */
    private static void logCaptureOpaqueDepthFailure(int glErr, int mainFboId, int w, int h) {
        long now = System.nanoTime();
        // 5,000,000,000 ns is five seconds; calls inside that window return without logging.
        if (now < nextCaptureOpaqueDepthFailLogNanos) return;
        nextCaptureOpaqueDepthFailLogNanos = now + 5_000_000_000L;
        String attachInfo = "unknown";
        try {
            // The read binding and the 2D texture binding touched by these queries are put back.
            int savedRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFboId);
            int type = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type == GL11.GL_TEXTURE) {
                int texId = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                int savedTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
                int internalFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTex);
                attachInfo = "texture id=" + texId + " internalFormat=0x" + Integer.toHexString(internalFormat);
            } else if (type == GL30.GL_RENDERBUFFER) {
                attachInfo = "renderbuffer (not a texture, cannot be blit-matched by format query)";
            } else {
                attachInfo = "object type=0x" + Integer.toHexString(type);
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedRead);
        } catch (Throwable t) {
            attachInfo = "query failed: " + t;
        }
        // Errors from the blit and from the queries above are drained so unrelated checks do not
        // report them later.
        while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain the blit's own error + any errors from the queries above */ }
        LOGGER.warn("[FlashlightRM] captureOpaqueDepth() blit failed: GL error 0x{} ({}x{}, mainFbo={}, main target depth attachment: {}, our snapshot texture requests GL_DEPTH_COMPONENT24). Falling back to the live main depth buffer for this frame's lighting pass (glass/water may shade wrong) instead of freezing on stale data. This means something changed the main render targets depth format/attachment out from under us if this happens at the same time as a specific mod's effect (e.g. a gun mod's scope render, a shader pack transition), then that is the mod to report alongside this log line.",
                Integer.toHexString(glErr), w, h, mainFboId, attachInfo);
    }

    /** Queries the internal format of the given FBO's depth attachment. Returns -1 if
     *  the attachment is not a texture or the query fails. */
    private static int queryDepthAttachmentInternalFormat(int fbo) {
        if (fbo <= 0) return -1;
        int savedRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            int type = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            // Renderbuffers and missing attachments return -1.
            if (type != GL11.GL_TEXTURE) return -1;
            int texId = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            int savedTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
            // Level 0's internal format, read while the attachment's texture is bound temporarily.
            int internalFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedTex);
            return internalFormat;
        } catch (Throwable t) {
            // Any exception during the queries is reported as -1, and the read binding is still
            // restored.
            return -1;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedRead);
        }
    }

    /** Allocation plan for a depth internal format: glTexImage2D upload format/type and
     *  whether the texture attaches as depth-stencil. Returns null for unknown formats. */
    private static int[] depthFormatAllocationInfo(int internalFormat) {
        // Returns [isDepthStencil (1) or depth-only (0), uploadFormat, uploadType].
        if (internalFormat == GL11.GL_DEPTH_COMPONENT)               return new int[]{ 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT };
        // Data is always null in both callers, so the upload format and type only need to be a
        // valid combination for the internal format.
        if (internalFormat == GL14.GL_DEPTH_COMPONENT16)            return new int[]{ 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_SHORT };
        if (internalFormat == GL14.GL_DEPTH_COMPONENT24)            return new int[]{ 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT };
        if (internalFormat == GL14.GL_DEPTH_COMPONENT32)            return new int[]{ 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT };
        if (internalFormat == GL30.GL_DEPTH_COMPONENT32F)           return new int[]{ 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT };
        // Depth-stencil formats need the DEPTH_STENCIL upload format with a packed type, and
        // attach as depth-stencil (flag 1).
        if (internalFormat == GL30.GL_DEPTH24_STENCIL8)             return new int[]{ 1, GL30.GL_DEPTH_STENCIL,    GL30.GL_UNSIGNED_INT_24_8 };
        if (internalFormat == GL30.GL_DEPTH32F_STENCIL8)            return new int[]{ 1, GL30.GL_DEPTH_STENCIL,    GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV };
        // Unknown formats return null; both callers then fall back to DEPTH_COMPONENT24.
        return null;
    }

    private static void ensureCameraOpaqueDepthTex(int w, int h, int requestedFormat) {
        // The snapshot is reused while its size and requested format match.
        if (cameraOpaqueDepthFbo != -1
            && cameraOpaqueDepthW == w
            && cameraOpaqueDepthH == h
            && cameraOpaqueDepthFormat == requestedFormat) return;
        // The old FBO and texture are deleted before reallocation.
        if (cameraOpaqueDepthFbo != -1) {
            GL30.glDeleteFramebuffers(cameraOpaqueDepthFbo);
            GL11.glDeleteTextures(cameraOpaqueDepthTex);
        }
        // Unknown formats fall back to DEPTH_COMPONENT24.
        int[] alloc = depthFormatAllocationInfo(requestedFormat);
        int attachPoint;
        int uploadFormat;
        int uploadType;
        int actualInternalFormat;
        if (alloc != null) {
            attachPoint = (alloc[0] == 1) ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT;
            uploadFormat = alloc[1];
            uploadType = alloc[2];
            actualInternalFormat = requestedFormat;
        } else {
            attachPoint = GL30.GL_DEPTH_ATTACHMENT;
            uploadFormat = GL11.GL_DEPTH_COMPONENT;
            uploadType = GL11.GL_UNSIGNED_INT;
            // Fallback for formats the table does not know.
            actualInternalFormat = GL14.GL_DEPTH_COMPONENT24;
        }
        cameraOpaqueDepthTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, cameraOpaqueDepthTex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, actualInternalFormat,
                w, h, 0, uploadFormat, uploadType, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        cameraOpaqueDepthFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, cameraOpaqueDepthFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachPoint,
                GL11.GL_TEXTURE_2D, cameraOpaqueDepthTex, 0);
        // Depth only, with no colour buffers, so draw and read buffers are set to none.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // On failure the handles go back to -1, which makes captureOpaqueDepth() return early and
        // the albedo pass decline; the next capture tries the allocation again.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.error("[FlashlightRM] Camera opaque-depth FBO incomplete (status={}, internalFormat=0x{})",
                    status, Integer.toHexString(actualInternalFormat));
            GL11.glDeleteTextures(cameraOpaqueDepthTex);
            cameraOpaqueDepthTex = -1;
            GL30.glDeleteFramebuffers(cameraOpaqueDepthFbo);
            cameraOpaqueDepthFbo = -1;
            cameraOpaqueDepthFormat = -1;
            return;
        }
        cameraOpaqueDepthW = w;
        cameraOpaqueDepthH = h;
        // The requested format is stored, not the fallback, which keeps the match check above
        // stable from one capture to the next.
        cameraOpaqueDepthFormat = requestedFormat;
    }

    // ensureSceneCopy() — allocate or resize the scene colour copy FBO
    private static void ensureSceneCopy(int w, int h) {
        // Reallocates only when the size changes.
        if (sceneCopyFbo != -1 && sceneCopyWidth == w && sceneCopyHeight == h) return;
        if (sceneCopyFbo != -1) {
            GL30.glDeleteFramebuffers(sceneCopyFbo);
            GL11.glDeleteTextures(sceneCopyTex);
        }
        sceneCopyTex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneCopyTex);
        // Unsized RGBA with unsigned bytes, so the driver picks the exact storage.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        sceneCopyFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, sceneCopyFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, sceneCopyTex, 0);

        // An incomplete FBO is only logged; the copy is still recorded at this size.
        int fbStatus = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (fbStatus != GL30.GL_FRAMEBUFFER_COMPLETE) {
            LOGGER.error("[FlashlightRM] Scene copy FBO incomplete (status={})", fbStatus);
        }
        // Leaves framebuffer 0 bound; dispatchLightingPass() binds its read and draw framebuffers
        // right after.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        sceneCopyWidth = w;
        sceneCopyHeight = h;
    }

    // =========================================================================
    // Uniform upload helpers

    /** Upload a {@link Matrix4f} into a GL uniform location (column-major). */
    public static void uploadMatrix(int loc, Matrix4f m) {
        // Negative locations, as returned for uniforms the shader lacks, and null matrices are
        // ignored.
        if (loc < 0 || m == null) return;
        MATRIX_BUF.clear();
        // JOML's get() writes the 16 floats from the buffer's position without moving it, so
        // clear() puts the position at 0 and rewind() keeps it there. MATRIX_BUF is one shared
        // buffer, so uploads must not overlap across threads.
        m.get(MATRIX_BUF);    // JOML writes column-major
        MATRIX_BUF.rewind();
        // No transpose, because the data is already column-major.
        GL20.glUniformMatrix4fv(loc, false, MATRIX_BUF);
    }

}
