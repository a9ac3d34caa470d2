/*
 * Loads GLSL text through the resource manager and turns it into GL shader stages and programs.
 * loadSource feeds both builders: buildShaderProgram compiles a vertex and a fragment stage, pins
 * the Position and UV attributes to slots 0 and 1, links the program and then deletes the stages,
 * while buildComputeProgram compiles, links and cleans up a single compute stage on its own. Every
 * call issues GL commands directly, so it needs a thread with a current GL context.
 */
package com.selmerix.flashlightmod.client.render;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;

// Small GL shader-build helpers. Sources are loaded through ResourceManager, so resource
// packs can override them.
public final class GLShaderUtils {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightGLShader");

    private GLShaderUtils() {}

    // Reads a VSH and FSH from ResourceLocations, compiles, binds Position/UV and links.
    // Returns the program id, or -1 if a source is missing; compile and link errors are logged.
    public static int buildShaderProgram(ResourceLocation vshLoc, ResourceLocation fshLoc) {
        String vshSrc = loadSource(vshLoc);
        String fshSrc = loadSource(fshLoc);
        // Both sources are loaded before this check, so each missing file gets its own log line.
        if (vshSrc == null || fshSrc == null) return -1;

        int vsh = compileShader(GL20.GL_VERTEX_SHADER, "VSH[" + vshLoc + "]", vshSrc);
        int fsh = compileShader(GL20.GL_FRAGMENT_SHADER, "FSH[" + fshLoc + "]", fshSrc);

        int prog = GL20.glCreateProgram();
        GL20.glAttachShader(prog, vsh);
        GL20.glAttachShader(prog, fsh);
        // Attribute bindings only take effect at link time, so they must come before
        // glLinkProgram; vertex setup has to feed positions at index 0 and UVs at index 1.
        GL20.glBindAttribLocation(prog, 0, "Position");
        GL20.glBindAttribLocation(prog, 1, "UV");
        GL20.glLinkProgram(prog);
        if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
            LOGGER.error("[FlashlightGL] Link error ({} + {}): {}", vshLoc, fshLoc, GL20.glGetProgramInfoLog(prog));

        // Deleting shaders that are still attached only flags them; the linked program keeps
        // working, and GL frees the stages along with the program.
        GL20.glDeleteShader(vsh);
        GL20.glDeleteShader(fsh);
        return prog;
    }

    // Compiles and links a compute program; returns -1 and cleans up on any failure.
    public static int buildComputeProgram(ResourceLocation loc, String tag) {
        String src = loadSource(loc);
        if (src == null) return -1;

        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, src);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("[FlashlightGL] {} compute compile: {}", tag, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return -1;
        }

        int prog = GL20.glCreateProgram();
        GL20.glAttachShader(prog, shader);
        GL20.glLinkProgram(prog);
        // The stage is released right after linking, so the link-failure path only has to delete
        // the program.
        GL20.glDeleteShader(shader);
        if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("[FlashlightGL] {} compute link: {}", tag, GL20.glGetProgramInfoLog(prog));
            GL20.glDeleteProgram(prog);
            return -1;
        }
        return prog;
    }

    public static String loadSource(ResourceLocation rl) {
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
            if (res.isPresent()) {
                try (InputStream is = res.get().m_215507_();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    // lines() splits on \n, \r or \r\n, and the join drops the last terminator, so
                    // "a\r\nb\n" becomes "a\nb".
                    return reader.lines().collect(Collectors.joining("\n"));
                }
            }
            LOGGER.error("[FlashlightGL] Shader not found: {}", rl);
        } catch (IOException e) {
            LOGGER.error("[FlashlightGL] IO error loading {}: {}", rl, e.getMessage());
        }
        // Null covers both a resource absent from every pack and a read failure; each is logged
        // first.
        return null;
    }

    // Compiles a single shader stage from already loaded source; compile errors are logged.
    public static int compileShaderFromSource(int type, String tag, String src) {
        // The returned id is a real shader object even when compilation failed; the caller owns it
        // and must delete it.
        return compileShader(type, tag, src);
    }

    private static int compileShader(int type, String tag, String src) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, src);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
            LOGGER.error("[FlashlightGL] {}: {}", tag, GL20.glGetShaderInfoLog(id));
        return id;
    }
}
