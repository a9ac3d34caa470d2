// Stand-in for Minecraft's Window (stubs/): only the members the mod calls.
package com.mojang.blaze3d.platform;

public class Window {
}
