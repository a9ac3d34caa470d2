package com.selmerix.flashlightmod.item;

import com.selmerix.flashlightmod.config.FlashlightConfig;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * A capacity-based battery that can be inserted into a Flashlight.
 * Energy is stored in the ItemStack's NBT tag under "BatteryEnergy".
 * Exposed as a Forge Energy capability so it works with standard
 * energy systems from other mods.
 */
public class BatteryItem extends Item {

    /**
     * NBT key for the stored energy; readTag and writeTag in the capability use the same key, so
     * renaming it here leaves that path out of step.
     */
    private static final String TAG_ENERGY = "BatteryEnergy";

    public BatteryItem(Properties properties) {
        // Batteries stack to 16, but energy lives in the stack's NBT, so every battery in one
        // stack shares a single charge value; the energy storage therefore moves energy only for a
        // lone battery.
        super(properties.m_41487_(16));
    }

    // ------------------------------------------------------------------ //
    //  Energy helpers
    // ------------------------------------------------------------------ //

    public static int getMaxEnergy() {
        return FlashlightConfig.MAX_ENERGY.get();
    }

    /**
     * A missing tag reads as full, so a freshly crafted battery with no NBT reports the configured
     * maximum. An empty stack or a non-battery reports 0.
     */
    public static int getEnergyStored(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BatteryItem)) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_ENERGY)) return getMaxEnergy(); // fresh battery = full
        return Math.min(tag.m_128451_(TAG_ENERGY), getMaxEnergy());
    }

    /**
     * Clamped to 0..max, so an overdraw or overfill never stores a negative or over-capacity
     * value.
     */
    public static void setEnergyStored(ItemStack stack, int energy) {
        stack.m_41784_().m_128405_(TAG_ENERGY,
                Mth.m_14045_(energy, 0, getMaxEnergy()));
    }

    /** Extract energy directly from the battery ItemStack in place. */
    public static int extractEnergyDirect(ItemStack stack, int amount) {
        // Returns what was actually taken, which is less than amount when the charge runs short.
        // For example, 30 stored and 50 requested returns 30 and leaves 0.
        int stored = getEnergyStored(stack);
        int extracted = Math.min(stored, amount);
        if (extracted > 0) setEnergyStored(stack, stored - extracted);
        return extracted;
    }

    // ------------------------------------------------------------------ //
    //  Tooltip
    // ------------------------------------------------------------------ //

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        int stored = getEnergyStored(stack);
        int max    = getMaxEnergy();
        tooltip.add(Component.m_237110_(
                "flashlightmod.tooltip.battery_energy", stored, max)
                .m_130940_(ChatFormatting.GOLD));

        // Widened to long before multiplying so stored * 100 cannot overflow int for large
        // configured capacities. For example, 750 of 1000 gives 75.
        int pct = (int) ((long) stored * 100 / max);
        ChatFormatting color = pct > 50 ? ChatFormatting.GREEN
                             : pct > 20 ? ChatFormatting.YELLOW
                             : ChatFormatting.RED;
        tooltip.add(Component.m_237110_(
                "flashlightmod.tooltip.battery_charged_pct", pct)
                .m_130940_(color));
    }

    // ------------------------------------------------------------------ //
    //  Bar display (like durability)
    // ------------------------------------------------------------------ //

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar is hidden only at full charge, which includes the untagged fresh state.
        return getEnergyStored(stack) < getMaxEnergy();
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // 13 is the bar's full pixel width. For example, half charge gives round(6.5) = 7.
        return Math.round(13f * getEnergyStored(stack) / getMaxEnergy());
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The hue runs from 0 (red) when empty to 1/3 (green) when full, at full saturation and
        // brightness.
        float chargeFraction = (float) getEnergyStored(stack) / getMaxEnergy();
        return Mth.m_14169_(chargeFraction / 3f, 1f, 1f);
    }

    // ------------------------------------------------------------------ //
    //  Capability (so other mods / IEnergyStorage consumers can use it)
    // ------------------------------------------------------------------ //

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // A new provider is built per stack, and it reads that stack's NBT live, so energy changed
        // through the static helpers is seen here too.
        return new BatteryEnergyProvider(stack);
    }

    /** Simple IEnergyStorage backed by the ItemStack NBT. */
    private static class BatteryEnergyProvider implements ICapabilityProvider {

        private final ItemStack stack;
        private final LazyOptional<IEnergyStorage> energyOptional;

        BatteryEnergyProvider(ItemStack stack) {
            this.stack = stack;
            // The storage reads the tag on every call instead of caching it, so changes from
            // setEnergyStored or extractEnergyDirect are never stale.
            this.energyOptional = LazyOptional.of(() -> new IEnergyStorage() {
                @Override
                public int receiveEnergy(int maxReceive, boolean simulate) {
                    // One battery's worth would otherwise fill every battery in the stack.
                    if (stack.m_41613_() > 1) return 0;
                    int stored = readTag();
                    int max    = getMaxEnergy();
                    // max - stored caps insertion at the remaining room. A simulated call computes
                    // the same amount but writes nothing.
                    int received = Math.min(maxReceive, max - stored);
                    if (!simulate && received > 0) writeTag(stored + received);
                    return received;
                }

                @Override
                public int extractEnergy(int maxExtract, boolean simulate) {
                    if (stack.m_41613_() > 1) return 0;
                    int stored = readTag();
                    int extracted = Math.min(maxExtract, stored);
                    if (!simulate && extracted > 0) writeTag(stored - extracted);
                    return extracted;
                }

                @Override public int  getEnergyStored()    { return readTag(); }
                @Override public int  getMaxEnergyStored() { return getMaxEnergy(); }
                @Override public boolean canExtract()      { return true; }
                @Override public boolean canReceive()      { return true; }

                private int readTag() {
                    CompoundTag tag = stack.m_41783_();
                    // Keeps the same "missing tag means full" rule as BatteryItem.getEnergyStored,
                    // so both paths agree on an untagged battery.
                    return (tag != null && tag.m_128441_(TAG_ENERGY))
                            ? Math.min(tag.m_128451_(TAG_ENERGY), getMaxEnergy()) : getMaxEnergy();
                }
                private void writeTag(int energy) {
                    stack.m_41784_().m_128405_(TAG_ENERGY, Mth.m_14045_(energy, 0, getMaxEnergy()));
                }
            });
        }

        @Nonnull
        @Override
        public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
            // Only the Forge energy capability is exposed; every other capability comes back
            // empty.
            return cap == ForgeCapabilities.ENERGY ? energyOptional.cast()
                                                   : LazyOptional.empty();
        }
    }
}
