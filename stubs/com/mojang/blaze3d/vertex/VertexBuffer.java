// Stand-in for Minecraft's VertexBuffer (stubs/): a real VAO + VBO holding position + colour vertices.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class VertexBuffer {
    private int vertexBufferId = -1;
    private int arrayObjectId = -1;
    private int vertexCount;
    private int glMode = GL11.GL_TRIANGLES;

    /** bind */
    public void m_85921_() {
        if (arrayObjectId == -1) {
            arrayObjectId = GL30.glGenVertexArrays();
            vertexBufferId = GL15.glGenBuffers();
        }
        GL30.glBindVertexArray(arrayObjectId);
    }

    /** unbind */
    public static void m_85931_() {
        GL30.glBindVertexArray(0);
    }

    /** upload: the buffer must be bound. Quads are split into triangles. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        float[] data = buffer.vertices;
        int count = buffer.vertexCount;
        // Quads are expanded into six vertices each instead of being drawn through an index buffer
        // as in Minecraft: 8 vertices become 12, in the order 0,1,2,2,3,0 and 4,5,6,6,7,4, and
        // leftover vertices that make no full quad are dropped.
        if (buffer.mode == VertexFormat.Mode.QUADS) {
            int quads = count / 4;
            float[] tri = new float[quads * 6 * 7];
            int[] order = {0, 1, 2, 2, 3, 0};
            for (int q = 0; q < quads; q++) {
                for (int k = 0; k < 6; k++) {
                    System.arraycopy(data, (q * 4 + order[k]) * 7, tri, (q * 6 + k) * 7, 7);
                }
            }
            data = tri;
            count = quads * 6;
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_DYNAMIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Attributes 0 and 1 are always position and colour at a 28-byte stride, whatever the
        // batch's format.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, 28, 12L);
        vertexCount = count;
        glMode = buffer.mode.f_166946_;
    }

    /** draw: with whatever program is in use */
    public void m_166882_() {
        if (vertexCount > 0) GL11.glDrawArrays(glMode, 0, vertexCount);
    }

    /** drawWithShader: sets the shader's standard uniforms and samplers from RenderSystem, then draws. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        for (int i = 0; i < 12; i++) {
            shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        }
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_173310_ != null) shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        if (shader.f_173319_ != null) shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
        if (shader.f_173318_ != null) shader.f_173318_.m_5985_(RenderSystem.getShaderLineWidth());
        if (shader.f_267422_ != null) shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
        // No ScreenSize value is set, whereas Minecraft's drawWithShader fills it from the window
        // size.
        RenderSystem.setupShaderLights(shader);
        shader.m_173363_();
        m_166882_();
        shader.m_173362_();
    }

    /** close */
    public void close() {
        if (vertexBufferId >= 0) GL15.glDeleteBuffers(vertexBufferId);
        if (arrayObjectId >= 0) GL30.glDeleteVertexArrays(arrayObjectId);
        vertexBufferId = arrayObjectId = -1;
    }
}
