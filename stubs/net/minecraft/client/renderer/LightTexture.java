// Stand-in for Minecraft's LightTexture (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
