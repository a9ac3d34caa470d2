// Stand-in for Minecraft's RenderSystem (stubs/): the static state the mod reads and sets; GL state changes are real GL calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public class RenderSystem {
    private static Thread renderThread;
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static Matrix4f textureMatrix = new Matrix4f();
    private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] shaderFogColor = {0.0f, 0.0f, 0.0f, 0.0f};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0f;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static float shaderGlintAlpha = 1.0f;
    private static float shaderGameTime;
    private static float shaderLineWidth = 1.0f;
    private static final int[] shaderTextures = new int[12];
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};
    private static ShaderInstance shader;

    /** Marks the calling thread as the render thread (the host calls this once the window exists). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        // Until initRenderThread runs, every thread counts as the render thread; Minecraft only
        // compares with its recorded render thread, so an unset one gives false.
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /**
     * This and the other GL setters here call GL directly on every call, without the render-thread
     * assertion and the GlStateManager state cache that Minecraft goes through.
     */
    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void defaultBlendFunc() {
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean flag) {
        GL11.glDepthMask(flag);
    }

    public static void viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    /** As vanilla: the width is a shader uniform (LineWidth), not GL line state. */
    public static void lineWidth(float width) {
        shaderLineWidth = width;
    }

    public static float getShaderLineWidth() {
        return shaderLineWidth;
    }

    public static void activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    /** Records the texture for sampler slot i; ShaderInstance binds it when the shader is applied. */
    public static void setShaderTexture(int slot, int textureId) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = textureId;
        }
    }

    /** Loads the texture through the texture manager and records it for sampler slot i. */
    public static void setShaderTexture(int slot, ResourceLocation location) {
        setShaderTexture(slot, Minecraft.m_91087_().m_91097_().m_118506_(location).m_117963_());
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < shaderTextures.length ? shaderTextures[slot] : 0;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // The supplier runs at once on whatever thread calls, whereas Minecraft queues the call
        // for the render thread when it comes from elsewhere.
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    /** The live array, as in vanilla: callers that keep it must copy it. */
    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        shaderFogColor[0] = r;
        shaderFogColor[1] = g;
        shaderFogColor[2] = b;
        shaderFogColor[3] = a;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static float getShaderGlintAlpha() {
        return shaderGlintAlpha;
    }

    public static void setShaderGameTime(long gameTime, float partialTick) {
        shaderGameTime = ((gameTime % 24000L) + partialTick) / 24000.0f;
    }

    public static float getShaderGameTime() {
        return shaderGameTime;
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        shaderLightDirections[0].set(light0);
        shaderLightDirections[1].set(light1);
    }

    /** Writes the two light directions into the shader's Light0_Direction / Light1_Direction, if it has them. */
    public static void setupShaderLights(ShaderInstance instance) {
        if (instance.f_173313_ != null) {
            instance.f_173313_.m_5889_(shaderLightDirections[0].x(), shaderLightDirections[0].y(), shaderLightDirections[0].z());
        }
        if (instance.f_173314_ != null) {
            instance.f_173314_.m_5889_(shaderLightDirections[1].x(), shaderLightDirections[1].y(), shaderLightDirections[1].z());
        }
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    /** Copies the top of the model-view stack into the model-view matrix that shaders get. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }
}
