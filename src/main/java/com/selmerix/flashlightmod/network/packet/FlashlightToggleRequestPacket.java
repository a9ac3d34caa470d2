package com.selmerix.flashlightmod.network.packet;

import com.selmerix.flashlightmod.event.FlashlightToggleHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client when the player presses the toggle key (or the use key bound to it); carries
 * no data, since the server reads the held flashlight from the sender itself.
 */
public class FlashlightToggleRequestPacket {

    /**
     * Used by decode. The packet has no state.
     */
    public FlashlightToggleRequestPacket() {
    }

    public static void encode(FlashlightToggleRequestPacket pkt, FriendlyByteBuf buffer) {
        // No body.
    }

    public static FlashlightToggleRequestPacket decode(FriendlyByteBuf buffer) {
        // Reads nothing, matching the empty encode.
        return new FlashlightToggleRequestPacket();
    }

    public static void handle(FlashlightToggleRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued to run on the main thread rather than the network thread, because the
        // toggle touches the player and world.
        context.enqueueWork(() -> {
            // Only acted on at the server, for the player who sent it; a copy arriving at a client
            // is dropped.
            if (context.getDirection().getReceptionSide().isServer()) {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    FlashlightToggleHandler.toggleFlashlight(sender);
                }
            }
        });
        // Marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }
}
