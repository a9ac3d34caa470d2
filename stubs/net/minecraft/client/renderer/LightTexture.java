// Stand-in for Minecraft's LightTexture (stubs/): packed light helpers and a full-bright lightmap bound on sampler 2.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class LightTexture implements AutoCloseable {
    private int textureId = -1;

    /** pack */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block */
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    /** sky */
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    /** turnOnLightLayer */
    public void m_109896_() {
        // The lightmap here is a fixed all-white 16x16 texture, so every packed light value
        // samples full brightness; Minecraft's lightmap is a dynamic texture that it refreshes
        // from the level's sky and block light.
        if (textureId == -1) {
            ByteBuffer white = BufferUtils.createByteBuffer(16 * 16 * 4);
            while (white.hasRemaining()) white.put((byte) 0xFF);
            white.flip();
            textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, white);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        }
        RenderSystem.setShaderTexture(2, textureId);
    }

    /** turnOffLightLayer */
    public void m_109891_() {
        RenderSystem.setShaderTexture(2, 0);
    }

    @Override
    public void close() {
        if (textureId != -1) GL11.glDeleteTextures(textureId);
        textureId = -1;
    }
}
