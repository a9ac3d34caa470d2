// Stand-in for Minecraft's GameRenderer (stubs/): the main camera, the light texture and the projection; vanilla drawing is not rebuilt.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    /** Core shaders: vanilla's are not loaded here, so these stay null unless the host sets them. */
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

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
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
