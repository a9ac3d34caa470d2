// Stand-in for Minecraft's EntityRenderer (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer {
}
