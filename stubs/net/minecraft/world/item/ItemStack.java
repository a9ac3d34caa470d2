// Stand-in for Minecraft's ItemStack (stubs/): only the members the mod and the host call. An item,
// a count and an optional NBT tag; saved and loaded by registry id; Forge capabilities come from
// Item.initCapabilities, created once per stack.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack implements ICapabilityProvider {

    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty() */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem(): AIR for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getCount(): 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount(n) */
    public void m_41764_(int n) {
        if (this != f_41583_) count = n;
    }

    /** grow(n) */
    public void m_41769_(int n) {
        m_41764_(count + n);
    }

    /** shrink(n) */
    public void m_41774_(int n) {
        m_41764_(count - n);
    }

    /** getMaxStackSize() */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** isStackable() */
    public boolean m_41753_() {
        return m_41741_() > 1;
    }

    /** getTag(): null when the stack has none. */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag() */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** copy(): same item, count and a deep copy of the tag. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        // Capability state is not carried over: the copy makes its own on first use, while Forge
        // passes the original's along.
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** copyWithCount(n) */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(n);
        return copy;
    }

    /** split(n): takes up to n off this stack into a new one. */
    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** save(nbt): "id", "Count" and "tag". */
    public CompoundTag m_41739_(CompoundTag nbt) {
        // No "ForgeCaps" entry is written, unlike Forge, so capability state does not survive save
        // and load.
        ResourceLocation id = m_41619_() ? null : ForgeRegistries.ITEMS.getKey(item);
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) m_41613_());
        if (tag != null && !m_41619_()) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    /** of(nbt): the stack saved by save(); EMPTY for an unknown item. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = nbt.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    /** isSameItemSameTags(a, b) */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        // Capabilities are not compared; Forge also requires them to be compatible.
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    /** matches(a, b): same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    /** getHoverName() */
    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    /** getTooltipLines(player, flag): the name, then the item's own lines. */
    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }

    /** getTooltipImage() */
    public Optional<TooltipComponent> m_150921_() {
        return m_41720_().m_142422_(this);
    }

    /** isBarVisible() */
    public boolean m_150947_() {
        return m_41720_().m_142522_(this);
    }

    /** getBarWidth() */
    public int m_150948_() {
        return m_41720_().m_142158_(this);
    }

    /** getBarColor() */
    public int m_150949_() {
        return m_41720_().m_142159_(this);
    }

    /** use(level, player, hand) */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** overrideStackedOnOther(slot, action, player): this (the cursor) clicked onto the slot. */
    public boolean m_150926_(Slot slot, ClickAction action, Player player) {
        return m_41720_().m_142207_(this, slot, action, player);
    }

    /** overrideOtherStackedOnMe(other, slot, action, player, cursor): other (the cursor) clicked onto this. */
    public boolean m_150932_(ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess cursor) {
        return m_41720_().m_142305_(this, other, slot, action, player, cursor);
    }

    /** Forge: the capability from the item's provider (made on first use, once per stack). */
    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // Made on first query and without Forge's attach-capabilities event, so capabilities
        // attached by other mods never appear.
        if (!capabilitiesMade) {
            capabilitiesMade = true;
            if (!m_41619_()) capabilities = item.initCapabilities(this, null);
        }
        return capabilities == null ? LazyOptional.empty() : capabilities.getCapability(cap, side);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
