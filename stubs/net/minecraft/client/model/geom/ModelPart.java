// Stand-in for Minecraft's ModelPart (stubs/): only the members the mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
