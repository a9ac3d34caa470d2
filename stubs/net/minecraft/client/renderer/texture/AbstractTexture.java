// Stand-in for Minecraft's AbstractTexture (stubs/): a GL texture id.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;

    /** getId: creates the GL texture on first use */
    public int m_117963_() {
        if (f_117950_ == -1) {
            f_117950_ = GL11.glGenTextures();
        }
        return f_117950_;
    }

    /** releaseId */
    public void m_117964_() {
        if (f_117950_ != -1) {
            GL11.glDeleteTextures(f_117950_);
            f_117950_ = -1;
        }
    }

    @Override
    public void close() {
        m_117964_();
    }
}
