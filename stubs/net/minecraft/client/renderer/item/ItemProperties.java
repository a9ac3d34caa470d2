// Stand-in for Minecraft's ItemProperties (stubs/): keeps the registered model properties so they can be evaluated.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    /** register */
    public static void register(Item item, ResourceLocation name, ItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
    }

    /** getProperty */
    @Nullable
    public static ItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        // Only per-item entries are searched; vanilla first checks generic properties shared by
        // all items.
        Map<ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(item);
        return map == null ? null : map.get(name);
    }

    /** Host: the property's value for this stack as the item model would read it, or 0 when it is not registered. */
    public static float evaluate(ItemStack stack, ResourceLocation name, @Nullable ClientLevel level,
                                 @Nullable LivingEntity entity, int seed) {
        ItemPropertyFunction property = m_117829_(stack.m_41720_(), name);
        return property == null ? 0.0f : property.m_141951_(stack, level, entity, seed);
    }
}
