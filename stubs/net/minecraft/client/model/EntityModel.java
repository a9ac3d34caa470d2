// Stand-in for Minecraft's EntityModel (stubs/): only the type the mod's generics name.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
