// Stand-in for Minecraft's ItemProperties (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
