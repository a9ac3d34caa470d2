// Stand-in for Minecraft's ResourceProvider (stubs/): looks up one resource by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {

    /** getResource(id) */
    Optional<Resource> m_213713_(ResourceLocation id);
}
