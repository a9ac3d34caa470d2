// Stand-in for Minecraft's ChunkAccess (stubs/): a chunk column.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {

    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    /** getPos() */
    public ChunkPos m_7697_() { return chunkPos; }
}
