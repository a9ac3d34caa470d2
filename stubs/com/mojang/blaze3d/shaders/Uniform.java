// Stand-in for Minecraft's Uniform (stubs/): only the members the mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
