// Stand-in for Minecraft's BlockEntity (stubs/): only the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {

    protected final BlockPos f_58858_;
    protected boolean f_58859_;

    protected BlockEntity(BlockPos pos) {
        this.f_58858_ = pos;
    }

    /** getBlockPos() */
    public BlockPos m_58899_() { return f_58858_; }

    /** isRemoved() */
    public boolean m_58901_() { return f_58859_; }

    /** Forge: the box used for render culling; the block's own cube. */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}
