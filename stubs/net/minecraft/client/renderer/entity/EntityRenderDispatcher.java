// Stand-in for Minecraft's EntityRenderDispatcher (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
