// Stand-in for Minecraft's Fluid (stubs/): a marker type for fluid tags.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
