// Stand-in for Minecraft's FluidState (stubs/): the fluid at a block; this world holds no fluids.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class FluidState {

    /** The empty state (no fluid). */
    public static final FluidState EMPTY = new FluidState(Set.of());

    private final Set<TagKey<Fluid>> tags;

    public FluidState(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) { return tags.contains(tag); }

}
