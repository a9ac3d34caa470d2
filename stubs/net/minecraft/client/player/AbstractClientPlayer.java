// Stand-in for Minecraft's AbstractClientPlayer (stubs/): only the members the mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
