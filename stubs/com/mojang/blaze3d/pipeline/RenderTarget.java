// Stand-in for Minecraft's RenderTarget (stubs/): only the members the mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
