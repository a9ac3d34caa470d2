package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;
import com.selmerix.flashlightmod.compat.IrisCompat;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;

/**
 * The terrain albedo capture programs for the albedo pass, one per configuration:
 *
 * <ul>
 *   <li><b>XHFP (with a shader pack)</b> ({@link #VARIANT_XHFP}) — preferably a program built
 *       <b>at runtime</b> from the active pack's own terrain cutout vertex source (see
 *       {@link PackTerrainVertexSource}), so the pack's vertex transform and animation code is
 *       reused; the pack's remaining uniforms are cloned from the captured pack program before
 *       each use. If that is not possible, the bundled XHFP shader is used instead.</li>
 *   <li><b>COMPACT (no shader pack)</b> ({@link #VARIANT_COMPACT}) — the bundled
 *       self-contained compact-format shader.</li>
 * </ul>
 *
 * <p>A variant whose program fails to compile or link is not retried until the Iris pipeline
 * changes, which deletes all programs and clears the failure flags.
 */
public final class AlbedoTerrainPrograms {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightAlbedoTerrain");
    private static final boolean DEBUG_LOGGING = false;

    /** Variant used while a shader pack is active. */
    public static final int VARIANT_XHFP = 0;

    /** Self-contained compact-format shader for the no-pack mode. */
    public static final int VARIANT_COMPACT = 1;

    private static final int VARIANT_COUNT = 2;

    private static final ResourceLocation[] VERT = {
        new ResourceLocation("flashlightmod", "shaders/flashlight_albedo_terrain.vsh"),
        new ResourceLocation("flashlightmod", "shaders/flashlight_albedo_terrain_compact.vsh")
    };
    private static final ResourceLocation FRAG =
            new ResourceLocation("flashlightmod", "shaders/flashlight_albedo_terrain.fsh");
    private static final String[] VARIANT_NAME = {
        "XHFP (shader pack)", "COMPACT (no pack)"
    };

    private static final FloatBuffer MAT_BUF = BufferUtils.createFloatBuffer(16);

    // Per-variant caches (delete() resets all in parallel arrays).
    private static final int[] program     = { -1, -1 };
    private static final int[] uProjection = { -1, -1 };
    private static final int[] uModelView  = { -1, -1 };
    private static final int[] uRegionOffset = { -1, -1 };
    private static final boolean[] compileFailed = new boolean[VARIANT_COUNT];

    /** Whether each variant is using the dynamic pack-source shader (only ever true for XHFP). */
    private static final boolean[] usingDynamicPackShader = new boolean[VARIANT_COUNT];

    private AlbedoTerrainPrograms() {}

    /** Compile-if-needed and report whether the requested variant is ready to bind. */
    public static boolean isReady(int variant) {
        if (IrisCompat.hasPipelineChanged()) {
            delete();
        }
        // A positive id means the variant is already built; -1 marks both "never built" and
        // "deleted".
        if (program[variant] > 0) {
            return true;
        }
        // A failed variant stays failed until delete() runs on a pipeline change, so a broken
        // shader is not recompiled every frame.
        if (compileFailed[variant]) {
            return false;
        }

        // The pack variant tries the pack's own vertex source first; otherwise it drops back to the bundled shader.
        if (variant == VARIANT_XHFP && tryCompileDynamicPackShader()) {
            return true;
        }

        // Bundled shader; a program that was created but failed to link is discarded as well.
        int prog = GLShaderUtils.buildShaderProgram(VERT[variant], FRAG);
        if (prog > 0) {
            // buildShaderProgram can return a program id even when linking failed, so link status
            // is checked here before the id is cached.
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
                GL20.glDeleteProgram(prog);
                prog = -1;
            }
        }

        if (prog <= 0) {
            compileFailed[variant] = true;
            LOGGER.error("[FlashlightAlbedoTerrain] {} terrain albedo program failed to compile; "
                    + "albedo lighting degrades for that configuration (see AlbedoTerrainPrograms "
                    + "header).", VARIANT_NAME[variant]);
            return false;
        }

        // Uniform locations are cached right after a successful link; -1 means the shader lacks
        // that uniform, and the setters then skip it.
        program[variant]       = prog;
        uProjection[variant]   = GL20.glGetUniformLocation(prog, "iris_ProjectionMatrix");
        uModelView[variant]    = GL20.glGetUniformLocation(prog, "iris_ModelViewMatrix");
        uRegionOffset[variant] = GL20.glGetUniformLocation(prog, "u_RegionOffset");

        // Bind u_BlockTex to texture unit 0.
        int uBlockTex = GL20.glGetUniformLocation(prog, "u_BlockTex");
        // glProgramUniform sets the sampler without binding the program, so the current GL program
        // is left unchanged.
        if (uBlockTex >= 0) GL41.glProgramUniform1i(prog, uBlockTex, 0);

        usingDynamicPackShader[variant] = false;
        return true;
    }

    /**
     * Tries to build the XHFP program from the pack's own terrain-cutout vertex source: the
     * source is patched with material properties and paired with a fragment shader generated
     * from the detected varyings.
     *
     * @return true if the dynamic program compiled and linked successfully
     */
    private static boolean tryCompileDynamicPackShader() {
        String vertSrc = IrisCompat.getPackTerrainCutoutVertexSource();
        // A null source means no pack vertex source is available, and the caller drops back to the
        // bundled shader.
        if (vertSrc == null) {
            return false;
        }

        PackTerrainVertexSource.DetectedVaryings detected = PackTerrainVertexSource.detect(vertSrc);
        if (detected == null) {
            // Pack's vertex source varyings could not be detected.
            return false;
        }

        int vsh = -1;
        int fsh = -1;
        int prog = -1;
        try {
            String patchedVert = PackTerrainVertexSource.injectMaterialProperties(vertSrc);
            String fshSrc = PackTerrainVertexSource.generateFragmentSource(detected);

            // If compilation throws, the catch and finally blocks still delete any shader objects
            // created so far.
            vsh = GLShaderUtils.compileShaderFromSource(GL20.GL_VERTEX_SHADER,   "pack-albedo-terrain-vsh", patchedVert);
            fsh = GLShaderUtils.compileShaderFromSource(GL20.GL_FRAGMENT_SHADER, "pack-albedo-terrain-fsh-generated", fshSrc);

            prog = GL20.glCreateProgram();
            GL20.glAttachShader(prog, vsh);
            GL20.glAttachShader(prog, fsh);
            // Fixed terrain vertex attribute locations, bound before linking.
            GL20.glBindAttribLocation(prog, 1, "a_PosId");
            GL20.glBindAttribLocation(prog, 2, "a_Color");
            GL20.glBindAttribLocation(prog, 3, "a_TexCoord");
            GL20.glBindAttribLocation(prog, 4, "a_LightCoord");
            GL20.glBindAttribLocation(prog, 10, "iris_Normal");
            GL20.glBindAttribLocation(prog, 11, "mc_Entity");
            GL20.glBindAttribLocation(prog, 12, "mc_midTexCoord");
            GL20.glBindAttribLocation(prog, 13, "at_tangent");
            GL20.glBindAttribLocation(prog, 14, "at_midBlock");
            GL20.glLinkProgram(prog);

            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
                // On a failed link, finally still frees vsh and fsh, and nothing is cached, so the
                // bundled shader is tried next.
                GL20.glDeleteProgram(prog);
                return false;
            }

            // Fills the same per-variant caches as the bundled path, so the setters work the same
            // for either program.
            program[VARIANT_XHFP]       = prog;
            uProjection[VARIANT_XHFP]   = GL20.glGetUniformLocation(prog, "iris_ProjectionMatrix");
            uModelView[VARIANT_XHFP]    = GL20.glGetUniformLocation(prog, "iris_ModelViewMatrix");
            uRegionOffset[VARIANT_XHFP] = GL20.glGetUniformLocation(prog, "u_RegionOffset");

            // Bind u_BlockTex to texture unit 0.
            int uBlockTex = GL20.glGetUniformLocation(prog, "u_BlockTex");
            if (uBlockTex >= 0) GL41.glProgramUniform1i(prog, uBlockTex, 0);

            // This flag makes setProjectionMatrix copy the pack's uniforms into this program
            // before each draw.
            usingDynamicPackShader[VARIANT_XHFP] = true;

            return true;
        } catch (Throwable t) {
            // Dynamic pack sync is an enhancement; the self-contained shader preserves the pass.
            LOGGER.warn("[FlashlightAlbedoTerrain] Dynamic pack-synced terrain albedo shader setup failed, falling back"
                    + " to the self-contained shader: {}", t.getMessage());
            if (prog > 0) GL20.glDeleteProgram(prog);
            return false;
        } finally {
            // The shader objects are no longer needed once the program is linked (or abandoned).
            if (vsh > 0) GL20.glDeleteShader(vsh);
            if (fsh > 0) GL20.glDeleteShader(fsh);
        }
    }

    /** Debug helper writing the patched vertex source to the game directory for offline inspection. */
    private static void dumpDebugVertexSource(String patchedVert, String filename) {
        try {
            Path out = Minecraft.m_91087_().f_91069_
                    .toPath().resolve(filename);
            Files.write(out, patchedVert.getBytes(StandardCharsets.UTF_8));
            LOGGER.info("[FlashlightAlbedoTerrain] Wrote {}", out.toAbsolutePath());
        } catch (Throwable t) {
            LOGGER.warn("[FlashlightAlbedoTerrain] Failed to write debug vertex source dump: {}", t.getMessage());
        }
    }

    /** Deletes all GL programs held by this class (including the dynamic pack-source shader) and resets compile-failed flags. */
    public static void delete() {
        // Deletes and resets every parallel array together so no stale uniform location outlives
        // its program.
        for (int v = 0; v < VARIANT_COUNT; v++) {
            if (program[v] > 0) GL20.glDeleteProgram(program[v]);
            program[v]       = -1;
            uProjection[v]   = uModelView[v] = uRegionOffset[v] = -1;
            compileFailed[v] = false;
            usingDynamicPackShader[v] = false;
        }
        // Lets the uniform-clone status be logged again for the next pipeline.
        uniformCloneLogged = false;
    }

    /** Binds the selected albedo terrain program for subsequent draws. */
    private static void bindOverride(int variant) {
        if (program[variant] > 0) GL20.glUseProgram(program[variant]);
    }

    /** Sets {@code iris_ProjectionMatrix} on the given variant's program and binds it. */
    public static void setProjectionMatrix(int variant, Matrix4fc mat) {
        // The setters do nothing until isReady has built the variant.
        if (program[variant] <= 0) return;
        // Refresh the cloned pack uniforms for the dynamic pack-source program.
        if (usingDynamicPackShader[variant]) {
            // Copying happens once per projection update, before the matrices are written, so the
            // matrices set by this class are not overwritten by the pack's values.
            cloneUniformsFrom(FlashlightAlbedoFlag.CAPTURED_PACK_PROGRAM_ID, program[variant]);
        }
        if (uProjection[variant] >= 0) {
            MAT_BUF.clear();
            mat.get(MAT_BUF);
            GL41.glProgramUniformMatrix4fv(program[variant], uProjection[variant], false, MAT_BUF);
        }
        // Binding happens last; the uniforms were already written with glProgramUniform, so the
        // order does not affect the values.
        bindOverride(variant);
    }

    /** Sets {@code iris_ModelViewMatrix} on the given variant's program and binds it. */
    public static void setModelViewMatrix(int variant, Matrix4fc mat) {
        if (program[variant] <= 0) return;
        if (uModelView[variant] >= 0) {
            MAT_BUF.clear();
            mat.get(MAT_BUF);
            GL41.glProgramUniformMatrix4fv(program[variant], uModelView[variant], false, MAT_BUF);
        }
        bindOverride(variant);
    }

    /** Sets {@code u_RegionOffset} on the given variant's program and binds it. */
    public static void setRegionOffset(int variant, float dx, float dy, float dz) {
        if (program[variant] <= 0) return;
        if (uRegionOffset[variant] >= 0) {
            GL41.glProgramUniform3f(program[variant], uRegionOffset[variant], dx, dy, dz);
        }
        bindOverride(variant);
    }

    /**
     * Uniforms this class sets itself (the matrices, u_RegionOffset and u_BlockTex); these are
     * never cloned from the pack program.
     */
    private static boolean isSelfManagedUniform(String name) {
        return name.equals("iris_ProjectionMatrix")
            || name.equals("iris_ModelViewMatrix")
            || name.equals("u_RegionOffset")
            || name.equals("u_BlockTex");
    }

    private static boolean uniformCloneLogged = false;

    /**
     * Copies the values of the active uniforms of {@code destProgram} from the uniforms of the
     * same name in {@code sourceProgram}, skipping the self-managed ones.
     * <p>
     * Arrays are cloned element by element; uniforms missing in the source or of an
     * unsupported type are skipped. Any GL error aborts the clone silently.
     */
    private static void cloneUniformsFrom(int sourceProgram, int destProgram) {
        if (sourceProgram <= 0 || destProgram <= 0) return;
        try {
            int activeUniforms = GL20.glGetProgrami(destProgram, GL20.GL_ACTIVE_UNIFORMS);
            // Clamped to at least 1 so the name query always gets a usable buffer length, even
            // when the program has no uniforms.
            int maxNameLen = Math.max(1, GL20.glGetProgrami(destProgram, GL20.GL_ACTIVE_UNIFORM_MAX_LENGTH));

            IntBuffer sizeBuf = BufferUtils.createIntBuffer(1);
            IntBuffer typeBuf = BufferUtils.createIntBuffer(1);
            int attempted = 0;
            int cloned = 0;

            // frameTimeCounter as read from the source program.
            Float frameTimeCounterValue = null;

            for (int i = 0; i < activeUniforms; i++) {
                // The buffers are reused across iterations, so they are reset before each query.
                sizeBuf.clear();
                typeBuf.clear();
                String name = GL20.glGetActiveUniform(destProgram, i, maxNameLen, sizeBuf, typeBuf);
                if (name == null || name.isEmpty()) continue;
                // Skipping these keeps the pack's matrices from overwriting the ones this class
                // sets.
                if (isSelfManagedUniform(name)) continue; // set explicitly by this class

                int size = sizeBuf.get(0);
                int type = typeBuf.get(0);
                attempted++;

                if (size <= 1) {
                    boolean ok = cloneOneUniform(sourceProgram, destProgram, name, type);
                    if (ok) cloned++;
                } else {
                    // GL reports arrays as "name[0]" with a size; the base name is stripped and
                    // each element is copied by index, e.g. "lights[0]" with size 3 copies
                    // lights[0], lights[1] and lights[2].
                    String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
                    for (int el = 0; el < size; el++) {
                        boolean ok = cloneOneUniform(sourceProgram, destProgram,
                                base + "[" + el + "]", type);
                        if (ok) cloned++;
                    }
                }

                // The value read here is kept only in a local and not used after the loop.
                if (name.equals("frameTimeCounter") && type == GL20.GL_FLOAT) {
                    float[] v = new float[1];
                    GL20.glGetUniformfv(sourceProgram, GL20.glGetUniformLocation(sourceProgram, name), v);
                    frameTimeCounterValue = v[0];
                }
            }
        } catch (Throwable ignored) {
            // Best effort: a failed clone leaves the previous uniform values in place.
        }
    }

    /**
     * Reads one uniform value from {@code sourceProgram} and writes it to
     * {@code destProgram} at the same name. Supports float, int and bool scalars, float and
     * int vectors, mat3/mat4, and sampler2D / samplerCube / sampler2DShadow (whose texture unit
     * index is copied as an int).
     *
     * @return true if the value was copied; false if either location was missing or the type is
     *     unsupported
     */
    private static boolean cloneOneUniform(int sourceProgram, int destProgram, String name, int type) {
        int srcLoc = GL20.glGetUniformLocation(sourceProgram, name);
        // Uniforms absent from either program, e.g. optimised out, are skipped rather than written
        // to location -1.
        if (srcLoc < 0) return false;
        int dstLoc = GL20.glGetUniformLocation(destProgram, name);
        if (dstLoc < 0) return false;

        switch (type) {
            // ---- Int scalars, bools and samplers (texture unit index) ----
            case GL20.GL_INT:
            case GL20.GL_BOOL:
            case GL20.GL_SAMPLER_2D:
            case GL20.GL_SAMPLER_CUBE:
            case GL20.GL_SAMPLER_2D_SHADOW: {
                int[] v = new int[1];
                GL20.glGetUniformiv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform1i(destProgram, dstLoc, v[0]);
                return true;
            }

            // ---- Float scalars and vectors ----
            case GL20.GL_FLOAT: {
                float[] v = new float[1];
                GL20.glGetUniformfv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform1f(destProgram, dstLoc, v[0]);
                return true;
            }
            case GL20.GL_FLOAT_VEC2: {
                float[] v = new float[2];
                GL20.glGetUniformfv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform2f(destProgram, dstLoc, v[0], v[1]);
                return true;
            }
            case GL20.GL_FLOAT_VEC3: {
                float[] v = new float[3];
                GL20.glGetUniformfv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform3f(destProgram, dstLoc, v[0], v[1], v[2]);
                return true;
            }
            case GL20.GL_FLOAT_VEC4: {
                float[] v = new float[4];
                GL20.glGetUniformfv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform4f(destProgram, dstLoc, v[0], v[1], v[2], v[3]);
                return true;
            }

            // ---- Integer vectors ----
            case GL20.GL_INT_VEC2: {
                int[] v = new int[2];
                GL20.glGetUniformiv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform2i(destProgram, dstLoc, v[0], v[1]);
                return true;
            }
            case GL20.GL_INT_VEC3: {
                int[] v = new int[3];
                GL20.glGetUniformiv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform3i(destProgram, dstLoc, v[0], v[1], v[2]);
                return true;
            }
            case GL20.GL_INT_VEC4: {
                int[] v = new int[4];
                GL20.glGetUniformiv(sourceProgram, srcLoc, v);
                GL41.glProgramUniform4i(destProgram, dstLoc, v[0], v[1], v[2], v[3]);
                return true;
            }

            // ---- Matrices (transpose = false, column-major) ----
            case GL20.GL_FLOAT_MAT3: {
                float[] m = new float[9];
                GL20.glGetUniformfv(sourceProgram, srcLoc, m);
                GL41.glProgramUniformMatrix3fv(destProgram, dstLoc, false, m);
                return true;
            }
            case GL20.GL_FLOAT_MAT4: {
                float[] m = new float[16];
                GL20.glGetUniformfv(sourceProgram, srcLoc, m);
                GL41.glProgramUniformMatrix4fv(destProgram, dstLoc, false, m);
                return true;
            }

            default:
                // Unsupported type: skip rather than crash.
                return false;
        }
    }
}
