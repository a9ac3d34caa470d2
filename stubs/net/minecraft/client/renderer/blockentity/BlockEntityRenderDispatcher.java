// Stand-in for Minecraft's BlockEntityRenderDispatcher (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
