package com.selmerix.flashlightmod.event;

import com.selmerix.flashlightmod.FlashlightMod;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.selmerix.flashlightmod.network.NetworkHandler;
import com.selmerix.flashlightmod.network.packet.FlashlightAnimationPacket;
import com.selmerix.flashlightmod.network.packet.FlashlightStatePacket;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Handles flashlight toggle on/off keypresses.
 * Manages interaction between player input and flashlight state.
 */
public class FlashlightToggleHandler {

    // Store flashlight state for each player
    private static final ConcurrentHashMap<UUID, Boolean> playerFlashlightStates = new ConcurrentHashMap<>();

    // Store which hand the flashlight is held in for each player ("main" or "off")
    private static final ConcurrentHashMap<UUID, String> playerHandStates = new ConcurrentHashMap<>();

    /**
     * Toggle the flashlight for a player.
     * Does nothing for a null player or on the client side.
     * 
     * @param player The player toggling the flashlight
     */
    public static void toggleFlashlight(Player player) {
        // The item NBT and the state cache are changed only on the server. Clients receive the
        // result through packets.
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        // Check both main hand and off hand for flashlights
        ItemStack mainHandItem = player.m_21205_();
        ItemStack offHandItem = player.m_21206_();
        
        ItemStack flashlightStack = null;
        InteractionHand flashlightHand = null;

        // If both hands hold a flashlight, the main hand wins.
        if (mainHandItem.m_41720_() instanceof FlashlightItem) {
            flashlightStack = mainHandItem;
            flashlightHand = InteractionHand.MAIN_HAND;
        } else if (offHandItem.m_41720_() instanceof FlashlightItem) {
            flashlightStack = offHandItem;
            flashlightHand = InteractionHand.OFF_HAND;
        }

        if (flashlightStack == null) {
            return;
        }

        // Check if we can turn on the flashlight
        boolean currentState = FlashlightItem.isFlashlightOn(flashlightStack);

        // The battery is checked only when turning on. Turning off is always allowed, even with no
        // battery.
        if (!currentState && FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.get()) {
            // Player is trying to turn ON, check battery
            ItemStack battery = FlashlightItem.getBatteryInSlot(flashlightStack);
            if (battery.m_41619_()) {
                player.m_5661_(Component.m_237115_("flashlightmod.message.no_battery"), true);
                return;
            }
            if (BatteryItem.getEnergyStored(battery) <= 0) {
                player.m_5661_(Component.m_237115_("flashlightmod.message.battery_empty"), true);
                return;
            }
        }

        // Toggle the flashlight state
        FlashlightItem.toggleFlashlight(flashlightStack);

        // Play sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                FlashlightMod.FLASHLIGHT_TOGGLE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

        // Update state cache
        boolean newState = FlashlightItem.isFlashlightOn(flashlightStack);
        // The hand strings "main" and "off" must match the values getFlashlightHand parses.
        String handSide = flashlightHand == InteractionHand.MAIN_HAND ? "main" : "off";
        // The cache is updated from the stack's state after the toggle, not from the old value
        // inverted.
        playerFlashlightStates.put(player.m_20148_(), newState);
        if (newState) {
            playerHandStates.put(player.m_20148_(), handSide);
        } else {
            playerHandStates.remove(player.m_20148_());
        }

        // Grant advancement for turning on the flashlight (only when turning ON)
        if (newState && player instanceof ServerPlayer serverPlayer) {
            Advancement advancement = serverPlayer.m_20194_().m_129889_()
                    .m_136041_(new ResourceLocation("flashlightmod", 
                    "there_is_light"));
            // If the advancement is missing from the data, granting it is skipped quietly.
            if (advancement != null) {
                serverPlayer.m_8960_().m_135988_(advancement, "activate_flashlight");
            }
        }

        // Send state packet to the player and tracking clients
        NetworkHandler.NETWORK_CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FlashlightStatePacket(player.m_20148_(), newState)
        );

        // Send animation packet to all tracking clients
        // The animation packet carries the hand side so clients know which arm to animate. Turning
        // off still sends "main" or "off".
        NetworkHandler.NETWORK_CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FlashlightAnimationPacket(player.m_20148_(), newState, handSide)
        );

        // Show message
        player.m_5661_(
                Component.m_237115_(newState ? "flashlightmod.message.flashlight_on" : "flashlightmod.message.flashlight_off"),
                true
        );
    }

    /**
     * Update the cached flashlight state for a player.
     */
    public static void updateClientFlashlightState(UUID playerUUID, boolean state) {
        // ConcurrentHashMap lets packet and tick threads touch these maps without an extra lock.
        playerFlashlightStates.put(playerUUID, state);
        // If flashlight is turned off, clear the hand state too
        if (!state) {
            // Turning off removes the hand entry, so getFlashlightHand then returns null.
            playerHandStates.remove(playerUUID);
        }
    }

    /**
     * Update the cached hand state for a player.
     * Stores whether the flashlight is in the main hand or offhand; null clears it.
     */
    public static void updateClientHandState(UUID playerUUID, String handSide) {
        if (handSide != null) {
            playerHandStates.put(playerUUID, handSide);
        } else {
            playerHandStates.remove(playerUUID);
        }
    }

    /**
     * Get the cached flashlight state for a player.
     */
    public static boolean isFlashlightOn(UUID playerUUID) {
        // Unknown players count as off, which includes anyone removed by clearPlayerState.
        return playerFlashlightStates.getOrDefault(playerUUID, false);
    }

    /**
     * Get the hand side ("main" or "off") for the flashlight of a player.
     */
    public static String getFlashlightHandSide(UUID playerUUID) {
        return playerHandStates.get(playerUUID);
    }

    /**
     * Get the interaction hand for the flashlight.
     */
    public static InteractionHand getFlashlightHand(UUID playerUUID) {
        String handSide = getFlashlightHandSide(playerUUID);
        if ("main".equals(handSide)) {
            return InteractionHand.MAIN_HAND;
        } else if ("off".equals(handSide)) {
            return InteractionHand.OFF_HAND;
        }
        // Null means no hand is recorded: the light is off, or the hand was cleared, or the stored
        // value was unrecognised.
        return null;
    }

    /**
     * Clear the flashlight state for a player (on disconnect, etc).
     */
    public static void clearPlayerState(UUID playerUUID) {
        // Both maps are cleared so a reconnecting player starts off. The login handler then
        // restores state from the item.
        playerFlashlightStates.remove(playerUUID);
        playerHandStates.remove(playerUUID);
    }
}
