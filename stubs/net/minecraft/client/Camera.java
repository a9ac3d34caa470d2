// Stand-in for Minecraft's Camera (stubs/): only the members the mod calls.
package net.minecraft.client;

public class Camera {
}
