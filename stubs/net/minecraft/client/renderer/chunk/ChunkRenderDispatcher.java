// Stand-in for Minecraft's ChunkRenderDispatcher (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
}
