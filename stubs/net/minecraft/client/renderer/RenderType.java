// Stand-in for Minecraft's RenderType (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
