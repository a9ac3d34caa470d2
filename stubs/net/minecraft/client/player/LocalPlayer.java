// Stand-in for Minecraft's LocalPlayer (stubs/): only the members the mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
