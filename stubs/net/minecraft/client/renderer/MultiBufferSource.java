// Stand-in for Minecraft's MultiBufferSource (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
