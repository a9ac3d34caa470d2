// Stand-in for Minecraft's Tesselator (stubs/): only the members the mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
