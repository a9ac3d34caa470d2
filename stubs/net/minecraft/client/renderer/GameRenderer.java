// Stand-in for Minecraft's GameRenderer (stubs/): the main camera, the light texture and the projection; vanilla drawing is not rebuilt.
package net.minecraft.client.renderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;

public class GameRenderer {
    /** Vanilla's position_color core shader, in its plain form (vanilla's assets are not here). */
    private static final Map<String, String> POSITION_COLOR = Map.of(
            "shaders/core/position_color.json", """
                    {"vertex": "position_color", "fragment": "position_color",
                     "uniforms": [{"name": "ModelViewMat", "type": "matrix4x4", "count": 16},
                                  {"name": "ProjMat", "type": "matrix4x4", "count": 16},
                                  {"name": "ColorModulator", "type": "float", "count": 4, "values": [1, 1, 1, 1]}]}
                    """,
            "shaders/core/position_color.vsh", """
                    #version 150
                    in vec3 Position;
                    in vec4 Color;
                    uniform mat4 ModelViewMat;
                    uniform mat4 ProjMat;
                    out vec4 vertexColor;
                    void main() { gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0); vertexColor = Color; }
                    """,
            "shaders/core/position_color.fsh", """
                    #version 150
                    in vec4 vertexColor;
                    uniform vec4 ColorModulator;
                    out vec4 fragColor;
                    void main() {
                        vec4 color = vertexColor;
                        if (color.a == 0.0) discard;
                        fragColor = color * ColorModulator;
                    }
                    """);

    /** Other core shaders: vanilla's are not loaded here, so these stay null unless the host sets them. */
    public static ShaderInstance positionColorShader;
    public static ShaderInstance particleShader;
    public static ShaderInstance rendertypeCutoutShader;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** getDepthFar: four times the render distance in blocks */
    public float m_109152_() {
        return minecraft.f_91066_.m_193772_() * 16 * 4.0f;
    }

    /** getProjectionMatrix(fov in degrees) for the main target's aspect */
    public Matrix4f m_253088_(double fov) {
        float width = minecraft.m_91268_().m_85441_();
        float height = minecraft.m_91268_().m_85442_();
        return new Matrix4f().setPerspective((float) (fov * Math.PI / 180.0), width / height, 0.05f, m_109152_());
    }

    /** getPositionColorShader: built on first use (on the render thread). */
    public static ShaderInstance m_172811_() {
        // Compiled on first call from the embedded text, unlike Minecraft, which loads core
        // shaders from resource packs on reload; only minecraft-namespace ids of those three paths
        // resolve, and any other id finds no resource.
        if (positionColorShader == null) {
            try {
                positionColorShader = new ShaderInstance(id -> Optional.ofNullable(POSITION_COLOR.get(id.m_135815_()))
                        .filter(text -> id.m_135827_().equals("minecraft"))
                        .map(text -> new Resource("vanilla", null) {
                            @Override
                            public InputStream m_215507_() {
                                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                            }
                        }), new ResourceLocation("position_color"), DefaultVertexFormat.f_85815_);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return positionColorShader;
    }

    /** getParticleShader */
    public static ShaderInstance m_172829_() {
        return particleShader;
    }

    /** getRendertypeCutoutShader */
    public static ShaderInstance m_172646_() {
        return rendertypeCutoutShader;
    }
}
