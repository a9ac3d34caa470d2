// Stand-in for Minecraft's ParticleEngine (stubs/): only the members the mod calls.
package net.minecraft.client.particle;

public class ParticleEngine {
}
