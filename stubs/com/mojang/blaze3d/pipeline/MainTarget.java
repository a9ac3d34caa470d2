// Stand-in for Minecraft's MainTarget (stubs/): the game's main framebuffer (colour + depth textures).
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        m_83950_(width, height, true);
    }
}
