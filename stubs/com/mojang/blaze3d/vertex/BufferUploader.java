// Stand-in for Minecraft's BufferUploader (stubs/): only the members the mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
