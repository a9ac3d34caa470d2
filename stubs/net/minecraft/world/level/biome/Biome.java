// Stand-in for Minecraft's Biome (stubs/): a plain marker; biomes are not rebuilt.
package net.minecraft.world.level.biome;

public class Biome {
}
