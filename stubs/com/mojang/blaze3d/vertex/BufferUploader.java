// Stand-in for Minecraft's BufferUploader (stubs/): draws a finished batch with the current shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

public class BufferUploader {
    private static VertexBuffer shared;

    /** drawWithShader: uploads into a shared buffer and draws it with RenderSystem's shader and matrices. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null || buffer.vertexCount() == 0) return;
        if (shared == null) shared = new VertexBuffer();
        shared.m_85921_();
        shared.m_231221_(buffer);
        shared.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.m_85931_();
    }
}
