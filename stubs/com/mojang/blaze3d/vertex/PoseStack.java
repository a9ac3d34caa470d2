// Stand-in for Minecraft's PoseStack (stubs/): only the members the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
