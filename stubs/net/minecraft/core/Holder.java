// Stand-in for Minecraft's Holder (stubs/): a value with its registry key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    /** value() */
    T m_203334_();

    /** unwrapKey() */
    Optional<ResourceKey<T>> m_203543_();

    /** A holder for a registered value. */
    static <T> Holder<T> reference(ResourceKey<T> key, T value) {
        return new Holder<>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        };
    }
}
