// Stand-in for Minecraft's Holder (stubs/): a registered value's key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface Holder<T> {

    /** unwrapKey() */
    Optional<ResourceKey<T>> m_203543_();
}
