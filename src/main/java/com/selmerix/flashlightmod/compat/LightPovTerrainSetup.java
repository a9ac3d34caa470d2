/*
 * Runs a second terrain-setup pass of the Sodium world renderer from a light's point of view.
 * Every renderer class is reached through reflection, and ensureReflection resolves those handles
 * once. begin builds a frustum and viewport from the light matrices, places a private camera at
 * the light and calls setupTerrain, so the renderer's lists hold light-visible sections. end
 * schedules a terrain update, and ensureCameraLists reruns setupTerrain with the real camera
 * before camera-list draws. povActive and renderListsArePov carry that state between the calls,
 * onFrameStart clears the list flag each frame, and any failure sets broken, which ends light
 * passes for the session.
 */
package com.selmerix.flashlightmod.compat;

import com.selmerix.flashlightmod.mixin.LevelRendererAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3d;

@OnlyIn(Dist.CLIENT)
public final class LightPovTerrainSetup {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightLightPov");

    /**
     * Fog end written during each managed setup pass, 1e9 blocks, far past any render distance;
     * the caller's value is put back afterwards.
     */
    private static final float FOG_NEUTRAL = 1_000_000_000f;

    /**
     * True between a successful begin and the next end, so a nested begin returns false.
     */
    private static boolean povActive = false;
    /**
     * True while the renderer's lists were last built for the light. begin sets it, end leaves it
     * set, and onFrameStart or ensureCameraLists clears it.
     */
    private static boolean renderListsArePov = false;

    private static boolean reflectionReady = false;
    /**
     * Set on any failure. ensureReflection reads it only until resolution first succeeds, while
     * begin and ensureCameraLists always honour it.
     */
    private static boolean broken = false;

    /**
     * Reflected handles. ensureReflection fills all of them in one call, except mCreateViewport,
     * which ensureCameraLists looks up lazily.
     */
    private static Method mInstanceNullable;
    private static Method mSetupTerrain;
    private static Method mScheduleTerrainUpdate;
    private static Method mEnterManagedCode;
    private static Method mExitManagedCode;
    private static Method mCreateViewport;
    private static Constructor<?> cViewport;
    private static Constructor<?> cSimpleFrustum;
    private static Method mOptions;
    private static Field fPerformance;
    private static Field fUseBlockFaceCulling;
    private static Field fLevelRendererFrame;

    private LightPovTerrainSetup() {
    }

    /**
     * A Camera set directly to a position and angles instead of following an entity; place passes
     * the position first, then yaw and pitch, to the inherited Camera methods.
     */
    private static final class PovCamera extends Camera {
        void place(double x, double y, double z, float yaw, float pitch) {
            this.m_90584_(x, y, z);
            this.m_90572_(yaw, pitch);
        }
    }

    /**
     * One shared instance, reused by each begin and only handed to setupTerrain.
     */
    private static final PovCamera POV_CAMERA = new PovCamera();

    /**
     * Resolves every handle inside one try, so reflectionReady is set only when all of them exist.
     * A missing class, method or field sets broken without logging; any other throwable is logged.
     * After a failure, later calls return false without retrying.
     */
    private static boolean ensureReflection() {
        if (reflectionReady) {
            return true;
        }
        if (broken) {
            return false;
        }
        try {
            Class<?> sodiumRenderer = Class.forName("me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer");
            Class<?> renderDevice = Class.forName("me.jellysquid.mods.sodium.client.gl.device.RenderDevice");
            Class<?> viewport = Class.forName("me.jellysquid.mods.sodium.client.render.viewport.Viewport");
            Class<?> frustumItf = Class.forName("me.jellysquid.mods.sodium.client.render.viewport.frustum.Frustum");
            Class<?> simpleFrustum = Class.forName("me.jellysquid.mods.sodium.client.render.viewport.frustum.SimpleFrustum");
            Class<?> sodiumClientMod = Class.forName("me.jellysquid.mods.sodium.client.SodiumClientMod");

            mInstanceNullable = sodiumRenderer.getMethod("instanceNullable");
            mSetupTerrain = sodiumRenderer.getMethod("setupTerrain",
                Camera.class, viewport, int.class, boolean.class, boolean.class);
            mScheduleTerrainUpdate = sodiumRenderer.getMethod("scheduleTerrainUpdate");

            mEnterManagedCode = renderDevice.getMethod("enterManagedCode");
            mExitManagedCode = renderDevice.getMethod("exitManagedCode");

            cViewport = viewport.getConstructor(frustumItf, Vector3d.class);
            cSimpleFrustum = simpleFrustum.getConstructor(FrustumIntersection.class);

            mOptions = sodiumClientMod.getMethod("options");
            Class<?> optionsClass = mOptions.getReturnType();
            fPerformance = optionsClass.getField("performance");
            fUseBlockFaceCulling = fPerformance.getType().getField("useBlockFaceCulling");

            // The int type check turns a same-named field of another type into
            // NoSuchFieldException, which takes the quiet branch. setAccessible lets
            // consumeFrameId read and write the field whatever its access modifier.
            fLevelRendererFrame = LevelRenderer.class.getDeclaredField("frame");
            if (fLevelRendererFrame.getType() != int.class) {
                throw new NoSuchFieldException("LevelRenderer.frame is not an int");
            }
            fLevelRendererFrame.setAccessible(true);

            reflectionReady = true;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            broken = true;
            return false;
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[FlashlightLightPov] Reflection setup failed, light-POV shadow culling is off for this session", t);
            return false;
        }
    }

    /**
     * Hands out the level renderer's frame counter as a setupTerrain frame id and advances it, so
     * each pass gets its own id: a stored 41 returns 41 and leaves 42.
     */
    private static int consumeFrameId() throws Exception {
        Object levelRenderer = Minecraft.m_91087_().f_91060_;
        int id = fLevelRendererFrame.getInt(levelRenderer);
        fLevelRendererFrame.setInt(levelRenderer, id + 1);
        return id;
    }

    /**
     * Fog end is pinned to FOG_NEUTRAL and restored even if a call throws. A terrain update is
     * scheduled before setup, and the inner finally always pairs exitManagedCode with
     * enterManagedCode. Exceptions propagate, so each caller decides whether to disable.
     */
    private static void managedSetupTerrain(Object renderer, Camera camera, Object viewport,
                                            boolean spectator) throws Exception {
        float savedFogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogEnd(FOG_NEUTRAL);
        try {
            mScheduleTerrainUpdate.invoke(renderer);
            mEnterManagedCode.invoke(null);
            try {
                mSetupTerrain.invoke(renderer, camera, viewport, consumeFrameId(), spectator, false);
            } finally {
                mExitManagedCode.invoke(null);
            }
        } finally {
            RenderSystem.setShaderFogEnd(savedFogEnd);
        }
    }

    /**
     * At frame start the lists count as camera lists again, so ensureCameraLists does nothing
     * until begin succeeds this frame.
     */
    public static void onFrameStart() {
        renderListsArePov = false;
    }

    /**
     * On true, the render lists hold the light-POV sections. The caller must call end(), and
     * ensureCameraLists() before any camera-list draw. Returns false if already active, off after
     * an earlier failure, reflection is unavailable, no renderer exists, or setup fails.
     */
    public static boolean begin(Matrix4f lightViewFull, Matrix4f lightProj, Vec3 lightOriginRel,
                                double lightWX, double lightWY, double lightWZ, Vec3 dir) {
        if (povActive || broken) {
            return false;
        }
        if (!ensureReflection()) {
            return false;
        }
        try {
            Object renderer = mInstanceNullable.invoke(null);
            // No renderer instance: returns false without setting broken, so a later call can try
            // again.
            if (renderer == null) {
                return false;
            }

            // Projection times view, translated by lightOriginRel, builds the frustum; the
            // viewport pairs it with the light's world position.
            Matrix4f lightRelViewProj = new Matrix4f(lightProj).mul(lightViewFull)
                .translate((float) lightOriginRel.f_82479_, (float) lightOriginRel.f_82480_, (float) lightOriginRel.f_82481_);
            Object frustum = cSimpleFrustum.newInstance(new FrustumIntersection(lightRelViewProj));
            Object viewport = cViewport.newInstance(frustum, new Vector3d(lightWX, lightWY, lightWZ));

            // Camera angles looking along the light direction
            float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, dir.f_82480_))));
            // Worked values: dir (0,-1,0) gives pitch 90, dir (1,0,0) gives yaw -90 and pitch 0,
            // and dir (0,0,1) gives yaw 0. The clamp keeps asin defined if dir is slightly over
            // unit length.
            float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
            POV_CAMERA.place(lightWX, lightWY, lightWZ, yaw, pitch);

            managedSetupTerrain(renderer, POV_CAMERA, viewport, true);

            povActive = true;
            renderListsArePov = true;
            return true;
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[FlashlightLightPov] Light-POV terrain setup failed, falling back to camera-list shadow draws for this session", t);
            try {
                mScheduleTerrainUpdate.invoke(mInstanceNullable.invoke(null));
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    public static void end() {
        if (!povActive) {
            return;
        }
        povActive = false;
        // renderListsArePov stays set; ensureCameraLists rebuilds the camera lists.
        try {
            // A failure here is only logged and does not set broken.
            Object renderer = mInstanceNullable.invoke(null);
            if (renderer != null) {
                mScheduleTerrainUpdate.invoke(renderer);
            }
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightLightPov] scheduleTerrainUpdate failed after light-POV pass", t);
        }
    }

    /**
     * Restores camera lists after a light pass by running setupTerrain with the real camera and
     * the level renderer's culling frustum.
     */
    public static void ensureCameraLists() {
        if (!renderListsArePov || broken || !reflectionReady) {
            return;
        }
        // Cleared before the work, so a failed or repeated call in the same frame does not rebuild
        // again.
        renderListsArePov = false;
        try {
            Object renderer = mInstanceNullable.invoke(null);
            if (renderer == null) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            Camera realCamera = mc.f_91063_.m_109153_();
            Frustum culling = ((LevelRendererAccessor) mc.f_91060_).getCullingFrustum();
            // Without a camera or culling frustum, only an update is scheduled.
            if (realCamera == null || culling == null) {
                mScheduleTerrainUpdate.invoke(renderer);
                return;
            }
            // Looked up once on the frustum's runtime class, then cached.
            if (mCreateViewport == null) {
                mCreateViewport = culling.getClass().getMethod("sodium$createViewport");
            }
            Object viewport = mCreateViewport.invoke(culling);
            boolean spectator = mc.f_91074_ != null && mc.f_91074_.m_5833_();
            managedSetupTerrain(renderer, realCamera, viewport, spectator);
        } catch (Throwable t) {
            // Disable light-POV for the session and request a terrain update.
            broken = true;
            LOGGER.warn("[FlashlightLightPov] Mid-frame camera list rebuild failed, light-POV is off for this session (lists recover on their own next frame)", t);
            try {
                mScheduleTerrainUpdate.invoke(mInstanceNullable.invoke(null));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes the block-face-culling option and returns its previous value so the caller can
     * restore it: passing false while it is true returns true. If reflection is unavailable or the
     * write fails, it returns the value passed in, so a restore with that value asks for no
     * change; a failure also sets broken.
     */
    public static boolean setBlockFaceCulling(boolean value) {
        if (!ensureReflection()) {
            return value;
        }
        try {
            Object performance = fPerformance.get(mOptions.invoke(null));
            boolean previous = fUseBlockFaceCulling.getBoolean(performance);
            fUseBlockFaceCulling.setBoolean(performance, value);
            return previous;
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[FlashlightLightPov] Block-face-culling toggle failed, light-POV is off for this session", t);
            return value;
        }
    }
}
