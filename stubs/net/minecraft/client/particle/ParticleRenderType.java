// Stand-in for Minecraft's ParticleRenderType (stubs/): only the members the mod calls.
package net.minecraft.client.particle;

public class ParticleRenderType {
}
