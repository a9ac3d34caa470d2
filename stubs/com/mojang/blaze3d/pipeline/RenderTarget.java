// Stand-in for Minecraft's RenderTarget (stubs/): a real framebuffer with a colour texture and a depth texture.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    /** viewWidth */
    public int f_83917_;
    /** viewHeight */
    public int f_83918_;
    /** useDepth */
    public final boolean f_83919_;
    /** frameBufferId */
    public int f_83920_ = -1;
    /** colorTextureId */
    protected int f_83923_ = -1;
    /** depthBufferId (a depth texture) */
    protected int f_83924_ = -1;
    private final float[] clearChannels = {1.0f, 1.0f, 1.0f, 0.0f};

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /** resize */
    public void m_83941_(int width, int height, boolean clearError) {
        m_83930_();
        m_83950_(width, height, clearError);
    }

    /** destroyBuffers */
    public void m_83930_() {
        m_83970_();
        if (f_83924_ > -1) {
            GL11.glDeleteTextures(f_83924_);
            f_83924_ = -1;
        }
        if (f_83923_ > -1) {
            GL11.glDeleteTextures(f_83923_);
            f_83923_ = -1;
        }
        if (f_83920_ > -1) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    /** createBuffers */
    public void m_83950_(int width, int height, boolean clearError) {
        f_83917_ = width;
        f_83918_ = height;
        f_83915_ = width;
        f_83916_ = height;
        f_83920_ = GL30.glGenFramebuffers();
        f_83923_ = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, f_83923_);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, f_83923_, 0);
        if (f_83919_) {
            f_83924_ = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, f_83924_);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, f_83924_, 0);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // Throws an IllegalStateException with the raw status in hex, where Minecraft's check
            // throws a RuntimeException naming the incomplete cause.
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        m_83954_(clearError);
        m_83970_();
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /** clear: colour and (with depth) depth, to the clear colour and depth 1. */
    public void m_83954_(boolean clearError) {
        m_83947_(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        int bits = GL11.GL_COLOR_BUFFER_BIT;
        if (f_83919_) {
            GL11.glClearDepth(1.0);
            GL11.glDepthMask(true);
            bits |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        GL11.glClear(bits);
        if (clearError) {
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }
        }
        m_83970_();
    }

    /** bindWrite: binds this framebuffer for drawing (and reading), optionally setting the viewport. */
    public void m_83947_(boolean setViewport) {
        // Binds at once on whichever thread calls it, whereas Minecraft's bindWrite records the
        // bind as a render call when it is called off the render thread.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) {
            GL11.glViewport(0, 0, f_83917_, f_83918_);
        }
    }

    /** unbindWrite */
    public void m_83970_() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** bindRead: binds the colour texture. */
    public void m_83956_() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, f_83923_);
    }

    /** unbindRead */
    public void m_83963_() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** getColorTextureId */
    public int m_83975_() {
        return f_83923_;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return f_83924_;
    }
}
