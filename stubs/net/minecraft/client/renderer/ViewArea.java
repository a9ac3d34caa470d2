// Stand-in for Minecraft's ViewArea (stubs/): no compiled chunk sections exist here.
package net.minecraft.client.renderer;

import com.selmerix.flashlightmod.mixin.ViewAreaAccessor;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;

public class ViewArea implements ViewAreaAccessor {
    /** getRenderChunkAt (the accessor mixin's target): no section is built in the stand-in */
    @Override
    public ChunkRenderDispatcher.RenderChunk invokeGetRenderChunkAt(BlockPos pos) {
        return null;
    }
}
