// Stand-in for Minecraft's Particle (stubs/): only the members the mod calls.
package net.minecraft.client.particle;

public class Particle {
}
