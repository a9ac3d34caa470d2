// Stand-in for Minecraft's Registry (stubs/): a marker type for registry keys; Forge's registries do the work.
package net.minecraft.core;

public interface Registry<T> {
}
