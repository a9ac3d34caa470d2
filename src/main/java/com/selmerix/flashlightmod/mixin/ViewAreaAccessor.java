/*
 * Exposes ViewArea's private getRenderChunkAt through a Mixin invoker, so code holding a ViewArea
 * cast to this interface can fetch the render chunk for a block position.
 */
package com.selmerix.flashlightmod.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface ViewAreaAccessor {

    @Invoker("getRenderChunkAt")
    ChunkRenderDispatcher.RenderChunk invokeGetRenderChunkAt(BlockPos pos);
}
