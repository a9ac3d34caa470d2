package com.selmerix.flashlightmod.event;

import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.selmerix.flashlightmod.network.NetworkHandler;
import com.selmerix.flashlightmod.network.packet.FlashlightStatePacket;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Common/shared events that need server-side handling only.
 */
public class CommonEvents {

    /**
     * Register common event handlers on the Forge event bus.
     */
    public static void register() {
        // Registers the class itself, so only the static @SubscribeEvent methods receive events.
        MinecraftForge.EVENT_BUS.register(CommonEvents.class);
    }

    /**
     * Handle player login event - restore flashlight state AND validate battery status.
     * This ensures that:
     * 1. Flashlight beam is visible when player rejoins if it was on before
     * 2. Battery status is validated - if battery is missing or empty, turn OFF flashlight
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        
        // Only run on server side
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // Packets and the state cache are keyed by this UUID, not by the player object.
        UUID uuid = player.m_20148_();

        // Check if player has a flashlight in inventory and if it's on
        ItemStack flashlight = findActiveFlashlightInInventory(player);
        // No flashlight that is switched on means nothing to restore and no packet to send.
        if (flashlight == null) {
            return;
        }

        // Check battery status if battery is required
        boolean hasPower = true;
        ItemStack battery = FlashlightItem.getBatteryInSlot(flashlight);
        
        // With the battery requirement off, hasPower stays true and a missing or empty battery is
        // ignored.
        if (FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) {
            if (battery.m_41619_() || BatteryItem.getEnergyStored(battery) <= 0) {
                hasPower = false;
            }
        }

        if (hasPower) {
            // Battery is good - restore flashlight visibility
            FlashlightToggleHandler.updateClientFlashlightState(uuid, true);

            // TRACKING_ENTITY_AND_SELF reaches the rejoining player and anyone already tracking
            // them, so both see the beam.
            NetworkHandler.NETWORK_CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new FlashlightStatePacket(uuid, true)
            );
        } else {
            // Battery missing or empty - turn OFF the flashlight
            FlashlightItem.toggleFlashlight(flashlight);
        }
    }

    /**
     * Handle player logout event - clear flashlight state.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        FlashlightToggleHandler.clearPlayerState(uuid);
    }

    /**
     * Find an active flashlight in the player's inventory.
     * Checks the main inventory first, then the offhand.
     */
    private static ItemStack findActiveFlashlightInInventory(Player player) {
        // The main inventory is searched before the offhand, and the first lit flashlight wins.
        // Any other lit flashlight is left untouched.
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
}
