// Stand-in for Minecraft's ChunkSource (stubs/): looks up loaded chunks.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {

    /** getChunkNow(x, z): null when not loaded. */
    public abstract LevelChunk m_7131_(int x, int z);
}
