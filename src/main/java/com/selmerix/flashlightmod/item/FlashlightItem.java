/*
 * Keeps the flashlight's on/off flag and an optional inserted battery in the stack's NBT, with the
 * battery saved as a whole serialized item under TAG_BATTERY_SLOT. A right-click in an inventory
 * slot ejects the battery onto an empty cursor or, when batteries are required by config, inserts
 * one battery from the cursor and swaps out any old one. getBatteryInSlot decodes a new stack from
 * the tag on every call, so code that changes a battery's charge, like consumeEnergy, must write
 * it back afterwards. Tooltips show on/off status and, only when batteries are required, the
 * charge and a battery preview; while on, first-person rendering hands the current hand pose to
 * GlassPositionManager.
 */
package com.selmerix.flashlightmod.item;

import com.selmerix.flashlightmod.client.render.GlassPositionManager;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;

/**
 * The Flashlight item.
 *
 * State is stored in the ItemStack's NBT:
 *   "IsOn"        – boolean, whether the light beam is active
 *   "BatterySlot" – compound tag holding the inserted BatteryItem (absent if no battery)
 *
 * When the config option requireBatteryToFunction is enabled, a BatteryItem
 * can be inserted and supplies the energy.
 */
public class FlashlightItem extends Item {

    private static final String TAG_IS_ON      = "IsOn";
    public  static final String TAG_BATTERY_SLOT = "BatterySlot";

    public FlashlightItem(Properties properties) {
        // Limits the stack size to one, since the on/off flag and the battery live in NBT and
        // would otherwise be shared by every flashlight in a stack.
        super(properties.m_41487_(1));
    }

    // ------------------------------------------------------------------ //
    //  Right-click does not toggle the flashlight.
    // ------------------------------------------------------------------ //

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Passes with the held stack unchanged, so using the item in the world does nothing; the
        // on/off state changes through toggleFlashlight.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    // ------------------------------------------------------------------ //
    //  Right-click a BatteryItem from cursor onto the flashlight slot to insert.
    //  Right-click with an empty cursor onto the flashlight slot to eject the battery.
    // ------------------------------------------------------------------ //

    @Override
    public boolean m_142305_(ItemStack flashlight, ItemStack cursorStack,
                                            Slot slot, ClickAction action,
                                            Player player, SlotAccess cursorAccess) {
        // Only a secondary click on a slot the player may take from is handled; returning false
        // leaves the click to normal slot handling.
        if (action != ClickAction.SECONDARY || !slot.m_150651_(player)) return false;

        if (cursorStack.m_41619_()) {
            // Eject battery
            ItemStack battery = removeBattery(flashlight);
            if (!battery.m_41619_()) cursorAccess.m_142104_(battery);
            // The click counts as handled even when there was no battery to eject.
            return true;
        }

        if (cursorStack.m_41720_() instanceof BatteryItem) {
            // With batteries not required, a battery on the cursor gets normal slot behaviour
            // instead of being inserted.
            if (!FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) return false;
            // Only one battery is inserted, as a copy with count one, and the cursor stack then
            // shrinks by one; for example a cursor of 5 leaves 4 there and 1 in the flashlight.
            ItemStack toInsert = cursorStack.m_255036_(1);
            ItemStack oldBattery = insertBattery(flashlight, toInsert);
            cursorStack.m_41774_(1);
            if (!oldBattery.m_41619_()) {
                // If the cursor held a single battery it is now empty, so the old battery goes to
                // the cursor as a swap; otherwise it goes into the inventory, or is dropped when
                // that is full.
                if (cursorStack.m_41619_()) {
                    cursorAccess.m_142104_(oldBattery);
                } else {
                    if (!player.m_150109_().m_36054_(oldBattery))
                        player.m_36176_(oldBattery, false);
                }
            }
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------------ //
    //  Inventory tooltip: shows the inserted battery directly in the hover box.
    // ------------------------------------------------------------------ //

    @Override
    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        if (!FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) return Optional.empty();
        // An empty stack is passed when no battery is inserted, so the preview still appears.
        return Optional.of(new FlashlightBatteryTooltip(getBatteryInSlot(stack)));
    }

    // ------------------------------------------------------------------ //
    //  Text tooltip
    // ------------------------------------------------------------------ //

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        boolean isOn = isFlashlightOn(stack);
        tooltip.add(Component.m_237115_(isOn
                        ? "flashlightmod.tooltip.status_on"
                        : "flashlightmod.tooltip.status_off")
                .m_130940_(isOn ? ChatFormatting.GREEN : ChatFormatting.RED));

        if (!FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) return;

        ItemStack battery = getBatteryInSlot(stack);
        if (!battery.m_41619_()) {
            int energy = BatteryItem.getEnergyStored(battery);
            int max    = BatteryItem.getMaxEnergy();
            // Multiplies as a long so large energy values cannot overflow before the division; for
            // example 750 of 1000 gives 75, shown in green.
            int pct    = (int) ((long) energy * 100 / max);

            ChatFormatting batteryColor = pct > 50 ? ChatFormatting.GREEN
                    : pct > 15 ? ChatFormatting.YELLOW : ChatFormatting.RED;
            tooltip.add(Component.m_237110_("flashlightmod.tooltip.battery", pct, energy)
                    .m_130940_(batteryColor));
        } else {
            tooltip.add(Component.m_237115_("flashlightmod.tooltip.no_battery")
                    .m_130940_(ChatFormatting.RED));
        }

        // The hint line is added whether or not a battery is inserted.
        tooltip.add(Component.m_237115_("flashlightmod.tooltip.battery_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ------------------------------------------------------------------ //
    //  Re-equip animation only when the slot changes
    // ------------------------------------------------------------------ //

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        // Ignores NBT changes, so toggling the light or draining the battery does not replay the
        // lower-and-raise animation while the same slot is held.
        return slotChanged;
    }

    // ------------------------------------------------------------------ //
    //  First-person rendering
    //
    //  Returns false so vanilla item quads render normally.
    // ------------------------------------------------------------------ //

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack,
                    LocalPlayer player,
                    HumanoidArm arm,
                    ItemStack itemInHand,
                    float partialTick, float equipProcess, float swingProcess) {
                if (isFlashlightOn(itemInHand)) {
                    // Hand the current hand pose to the light position tracker
                    Matrix4f handPose = new Matrix4f(poseStack.m_85850_().m_252922_());
                    GlassPositionManager.updateHandTransform(
                            player.m_20148_(), handPose, arm == HumanoidArm.LEFT);
                }
                // Returning false keeps Forge's default hand transform, so only the pose is read
                // here.
                return false;
            }
        });
    }

    // ------------------------------------------------------------------ //
    //  Static helpers
    // ------------------------------------------------------------------ //

    public static boolean isFlashlightOn(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof FlashlightItem)) return false;
        // getOrCreateTag adds an empty tag to a flashlight that has none; a missing key reads as
        // false, i.e. off.
        return stack.m_41784_().m_128471_(TAG_IS_ON);
    }

    public static void toggleFlashlight(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof FlashlightItem)) return;
        CompoundTag tag = stack.m_41784_();
        // An absent flag counts as off, so the first toggle turns the light on.
        tag.m_128379_(TAG_IS_ON, !tag.m_128471_(TAG_IS_ON));
    }

    public static int getEnergyUsagePerSecond() {
        return FlashlightConfig.ENERGY_PER_SECOND.get();
    }

    public static ItemStack getBatteryInSlot(ItemStack flashlight) {
        CompoundTag tag = flashlight.m_41783_();
        // No tag or no slot entry yields the shared empty stack.
        if (tag == null || !tag.m_128441_(TAG_BATTERY_SLOT)) return ItemStack.f_41583_;
        // The decoded stack is a separate object; changing its charge does not reach the
        // flashlight until it is saved back.
        return ItemStack.m_41712_(tag.m_128469_(TAG_BATTERY_SLOT));
    }

    /** Insert a battery stack (one count) into the flashlight, replacing any existing one.
     *  Returns the old battery (may be empty). */
    public static ItemStack insertBattery(ItemStack flashlight, ItemStack battery) {
        // The old battery is read before the slot tag is overwritten, so it can be returned to the
        // caller.
        ItemStack existing = getBatteryInSlot(flashlight);
        CompoundTag nbt = new CompoundTag();
        // The stack is saved with its count as given, so callers pass a single battery.
        battery.m_41739_(nbt);
        flashlight.m_41784_().m_128365_(TAG_BATTERY_SLOT, nbt);
        return existing;
    }

    /** Remove the battery from the flashlight and return it. */
    public static ItemStack removeBattery(ItemStack flashlight) {
        ItemStack battery = getBatteryInSlot(flashlight);
        if (!battery.m_41619_()) {
            // The tag is only touched when a battery was actually present.
            flashlight.m_41784_().m_128473_(TAG_BATTERY_SLOT);
        }
        return battery;
    }

    /** Consume energy from the inserted battery. Returns false if no battery or not enough energy. */
    public static boolean consumeEnergy(ItemStack stack, int amount) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof FlashlightItem)) return false;
        ItemStack battery = getBatteryInSlot(stack);
        if (battery.m_41619_()) return false;

        // Extraction is clamped to what is stored, and a battery without an energy tag counts as
        // full.
        int extracted = BatteryItem.extractEnergyDirect(battery, amount);

        // Save the updated battery back into the flashlight
        CompoundTag nbt = new CompoundTag();
        // Saving back is required because the battery is a decoded copy; without it the drained
        // charge would be lost.
        battery.m_41739_(nbt);
        stack.m_41784_().m_128365_(TAG_BATTERY_SLOT, nbt);

        // A partial drain still empties the battery but returns false; for example 3 stored with 5
        // asked leaves 0 and reports failure.
        return extracted >= amount;
    }
}
