// Stand-in for Minecraft's Window (stubs/): a real hidden GLFW window with an OpenGL 4.3 core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public class Window {
    private final long handle;
    private int framebufferWidth;
    private int framebufferHeight;
    private double guiScale = 1.0;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /** Opens a hidden window of the given framebuffer size and makes its GL 4.3 core context current. */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised (is DISPLAY set?)");
        }
        GLFW.glfwDefaultWindowHints();
        // The window is never shown here, unlike Minecraft's game window, which is made visible.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        // Asks for an OpenGL 4.3 core context, whereas Minecraft asks for 3.2 core, so a driver
        // without 4.3 fails at window creation below.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("Could not create a GLFW window with an OpenGL 4.3 core context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        // The requested size is taken as the framebuffer size without asking GLFW, unlike
        // Minecraft, which reads glfwGetFramebufferSize; on a scaled display the two can differ.
        framebufferWidth = width;
        framebufferHeight = height;
        m_85378_(1.0);
    }

    public long getWindow() {
        return handle;
    }

    public String glVersion() {
        return GL11.glGetString(GL11.GL_VERSION) + " / " + GL11.glGetString(GL11.GL_RENDERER);
    }

    /** getWidth (framebuffer) */
    public int m_85441_() {
        return framebufferWidth;
    }

    /** getHeight (framebuffer) */
    public int m_85442_() {
        return framebufferHeight;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }

    /** setGuiScale: also recomputes the gui-scaled size. */
    public void m_85378_(double scale) {
        guiScale = scale;
        int w = (int) (framebufferWidth / scale);
        int h = (int) (framebufferHeight / scale);
        guiScaledWidth = framebufferWidth / scale > w ? w + 1 : w;
        guiScaledHeight = framebufferHeight / scale > h ? h + 1 : h;
    }

    /** Resizes the framebuffer size this window reports (the window itself stays hidden). */
    public void resize(int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
        GLFW.glfwSetWindowSize(handle, width, height);
        m_85378_(guiScale);
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
