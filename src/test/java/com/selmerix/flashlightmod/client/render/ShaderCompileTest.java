/*
 * Starts a hidden GLFW window with an OpenGL 4.3 core context, then compiles and links each
 * vertex/fragment pair in PROGRAMS, the one compute shader, and the four core shaders whose stage
 * sources and attribute lists come from their JSON files. Errors from all programs go into a
 * single list and are reported together in one assertion, so one run shows every broken shader,
 * not just the first. For core shaders it also checks that each sampler and uniform the JSON
 * declares is still an active uniform after linking. The window and GLFW are torn down in a
 * finally block, so later tests start without a live context even when an assertion fails.
 */
package com.selmerix.flashlightmod.client.render;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;

/**
 * Compiles and links every shader program the mod ships, under a hidden GLFW window with an
 * OpenGL 4.3+ core context (needs a display; CI runs it under Xvfb). Sources are passed to GL as
 * GLShaderUtils passes them (lines joined by "\n", nothing prepended), with Position/UV bound to
 * 0/1 as buildShaderProgram does; the core shaders are read from their JSON.
 */
class ShaderCompileTest {

    private static final String SHADERS = "/assets/flashlightmod/shaders/";

    /** (vertex, fragment) as the Java classes pair them. */
    private static final String[][] PROGRAMS = {
        {"flashlight_quad.vsh", "flashlight_lighting.fsh"},               // FlashlightRenderManager
        {"flashlight_quad.vsh", "flashlight_bloom_blur.fsh"},             // FlashlightBloomRenderer
        {"flashlight_quad.vsh", "flashlight_bloom_composite.fsh"},
        {"flashlight_quad.vsh", "flashlight_bloom_extract.fsh"},
        {"flashlight_dust.vsh", "flashlight_dust.fsh"},                   // FlashlightDustRenderer
        {"flashlight_dust.vsh", "flashlight_dust_bloom.fsh"},
        {"flashlight_quad.vsh", "flashlight_debug_depth.fsh"},            // FlashlightShadowMapOverlay
        {"flashlight_quad.vsh", "flashlight_debug_albedo.fsh"},           // FlashlightAlbedoOverlay
        {"flashlight_albedo_terrain.vsh", "flashlight_albedo_terrain.fsh"},         // AlbedoTerrainPrograms
        {"flashlight_albedo_terrain_compact.vsh", "flashlight_albedo_terrain.fsh"},
    };

    /**
     * Linked on its own, with no attributes, because a compute program has no other stages.
     */
    private static final String COMPUTE = "flashlight_dust_update.glsl";

    /** Core shaders registered by FlashlightAlbedoShaders (shaders/core/<name>.json). */
    private static final String[] CORE = {
        "flashlight_albedo_block_solid", "flashlight_albedo_block_cutout",
        "flashlight_albedo_block_cutout_mipped", "flashlight_albedo_entity",
    };

    @Test
    void everyShaderCompilesAndLinks() throws IOException {
        assertTrue(GLFW.glfwInit(), "GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(16, 16, "shader test", 0, 0);
        // glfwCreateWindow returns 0 when no context matching the hints can be created, which is
        // the case on drivers below 4.3 core.
        assertNotEquals(0L, window, "no OpenGL 4.3 core context");
        try {
            GLFW.glfwMakeContextCurrent(window);
            // LWJGL needs its capabilities loaded for the context that is current, so this must
            // come after glfwMakeContextCurrent and before any GL20 call.
            GL.createCapabilities();
            List<String> errors = new ArrayList<>();

            for (String[] p : PROGRAMS) {
                // Both shaders are compiled before link runs, and a failed compile is still
                // linked. GL then refuses the link as well, so a broken stage reports both a
                // compile error and a link error.
                link(errors, p[0] + " + " + p[1], new String[] {"Position", "UV"},
                        compile(errors, GL20.GL_VERTEX_SHADER, SHADERS + p[0]),
                        compile(errors, GL20.GL_FRAGMENT_SHADER, SHADERS + p[1]));
            }
            link(errors, COMPUTE, new String[0], compile(errors, GL43.GL_COMPUTE_SHADER, SHADERS + COMPUTE));

            for (String name : CORE) {
                // The parser reads the file as it is joined by read, so any "\r" line endings are
                // already gone.
                Config json = new JsonParser().parse(read(SHADERS + "core/" + name + ".json"));
                List<String> attributes = json.get("attributes");
                // The attribute order in the JSON sets the locations: the first name is bound to
                // 0, the next to 1, and so on.
                int prog = link(errors, "core/" + name, attributes.toArray(new String[0]),
                        compile(errors, GL20.GL_VERTEX_SHADER, coreProgram(json.get("vertex"), ".vsh")),
                        compile(errors, GL20.GL_FRAGMENT_SHADER, coreProgram(json.get("fragment"), ".fsh")));
                // Every sampler and uniform the JSON declares must exist in the linked program.
                List<Config> declared = new ArrayList<>(json.<List<Config>>get("samplers"));
                declared.addAll(json.<List<Config>>get("uniforms"));
                for (Config c : declared) {
                    String u = c.get("name");
                    // A failed link returns -1, and the uniform check is skipped so that only the
                    // link error is reported. glGetUniformLocation gives -1 for a name that is not
                    // an active uniform, so one the compiler has optimised out also counts as
                    // missing.
                    if (prog > 0 && GL20.glGetUniformLocation(prog, u) < 0)
                        errors.add("core/" + name + ": no uniform " + u);
                }
            }
            // All compile, link and uniform errors are joined with newlines into a single failure
            // message.
            assertTrue(errors.isEmpty(), String.join("\n", errors));
        } finally {
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    /** "ns:name" in a core shader JSON names assets/ns/shaders/core/name + ext. */
    private static String coreProgram(String name, String ext) {
        // With no colon, indexOf gives -1, so substring(colon + 1) is the whole name and the
        // namespace falls back to "minecraft". For example, "block" with ".fsh" becomes
        // "/assets/minecraft/shaders/core/block.fsh".
        int colon = name.indexOf(':');
        String ns = colon < 0 ? "minecraft" : name.substring(0, colon);
        return "/assets/" + ns + "/shaders/core/" + name.substring(colon + 1) + ext;
    }

    private static int compile(List<String> errors, int type, String path) throws IOException {
        // The shader id is returned even when compilation fails, so link always has a handle to
        // attach.
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, read(path));
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
            errors.add("compile " + path + ":\n" + GL20.glGetShaderInfoLog(id));
        return id;
    }

    private static int link(List<String> errors, String label, String[] attributes, int... shaders) {
        int prog = GL20.glCreateProgram();
        for (int s : shaders) GL20.glAttachShader(prog, s);
        // Attribute locations only take effect at the next link, so these bindings have to come
        // before glLinkProgram.
        for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(prog, i, attributes[i]);
        GL20.glLinkProgram(prog);
        // Once the shaders are attached and linked, deleting them only marks them; GL frees them
        // when the program lets them go, so the program stays usable.
        for (int s : shaders) GL20.glDeleteShader(s);
        if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            errors.add("link " + label + ":\n" + GL20.glGetProgramInfoLog(prog));
            return -1;
        }
        return prog;
    }

    /** Lines joined by "\n", as GLShaderUtils.loadSource reads them. */
    private static String read(String path) throws IOException {
        try (InputStream in = ShaderCompileTest.class.getResourceAsStream(path)) {
            assertNotNull(in, "missing " + path);
            // lines() splits on "\n", "\r" and "\r\n" and drops the terminators, so a file with
            // CRLF endings reaches GL the same as one with LF endings, with no final newline.
            return String.join("\n", new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        }
    }
}
