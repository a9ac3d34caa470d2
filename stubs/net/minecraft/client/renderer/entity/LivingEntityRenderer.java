// Stand-in for Minecraft's LivingEntityRenderer (stubs/): only the members the mod calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
