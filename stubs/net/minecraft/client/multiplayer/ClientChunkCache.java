// Stand-in for Minecraft's ClientChunkCache (stubs/): the client's loaded chunks (none are kept here).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    /** getChunk(x, z, status, load): the plain scene has no block chunks */
    @Override
    public LevelChunk m_7131_(int x, int z) {
        // This always returns null; Minecraft gives an empty chunk when asked to load one that
        // isn't there.
        return null;
    }
}
