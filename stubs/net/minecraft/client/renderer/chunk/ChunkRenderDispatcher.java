// Stand-in for Minecraft's ChunkRenderDispatcher (stubs/): only the nested types and members the mod calls; nothing is compiled.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

public class ChunkRenderDispatcher {
    public static class CompiledChunk {
        /** UNCOMPILED */
        public static final CompiledChunk f_112748_ = new CompiledChunk();

        /** isEmpty(layer) */
        public boolean m_112758_(RenderType layer) {
            // Every layer reads as empty; vanilla is false for layers holding geometry.
            return true;
        }
    }

    public class RenderChunk {
        private final BlockPos origin;
        private CompiledChunk compiled = CompiledChunk.f_112748_;

        public RenderChunk(BlockPos origin) {
            this.origin = origin;
        }

        /** getOrigin */
        public BlockPos m_112839_() {
            return origin;
        }

        /** getCompiledChunk */
        public CompiledChunk m_112835_() {
            return compiled;
        }

        /** compileSync: there is no chunk mesher here, the section stays empty */
        public void m_200439_(RenderRegionCache cache) {
            compiled = new CompiledChunk();
        }

        /** getBuffer */
        public VertexBuffer m_112807_(RenderType layer) {
            return new VertexBuffer();
        }
    }
}
