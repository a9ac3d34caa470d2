// Stand-in for Minecraft's KeyMapping (stubs/): only the members the mod calls.
package net.minecraft.client;

public class KeyMapping {
}
