// Stand-in for Minecraft's missing texture (stubs/): the 16x16 magenta/black checkerboard, as a GL texture.
package net.minecraft.client.renderer.texture;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Minecraft's MissingTextureAtlasSprite is not an AbstractTexture; it hands out a separate
 * texture, while here the class itself is the GL texture.
 */
public class MissingTextureAtlasSprite extends AbstractTexture {
    public MissingTextureAtlasSprite() {
        ByteBuffer pixels = BufferUtils.createByteBuffer(16 * 16 * 4);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                boolean magenta = (x < 8) ^ (y < 8);
                pixels.put((byte) (magenta ? 0xF8 : 0)).put((byte) 0).put((byte) (magenta ? 0xF8 : 0)).put((byte) 0xFF);
            }
        }
        pixels.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, m_117963_());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }
}
