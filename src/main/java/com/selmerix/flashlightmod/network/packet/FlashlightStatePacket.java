/*
 * Carries only a player's flashlight on/off state, with no hand side. When received on the client,
 * it passes that state to FlashlightToggleHandler for the given player.
 */
package com.selmerix.flashlightmod.network.packet;

import com.selmerix.flashlightmod.event.FlashlightToggleHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class FlashlightStatePacket {

    private final UUID playerUUID;
    private final boolean isOn;

    public FlashlightStatePacket(UUID playerUUID, boolean isOn) {
        this.playerUUID = playerUUID;
        this.isOn = isOn;
    }

    public static void encode(FlashlightStatePacket pkt, FriendlyByteBuf buffer) {
        buffer.m_130077_(pkt.playerUUID);
        buffer.writeBoolean(pkt.isOn);
    }

    public static FlashlightStatePacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first read runs before readBoolean, which
        // matches the order in which encode writes them.
        return new FlashlightStatePacket(buffer.m_130259_(), buffer.readBoolean());
    }
    
    public static void handle(FlashlightStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // As with the animation packet, a copy received on the server does nothing except get
            // marked handled.
            if (context.getDirection().getReceptionSide().isClient()) {
                FlashlightToggleHandler.updateClientFlashlightState(pkt.playerUUID, pkt.isOn);
            }
        });
        context.setPacketHandled(true);
    }
}
