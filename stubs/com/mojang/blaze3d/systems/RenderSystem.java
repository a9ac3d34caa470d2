// Stand-in for Minecraft's RenderSystem (stubs/): only the members the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
