package com.selmerix.flashlightmod.event;

import com.selmerix.flashlightmod.FlashlightMod;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.selmerix.flashlightmod.network.NetworkHandler;
import com.selmerix.flashlightmod.network.packet.FlashlightStatePacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Handles flashlight battery consumption and auto-off behavior.
 * Per-second battery drain on the server tick.
 * Auto-off when flashlight moves to a different inventory slot.
 */
public class FlashlightEnergyHandler {

    /**
     * Register event handlers on the Forge event bus.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(FlashlightEnergyHandler.class);
    }

    /**
     * Check auto-off on slot change and consume battery once per second (20 ticks).
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only process at end of server tick
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Check for slot-change auto-off every tick for responsiveness
        if (FlashlightConfig.AUTO_OFF_ON_SLOT_CHANGE.get()) {
            // This runs every tick, before the 20-tick gate below, so leaving the hand turns the
            // light off within one tick instead of up to a second later.
            for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
                checkAutoOffOnSlotChange(player);
            }
        }

        // Only check battery every 20 ticks (once per second)
        if (event.getServer().m_129921_() % 20 != 0) {
            return;
        }

        // Check all players
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            UUID playerUUID = player.m_20148_();

            // Only check players with flashlight on
            if (!FlashlightToggleHandler.isFlashlightOn(playerUUID)) {
                continue;
            }

            // Get their flashlight
            ItemStack flashlightStack = findActiveFlashlightInInventory(player);
            if (flashlightStack == null) {
                continue;
            }

            // Only consume if battery is required
            if (!FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) {
                // Without the battery requirement, an active flashlight never drains and never
                // turns off here.
                continue;
            }

            // Check if battery is missing
            ItemStack battery = FlashlightItem.getBatteryInSlot(flashlightStack);
            if (battery.m_41619_()) {
                // A null message means a missing battery turns the light off silently, with no
                // sound or action-bar text.
                turnOff(player, playerUUID, flashlightStack, null);
                continue;
            }

            // Try to consume per-second drain
            int energyToConsume = FlashlightItem.getEnergyUsagePerSecond();

            // A false return from consumeEnergy is treated as the battery being dead, so the light
            // goes off.
            if (!FlashlightItem.consumeEnergy(flashlightStack, energyToConsume)) {
                // Battery is dead
                turnOff(player, playerUUID, flashlightStack, Component.m_237115_("flashlightmod.message.battery_dead"));
            }
        }
    }

    /**
     * Check if the flashlight should auto-off because the player scrolled to another slot.
     * Only the held hotbar slot (main or off hand) keeps the flashlight on.
     */
    private static void checkAutoOffOnSlotChange(ServerPlayer player) {
        UUID playerUUID = player.m_20148_();

        if (!FlashlightToggleHandler.isFlashlightOn(playerUUID)) {
            return;
        }

        ItemStack flashlightStack = findActiveFlashlightInInventory(player);
        if (flashlightStack == null) {
            return;
        }

        // Only keep flashlight on if it's in the main hand or off hand
        // Moving to a different slot turns it off
        if (flashlightStack == player.m_21205_() || flashlightStack == player.m_21206_()) {
            return; // Still in the main or off hand - stays on
        }

        // Flashlight is not in main or off hand (user scrolled to different slot or removed it)
        turnOff(player, playerUUID, flashlightStack, null);
    }

    /**
     * Find an active flashlight in the player's inventory.
     */
    private static ItemStack findActiveFlashlightInInventory(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof FlashlightItem && FlashlightItem.isFlashlightOn(stack)) {
                return stack;
            }
        }

        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof FlashlightItem && FlashlightItem.isFlashlightOn(stack)) {
                return stack;
            }
        }

        return null;
    }

    /**
     * Turn off the flashlight and notify clients.
     */
    private static void turnOff(ServerPlayer player, UUID playerUUID, ItemStack flashlightStack, @Nullable Component message) {
        // Turn off the flashlight
        if (FlashlightItem.isFlashlightOn(flashlightStack)) {
            // The toggle is guarded so it always ends switched off. An unguarded toggle on a stack
            // already off would turn it back on.
            FlashlightItem.toggleFlashlight(flashlightStack);
        }

        // Update client state
        FlashlightToggleHandler.updateClientFlashlightState(playerUUID, false);

        // Send packet to sync to player and watchers
        NetworkHandler.NETWORK_CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FlashlightStatePacket(playerUUID, false)
        );

        // Only play sound and send message if a message is provided
        if (message != null) {
            // Passing a null player plays the sound to everyone nearby, including this player.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    FlashlightMod.BATTERY_DEAD.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            // The true flag shows the message on the action bar rather than in chat.
            player.m_5661_(message, true);
        }
    }
}
