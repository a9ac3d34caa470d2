// Stand-in for Minecraft's ItemPropertyFunction (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.item;

public interface ItemPropertyFunction {
}
