// Stand-in for Minecraft's ViewArea (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
