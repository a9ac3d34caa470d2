// Stand-in for Minecraft's LevelRenderer (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
