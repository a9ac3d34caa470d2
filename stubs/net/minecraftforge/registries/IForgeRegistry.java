// Stand-in for Forge's IForgeRegistry (stubs/): a registry of objects by id.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> extends Iterable<T> {

    ResourceKey<Registry<T>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(ResourceLocation key, T value);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(T value);

    /** The value under key, or null. */
    T getValue(ResourceLocation key);

    /** The id of value, or null. */
    ResourceLocation getKey(T value);

    Set<ResourceLocation> getKeys();

    Collection<T> getValues();

    Set<Map.Entry<ResourceLocation, T>> getEntries();
}
