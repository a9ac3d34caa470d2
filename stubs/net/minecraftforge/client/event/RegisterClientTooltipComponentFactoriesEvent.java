// Stand-in for Forge's RegisterClientTooltipComponentFactoriesEvent (stubs/): posted on the mod bus; maps
// tooltip data to its client component.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientTooltipComponentFactoriesEvent extends Event {

    private static final Map<Class<?>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new ConcurrentHashMap<>();

    public RegisterClientTooltipComponentFactoriesEvent() {
    }

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (FACTORIES.putIfAbsent(type, c -> factory.apply((T) c)) != null) {
            throw new IllegalStateException("Duplicate tooltip component factory for " + type.getName());
        }
    }

    /** Host hook: the client component for a tooltip image, from the factory registered for its class (or a superclass). */
    public static ClientTooltipComponent create(TooltipComponent component) {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            Function<TooltipComponent, ClientTooltipComponent> f = FACTORIES.get(c);
            if (f != null) {
                return f.apply(component);
            }
        }
        throw new IllegalArgumentException("Unknown TooltipComponent " + component.getClass().getName());
    }
}
