/*
 * Carries a player's flashlight on/off state and hand side. When received on the client, it pushes
 * both into FlashlightToggleHandler's client state for that player.
 */
package com.selmerix.flashlightmod.network.packet;

import com.selmerix.flashlightmod.event.FlashlightToggleHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class FlashlightAnimationPacket {
    private final UUID playerUUID;
    private final boolean isOn;
    /**
     * May be null. encode sends null as an empty string and decode turns any empty string back
     * into null, so "" and null arrive as the same value, null.
     */
    private final String handSide;
    
    public FlashlightAnimationPacket(UUID playerUUID, boolean isOn, String handSide) {
        this.playerUUID = playerUUID;
        this.isOn = isOn;
        this.handSide = handSide;
    }

    public static void encode(FlashlightAnimationPacket pkt, FriendlyByteBuf buffer) {
        buffer.m_130077_(pkt.playerUUID);
        buffer.writeBoolean(pkt.isOn);
        buffer.m_130070_(pkt.handSide != null ? pkt.handSide : "");
    }

    /**
     * Reads fields in the same order encode writes them, so the two methods must change together.
     */
    public static FlashlightAnimationPacket decode(FriendlyByteBuf buffer) {
        UUID uuid = buffer.m_130259_();
        boolean on = buffer.readBoolean();
        String hand = buffer.m_130277_();
        return new FlashlightAnimationPacket(uuid, on, hand.isEmpty() ? null : hand);
    }
    
    public static void handle(FlashlightAnimationPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // A copy received on the server changes nothing, though it is still marked handled
            // below.
            if (context.getDirection().getReceptionSide().isClient()) {
                FlashlightToggleHandler.updateClientFlashlightState(pkt.playerUUID, pkt.isOn);
                FlashlightToggleHandler.updateClientHandState(pkt.playerUUID, pkt.handSide);
            }
        });
        context.setPacketHandled(true);
    }
}
