// Stand-in for Forge's IEventBus (stubs/): the members the mod and the host call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** A Class registers its static @SubscribeEvent methods; any other object its instance methods. */
    void register(Object target);

    /** The event type is read from the listener's generic type (lambda or method reference). */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer);

    /** Delivers the event to the listeners of its type and supertypes; returns whether it was cancelled. */
    boolean post(Event event);
}
