/*
 * Reflective bridge to Iris/Oculus that never links against it at compile time. It reports whether
 * the API is present and a shader pack is in use, and flips the pipeline's render-target listener
 * through suspend/resume. It also swaps the captured gbuffer matrices and refreshes custom
 * uniforms afterwards, reads the pack's terrain cutout vertex source, and reads the shadow
 * renderer's ACTIVE flag. Each group resolves its handles lazily in a synchronized setup guarded
 * by a volatile flag, so it runs at most once; a null key handle afterwards makes the public
 * methods return false, null or nothing. The pipeline-manager handles are shared by the later
 * groups, which run the pipeline setup first.
 */
package com.selmerix.flashlightmod.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
public final class IrisCompat {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightMod/IrisCompat");

    // ── API probe state (lazy — Iris/Oculus may not be on the classpath) ──
    private static volatile boolean apiProbed = false;
    /**
     * Stays null when IrisApi cannot be loaded, and that null is exactly what isOculusInstalled
     * reports as absent.
     */
    private static Object apiInstance = null;
    private static Method isInUseMethod = null;

    // =======================================================================
    // API probe
    // =======================================================================

    public static boolean isOculusInstalled() {
        // The volatile flag check avoids taking the probeApi lock on every call after the first.
        if (!apiProbed) probeApi();
        return apiInstance != null;
    }

    public static boolean isShaderPackInUse() {
        if (!apiProbed) probeApi();
        if (apiInstance == null || isInUseMethod == null) return false;
        try {
            // Boolean.TRUE.equals also turns a null or non-Boolean result into false rather than
            // throwing.
            return Boolean.TRUE.equals(isInUseMethod.invoke(apiInstance));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Marks the probe done before trying, so a failed lookup is never retried; the getInstance
     * result is kept even if the later isShaderPackInUse lookup fails, so isOculusInstalled can be
     * true while isShaderPackInUse stays false.
     */
    private static synchronized void probeApi() {
        if (apiProbed) return;
        apiProbed = true;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method getInstance = apiClass.getMethod("getInstance");
            apiInstance = getInstance.invoke(null);
            isInUseMethod = apiClass.getMethod("isShaderPackInUse");
        } catch (Throwable ignored) {
        }
    }

    // =======================================================================
    // Shader-override toggle, done through reflection only.
    //
    // Path: Iris.getPipelineManager().getPipelineNullable()
    //         .getRenderTargetStateListener().setIsMainBound(bool)
    // =======================================================================

    private static volatile boolean pipelineReflectionSetup = false;
    private static Method getPipelineManager;          // Iris.getPipelineManager()
    private static Method getPipelineNullable;         // PipelineManager.getPipelineNullable()
    private static Method getRenderTargetStateListener;// WorldRenderingPipeline.getRenderTargetStateListener()
    private static Method setIsMainBound;              // RenderTargetStateListener.setIsMainBound(boolean)

    /**
     * Passes false to setIsMainBound on the active pipeline's listener; does nothing when
     * reflection setup failed or when the manager, pipeline or listener is null.
     */
    public static void suspendIrisShaderOverrides() {
        if (!pipelineReflectionSetup) setupPipelineReflection();
        if (getPipelineManager == null) return;
        setIsMainBoundReflectively(false);
    }

    /**
     * Counterpart of suspendIrisShaderOverrides that passes true through the same reflective path.
     */
    public static void resumeIrisShaderOverrides() {
        if (!pipelineReflectionSetup) setupPipelineReflection();
        if (getPipelineManager == null) return;
        setIsMainBoundReflectively(true);
    }

    /** Last-seen pipeline instance; updated by hasPipelineChanged(). */
    private static Object lastSeenPipeline = null;

    /**
     * Returns true when the Iris / Oculus pipeline instance differs from the
     * one seen on the previous call. Returns false when Iris is absent or
     * reflection fails.
     */
    public static boolean hasPipelineChanged() {
        if (!pipelineReflectionSetup) setupPipelineReflection();
        if (getPipelineManager == null) return false;
        try {
            Object mgr = getPipelineManager.invoke(null);
            Object current = (mgr == null) ? null : getPipelineNullable.invoke(mgr);
            // Compares by reference, so the first call returns true when a pipeline exists (null
            // before, object now) and false when none does; a later swap to a new pipeline object
            // or back to null also returns true once.
            boolean changed = (current != lastSeenPipeline);
            lastSeenPipeline = current;
            return changed;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each step returns early on null, so no pipeline loaded means no listener call; any
     * reflective failure is swallowed.
     */
    private static void setIsMainBoundReflectively(boolean value) {
        try {
            Object mgr = getPipelineManager.invoke(null);
            if (mgr == null) return;
            Object pipeline = getPipelineNullable.invoke(mgr);
            if (pipeline == null) return;
            Object listener = getRenderTargetStateListener.invoke(pipeline);
            if (listener == null) return;
            setIsMainBound.invoke(listener, value);
        } catch (Throwable ignored) {
            // Iris may not be installed or may use a different class layout
        }
    }

    private static synchronized void setupPipelineReflection() {
        if (pipelineReflectionSetup) return;
        // The flag is set before the lookups, so a failure leaves getPipelineManager null
        // permanently and every caller that tests it stays a no-op for the session.
        pipelineReflectionSetup = true;
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            getPipelineManager = irisClass.getMethod("getPipelineManager");

            Class<?> pipelineManagerClass =
                    Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
            getPipelineNullable = pipelineManagerClass.getMethod("getPipelineNullable");

            Class<?> worldRenderingPipelineClass =
                    Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline");
            getRenderTargetStateListener =
                    worldRenderingPipelineClass.getMethod("getRenderTargetStateListener");

            Class<?> rtslClass =
                    Class.forName("net.irisshaders.iris.targets.RenderTargetStateListener");
            setIsMainBound = rtslClass.getMethod("setIsMainBound", boolean.class);
        } catch (Throwable t) {
            // Classes not found or signatures changed — a null handle makes
            // all callers no-op silently.
            getPipelineManager = null;
        }
    }

    // =======================================================================
    // GBuffer matrix substitution through Iris's CapturedRenderingState,
    // done through reflection only.
    // =======================================================================

    private static volatile boolean capturedStateSetup = false;
    /**
     * Singleton read from the static INSTANCE field; null doubles as the signal that setup failed
     * or Iris is absent.
     */
    private static Object  capturedStateInstance = null;
    private static Method  getCapturedModelView  = null;
    private static Method  getCapturedProjection = null;
    private static Method  setCapturedModelView  = null;
    private static Method  setCapturedProjection = null;
    /**
     * Holds the matrices replaced by the last setGbufferMatricesForShadow until
     * restoreGbufferMatrices writes them back and clears them.
     */
    private static Matrix4f savedGbufferModelView  = null;
    private static Matrix4f savedGbufferProjection = null;

    /**
     * Temporarily sets Iris's CapturedRenderingState gbufferModelView and
     * gbufferProjection to the given values, saving the previous ones for
     * {@link #restoreGbufferMatrices}.
     */
    public static void setGbufferMatricesForShadow(Matrix4f viewRotation, Matrix4f projection) {
        if (!capturedStateSetup) setupCapturedStateReflection();
        if (capturedStateInstance == null) {
            return;
        }
        try {
            // Calls must alternate with restoreGbufferMatrices: a second set before a restore
            // would save the matrices written by the first set, and restore would then put those
            // back instead of the originals.
            savedGbufferModelView  = (Matrix4f) getCapturedModelView.invoke(capturedStateInstance);
            savedGbufferProjection = (Matrix4f) getCapturedProjection.invoke(capturedStateInstance);
            setCapturedModelView.invoke(capturedStateInstance, viewRotation);
            setCapturedProjection.invoke(capturedStateInstance, projection);
            // Recompute Iris's custom uniforms from the new matrices.
            refreshIrisCustomUniforms();
        } catch (Throwable t) {
            // On failure nothing is saved, so a following restore writes no matrices back, though
            // it still refreshes the custom uniforms.
            savedGbufferModelView = null;
            savedGbufferProjection = null;
        }
    }

    /**
     * Restores the gbuffer matrices captured by {@link #setGbufferMatricesForShadow}.
     */
    public static void restoreGbufferMatrices() {
        // Runs no setup of its own; before any set call the instance is still null and this
        // returns immediately.
        if (capturedStateInstance == null) return;
        try {
            if (savedGbufferModelView  != null) setCapturedModelView.invoke(capturedStateInstance, savedGbufferModelView);
            if (savedGbufferProjection != null) setCapturedProjection.invoke(capturedStateInstance, savedGbufferProjection);
            // Recompute Iris's custom uniforms from the restored matrices.
            refreshIrisCustomUniforms();
        } catch (Throwable t) {
            // silently ignore
        } finally {
            // Cleared in finally so a later restore without a new set cannot reapply stale
            // matrices.
            savedGbufferModelView  = null;
            savedGbufferProjection = null;
        }
    }

    private static synchronized void setupCapturedStateReflection() {
        if (capturedStateSetup) return;
        capturedStateSetup = true;
        // Depends on the API probe, so without IrisApi the captured-state handles stay null even
        // if the class itself could be loaded.
        if (!isOculusInstalled()) return;
        try {
            Class<?> cls = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            capturedStateInstance = cls.getField("INSTANCE").get(null);
            getCapturedModelView  = cls.getMethod("getGbufferModelView");
            getCapturedProjection = cls.getMethod("getGbufferProjection");
            setCapturedModelView  = cls.getMethod("setGbufferModelView",  org.joml.Matrix4f.class);
            setCapturedProjection = cls.getMethod("setGbufferProjection", org.joml.Matrix4f.class);
        } catch (Throwable t) {
            capturedStateInstance = null;
            LOGGER.warn("[FlashlightMod] CapturedRenderingState setup failed: {}", t.getMessage());
        }
    }

    // =======================================================================
    // IrisRenderingPipeline.customUniforms.update() refresh, called after
    // each gbuffer matrix substitution.
    //
    // Path: Iris.getPipelineManager().getPipelineNullable() → the private
    //   IrisRenderingPipeline.customUniforms field → CustomUniforms.update().
    // =======================================================================

    private static volatile boolean customUniformsReflectionSetup = false;
    private static java.lang.reflect.Field pipelineCustomUniformsField = null; // IrisRenderingPipeline.customUniforms (private)
    private static Method customUniformsUpdate = null;                        // CustomUniforms.update()

    /**
     * Runs after every matrix swap and restore; resolves the live pipeline each time rather than
     * caching it, since the pipeline object can be replaced.
     */
    private static void refreshIrisCustomUniforms() {
        if (!customUniformsReflectionSetup) setupCustomUniformsReflection();
        if (pipelineCustomUniformsField == null) return;
        try {
            Object mgr = getPipelineManager.invoke(null);
            if (mgr == null) return;
            Object pipeline = getPipelineNullable.invoke(mgr);
            if (pipeline == null) return;
            // Only IrisRenderingPipeline has the customUniforms field.
            if (!pipelineCustomUniformsField.getDeclaringClass().isInstance(pipeline)) return;
            // The preceding isInstance check against the field's declaring class skips pipelines
            // of other types, for which reading the field would throw.
            Object customUniforms = pipelineCustomUniformsField.get(pipeline);
            if (customUniforms != null) customUniformsUpdate.invoke(customUniforms);
        } catch (Throwable ignored) {
            // field not found or pipeline type differs — no-op
        }
    }

    private static synchronized void setupCustomUniformsReflection() {
        if (customUniformsReflectionSetup) return;
        customUniformsReflectionSetup = true;
        // Requires both the API probe and the shared pipeline handles, since
        // refreshIrisCustomUniforms walks the manager to the pipeline before reading the field.
        if (!isOculusInstalled()) return;
        if (!pipelineReflectionSetup) setupPipelineReflection();
        if (getPipelineManager == null) return;
        try {
            Class<?> irisPipelineClass = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            pipelineCustomUniformsField = irisPipelineClass.getDeclaredField("customUniforms");
            // setAccessible is needed because customUniforms is a declared private field, not
            // reachable through getField.
            pipelineCustomUniformsField.setAccessible(true);
            Class<?> cuClass = Class.forName("net.irisshaders.iris.uniforms.custom.CustomUniforms");
            customUniformsUpdate = cuClass.getMethod("update");
        } catch (Throwable t) {
            pipelineCustomUniformsField = null;
            LOGGER.warn("[FlashlightMod] CustomUniforms setup failed: {}", t.getMessage());
        }
    }

    // =======================================================================
    // Pack terrain cutout vertex source extraction.
    //
    // Path: Iris.getPipelineManager().getPipelineNullable() →
    //   IrisRenderingPipeline.getSodiumTerrainPipeline() →
    //   getTerrainCutoutVertexShaderSource() returning Optional<String>.
    //
    // Returns null when the source is absent or on any reflection failure.
    // =======================================================================

    private static volatile boolean sodiumPipelineReflectionSetup = false;
    /**
     * Cached so getPackTerrainCutoutVertexSource can type-check the pipeline before calling a
     * method declared only on this class.
     */
    private static Class<?> irisRenderingPipelineClass;
    private static Method getSodiumTerrainPipelineMethod;
    private static Method getTerrainCutoutVertexSourceMethod;

    public static String getPackTerrainCutoutVertexSource() {
        if (!sodiumPipelineReflectionSetup) setupSodiumPipelineReflection();
        // A null getSodiumTerrainPipelineMethod covers both failed setup here and a failed shared
        // pipeline setup, which returns before this handle is assigned.
        if (getSodiumTerrainPipelineMethod == null) return null;
        try {
            Object mgr = getPipelineManager.invoke(null);
            if (mgr == null) return null;
            Object pipeline = getPipelineNullable.invoke(mgr);
            if (pipeline == null) return null;
            // Other pipeline implementations lack getSodiumTerrainPipeline, so they yield null
            // instead of a reflective exception.
            if (!irisRenderingPipelineClass.isInstance(pipeline)) return null;
            Object sodiumTerrain = getSodiumTerrainPipelineMethod.invoke(pipeline);
            if (sodiumTerrain == null) return null;
            Object optSource = getTerrainCutoutVertexSourceMethod.invoke(sodiumTerrain);
            // The pattern match also rejects a null result, so a missing Optional yields null.
            if (!(optSource instanceof java.util.Optional<?> opt)) return null;
            // An empty Optional maps to null, matching the reflection-failure result, so callers
            // cannot tell the two apart.
            return opt.isPresent() ? (String) opt.get() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static synchronized void setupSodiumPipelineReflection() {
        if (sodiumPipelineReflectionSetup) return;
        sodiumPipelineReflectionSetup = true;
        if (!pipelineReflectionSetup) setupPipelineReflection();
        if (getPipelineManager == null) return;
        try {
            irisRenderingPipelineClass = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
            getSodiumTerrainPipelineMethod = irisRenderingPipelineClass.getMethod("getSodiumTerrainPipeline");
            Class<?> sodiumTerrainClass = Class.forName("net.irisshaders.iris.pipeline.SodiumTerrainPipeline");
            getTerrainCutoutVertexSourceMethod = sodiumTerrainClass.getMethod("getTerrainCutoutVertexShaderSource");
        } catch (Throwable t) {
            getSodiumTerrainPipelineMethod = null;
            LOGGER.warn("[FlashlightMod] Pack terrain vertex source reflection setup failed: {}", t.getMessage());
        }
    }

    // =======================================================================
    // Shadow-pass detection.
    //
    // Path: net.irisshaders.iris.shadows.ShadowRenderer.ACTIVE (public
    // static boolean field). Returns false when reflection fails (Iris
    // absent or layout changed).
    // =======================================================================

    private static volatile boolean shadowActiveFieldSetup = false;
    /**
     * Stays null when the ShadowRenderer class or its public ACTIVE field cannot be found, which
     * makes isIrisShadowPassActive report false.
     */
    private static Field shadowRendererActiveField = null;

    public static boolean isIrisShadowPassActive() {
        if (!shadowActiveFieldSetup) setupShadowActiveField();
        if (shadowRendererActiveField == null) return false;
        try {
            // Reads the static field live on every call rather than caching it, so the result
            // follows each shadow pass as it starts and ends.
            return shadowRendererActiveField.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    private static synchronized void setupShadowActiveField() {
        if (shadowActiveFieldSetup) return;
        shadowActiveFieldSetup = true;
        try {
            Class<?> shadowRenderer = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer");
            shadowRendererActiveField = shadowRenderer.getField("ACTIVE");
        } catch (Throwable t) {
            shadowRendererActiveField = null;
        }
    }

    /**
     * Private constructor: the class exposes only static methods and is never instantiated.
     */
    private IrisCompat() {}
}
