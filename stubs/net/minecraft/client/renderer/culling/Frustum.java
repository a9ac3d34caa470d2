// Stand-in for Minecraft's Frustum (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
