// Stand-in for Minecraft's LightLayer (stubs/).
package net.minecraft.world.level;

public enum LightLayer {

    SKY,
    BLOCK
}
