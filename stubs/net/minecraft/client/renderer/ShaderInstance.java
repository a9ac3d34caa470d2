// Stand-in for Minecraft's ShaderInstance (stubs/): loads shaders/core/<name>.json and its programs, compiles and links them through GL.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final int programId;
    private final VertexFormat vertexFormat;
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final List<Integer> samplerLocations = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new LinkedHashMap<>();

    /** MODEL_VIEW_MATRIX */
    public final Uniform f_173308_;
    /** PROJECTION_MATRIX */
    public final Uniform f_173309_;
    /** TEXTURE_MATRIX */
    public final Uniform f_173310_;
    /** SCREEN_SIZE */
    public final Uniform f_173311_;
    /** COLOR_MODULATOR */
    public final Uniform f_173312_;
    /** LIGHT0_DIRECTION */
    public final Uniform f_173313_;
    /** LIGHT1_DIRECTION */
    public final Uniform f_173314_;
    /** GLINT_ALPHA */
    public final Uniform f_267422_;
    /** FOG_START */
    public final Uniform f_173315_;
    /** FOG_END */
    public final Uniform f_173316_;
    /** FOG_COLOR */
    public final Uniform f_173317_;
    /** FOG_SHAPE */
    public final Uniform f_202432_;
    /** LINE_WIDTH */
    public final Uniform f_173318_;
    /** GAME_TIME */
    public final Uniform f_173319_;
    /** CHUNK_OFFSET */
    public final Uniform f_173320_;

    /** Forge's constructor: the definition is {@code <ns>:shaders/core/<path>.json}. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat format) throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = format;
        ResourceLocation jsonLoc = new ResourceLocation(shaderLocation.m_135827_(),
                "shaders/core/" + shaderLocation.m_135815_() + ".json");
        Config json;
        try (Reader reader = new InputStreamReader(open(provider, jsonLoc), StandardCharsets.UTF_8)) {
            json = JsonFormat.minimalInstance().createParser().parse(reader);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid shader definition " + jsonLoc + ": " + e.getMessage(), e);
        }
        String vertexName = json.get("vertex");
        String fragmentName = json.get("fragment");
        if (vertexName == null || fragmentName == null) {
            throw new IOException("Shader definition " + jsonLoc + " needs 'vertex' and 'fragment'");
        }
        List<Object> samplers = json.getOrElse("samplers", List.of());
        for (Object o : samplers) {
            if (o instanceof Config c && c.get("name") != null) samplerNames.add(c.get("name"));
        }
        List<Object> uniforms = json.getOrElse("uniforms", List.of());
        for (Object o : uniforms) {
            if (!(o instanceof Config c)) continue;
            String uName = c.get("name");
            // The type, count and values keys get defaults here; Minecraft requires count and
            // values and rejects a values list whose length does not match count.
            String type = c.getOrElse("type", "float");
            int count = ((Number) c.getOrElse("count", 1)).intValue();
            Uniform uniform = new Uniform(uName, type, Math.max(1, count));
            List<Object> values = c.getOrElse("values", List.of());
            float[] v = new float[values.size()];
            for (int i = 0; i < v.length; i++) v[i] = ((Number) values.get(i)).floatValue();
            if (v.length > 0) uniform.m_5941_(v);
            uniformMap.put(uName, uniform);
        }

        int vs = compile(provider, vertexName, ".vsh", GL20.GL_VERTEX_SHADER);
        int fs = compile(provider, fragmentName, ".fsh", GL20.GL_FRAGMENT_SHADER);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        List<String> attributes = format.attributeNames();
        for (int i = 0; i < attributes.size(); i++) {
            GL20.glBindAttribLocation(program, i, attributes.get(i));
        }
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IOException("Shader " + name + " failed to link: " + log.trim());
        }
        this.programId = program;
        for (String sampler : samplerNames) {
            samplerLocations.add(GL20.glGetUniformLocation(program, sampler));
        }
        // A uniform the linked program does not use stays in uniformMap with location -1, so
        // m_173348_ still returns it; Minecraft drops such uniforms with a warning, and its
        // getUniform then returns null.
        for (Uniform uniform : uniformMap.values()) {
            uniform.setLocation(GL20.glGetUniformLocation(program, uniform.getName()));
        }
        f_173308_ = m_173348_("ModelViewMat");
        f_173309_ = m_173348_("ProjMat");
        f_173310_ = m_173348_("TextureMat");
        f_173311_ = m_173348_("ScreenSize");
        f_173312_ = m_173348_("ColorModulator");
        f_173313_ = m_173348_("Light0_Direction");
        f_173314_ = m_173348_("Light1_Direction");
        f_267422_ = m_173348_("GlintAlpha");
        f_173315_ = m_173348_("FogStart");
        f_173316_ = m_173348_("FogEnd");
        f_173317_ = m_173348_("FogColor");
        f_202432_ = m_173348_("FogShape");
        f_173318_ = m_173348_("LineWidth");
        f_173319_ = m_173348_("GameTime");
        f_173320_ = m_173348_("ChunkOffset");
    }

    private static InputStream open(ResourceProvider provider, ResourceLocation loc) throws IOException {
        Resource resource = provider.m_213713_(loc).orElseThrow(() -> new FileNotFoundException(loc.toString()));
        return resource.m_215507_();
    }

    private static String read(ResourceProvider provider, ResourceLocation loc) throws IOException {
        try (InputStream in = open(provider, loc)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A program name without namespace is looked up in minecraft's, as Forge does. */
    private int compile(ResourceProvider provider, String programName, String extension, int glType) throws IOException {
        ResourceLocation base = new ResourceLocation(programName);
        ResourceLocation loc = new ResourceLocation(base.m_135827_(), "shaders/core/" + base.m_135815_() + extension);
        String source = preprocess(provider, loc, read(provider, loc), new HashSet<>());
        int shader = GL20.glCreateShader(glType);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IOException("Couldn't compile " + loc + ": " + log.trim());
        }
        return shader;
    }

    /** Resolves #moj_import <ns:file> (from shaders/include/) and "file" (relative to the current file). */
    private static String preprocess(ResourceProvider provider, ResourceLocation current, String source,
                                     Set<ResourceLocation> imported) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : source.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#moj_import")) {
                String arg = trimmed.substring("#moj_import".length()).trim();
                ResourceLocation target;
                String inner = arg.substring(1, arg.length() - 1);
                if (arg.startsWith("<")) {
                    ResourceLocation rl = new ResourceLocation(inner);
                    target = new ResourceLocation(rl.m_135827_(), "shaders/include/" + rl.m_135815_());
                } else {
                    String dir = current.m_135815_().substring(0, current.m_135815_().lastIndexOf('/') + 1);
                    target = new ResourceLocation(current.m_135827_(), dir + inner);
                }
                if (imported.add(target)) {
                    out.append(preprocess(provider, target, read(provider, target), imported)).append('\n');
                }
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** getUniform */
    public Uniform m_173348_(String uniformName) {
        return uniformMap.get(uniformName);
    }

    /** setSampler: value is a texture id (Integer), a RenderTarget (its colour texture) or an AbstractTexture. */
    public void m_173350_(String samplerName, Object value) {
        samplerMap.put(samplerName, value);
    }

    /** apply: uses the program, binds the samplers to units 0.. and uploads changed uniforms. */
    public void m_173363_() {
        // The definition's blend block is neither parsed nor applied here, while Minecraft applies
        // the shader's blend state in apply.
        GL20.glUseProgram(programId);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int i = 0; i < samplerNames.size(); i++) {
            Object value = samplerMap.get(samplerNames.get(i));
            int location = samplerLocations.get(i);
            if (value == null || location < 0) continue;
            int textureId = value instanceof RenderTarget target ? target.m_83975_()
                    : value instanceof AbstractTexture texture ? texture.m_117963_()
                    : value instanceof Integer id ? id : -1;
            if (textureId == -1) continue;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL20.glUniform1i(location, i);
        }
        GL13.glActiveTexture(active);
        for (Uniform uniform : uniformMap.values()) {
            uniform.m_85633_();
        }
    }

    /** clear: unbinds the sampler textures and the program. */
    public void m_173362_() {
        for (int i = 0; i < samplerNames.size(); i++) {
            if (samplerMap.get(samplerNames.get(i)) != null) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            }
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUseProgram(0);
    }

    /** getId: the GL program */
    public int m_108943_() {
        return programId;
    }

    /** getName */
    public String m_173365_() {
        return name;
    }

    /** getVertexFormat */
    public VertexFormat m_173364_() {
        return vertexFormat;
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(programId);
    }
}
