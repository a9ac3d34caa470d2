// Stand-in for Minecraft's GameRenderer (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
