// Stand-in for Minecraft's Item (stubs/): the members the mod calls and overrides, with vanilla's
// (and Forge's IForgeItem) default behaviour.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {

    public static class Properties {

        int maxStackSize = 64;

        /** stacksTo(n) */
        public Properties m_41487_(int n) {
            this.maxStackSize = n;
            return this;
        }
    }

    private final int maxStackSize;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() { return this; }

    /** getMaxStackSize() */
    public int m_41459_() { return maxStackSize; }

    /** getDescriptionId(): "item.<namespace>.<path>" from the item registry. */
    public String m_5524_() {
        if (descriptionId == null) {
            if (this == Items.f_41852_) return descriptionId = "block.minecraft.air";
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            // Minecraft gives "item.unregistered_sadface" and caches it; here nothing is cached,
            // so a later registration changes the id.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescriptionId(stack) */
    public String m_5671_(ItemStack stack) { return m_5524_(); }

    /** getName(stack) */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    /** use(level, player, hand): passes by default. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // No food case: Minecraft's default starts eating an edible item.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** appendHoverText(stack, level, lines, flag): adds nothing by default. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {}

    /** overrideStackedOnOther(stack, slot, action, player): this stack (the cursor) clicked onto a slot. */
    public boolean m_142207_(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }

    /** overrideOtherStackedOnMe(stack, other, slot, action, player, cursor): another stack clicked onto this one. */
    public boolean m_142305_(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player,
                             SlotAccess cursor) {
        return false;
    }

    /** getTooltipImage(stack) */
    public Optional<TooltipComponent> m_142422_(ItemStack stack) { return Optional.empty(); }

    /** isBarVisible(stack): items here carry no durability, so no bar. */
    public boolean m_142522_(ItemStack stack) { return false; }

    /** getBarWidth(stack): full width without damage. */
    public int m_142158_(ItemStack stack) { return 13; }

    /** getBarColor(stack): green at full durability. */
    public int m_142159_(ItemStack stack) { return Mth.m_14169_(1.0f / 3.0f, 1.0f, 1.0f); }

    /** Forge: capabilities of a new stack of this item; none by default. */
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) { return null; }

    /** Forge: whether the held item's swap animation plays; any other stack object replays it. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    /** Forge: client-side rendering extensions; none by default. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    @Override
    public String toString() {
        // Minecraft prints only the path ("stone"); here the full id ("minecraft:stone").
        ResourceLocation id = this == Items.f_41852_ ? new ResourceLocation("air") : ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
