// Stand-in for Minecraft's InputConstants (stubs/): only the members the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
