// Stand-in for Minecraft's MultiBufferSource (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /** endBatch: nothing is batched by the stand-in renderers */
        public void m_109911_() {
        }
    }
}
