// Stand-in for Minecraft's RenderRegionCache (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
