// Stand-in for Minecraft's EntityRenderer (stubs/): the mod's mixin target; vanilla entity drawing is not rebuilt.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
}
