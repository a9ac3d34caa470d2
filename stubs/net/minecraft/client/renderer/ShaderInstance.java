// Stand-in for Minecraft's ShaderInstance (stubs/): only the members the mod calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
