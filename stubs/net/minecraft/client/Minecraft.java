// Stand-in for Minecraft's Minecraft (stubs/): only the members the mod calls.
package net.minecraft.client;

public class Minecraft {
}
