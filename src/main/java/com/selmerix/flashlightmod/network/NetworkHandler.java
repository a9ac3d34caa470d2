/*
 * Sets up the mod's single Forge network channel and registers the four packet types it carries,
 * each with its decoder, encoder and handler. The channel is a static field built when the class
 * loads. registerNetworkPackets must run before any of these packets is sent, so that both sides
 * agree on each type's id.
 */
package com.selmerix.flashlightmod.network;

import com.selmerix.flashlightmod.network.packet.FlashlightAnimationPacket;
import com.selmerix.flashlightmod.network.packet.FlashlightStatePacket;
import com.selmerix.flashlightmod.network.packet.FlashlightToggleRequestPacket;
import com.selmerix.flashlightmod.network.packet.TestLightSpawnPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {

    /**
     * Client and server each accept a peer only if it reports exactly this string, so builds with
     * different values refuse to connect.
     */
    private static final String PROTOCOL_VERSION = "1";
    
    public static final SimpleChannel NETWORK_CHANNEL = NetworkRegistry.ChannelBuilder
        .named(new ResourceLocation("flashlightmod", "main"))
        .networkProtocolVersion(() -> PROTOCOL_VERSION)
        .clientAcceptedVersions(version -> {
            return PROTOCOL_VERSION.equals(version);
        })
        .serverAcceptedVersions(version -> {
            return PROTOCOL_VERSION.equals(version);
        })
        .simpleChannel();

    public static void registerNetworkPackets() {
        // Ids are given out in call order: FlashlightStatePacket gets 0, FlashlightAnimationPacket
        // 1, FlashlightToggleRequestPacket 2 and TestLightSpawnPacket 3. Reordering or inserting a
        // registration shifts these ids, so both sides must register in the same order.
        int id = 0;

        NETWORK_CHANNEL.messageBuilder(FlashlightStatePacket.class, id++)
            .decoder(FlashlightStatePacket::decode)
            .encoder(FlashlightStatePacket::encode)
            .consumerMainThread(FlashlightStatePacket::handle)
            .add();

        NETWORK_CHANNEL.messageBuilder(FlashlightAnimationPacket.class, id++)
            .decoder(FlashlightAnimationPacket::decode)
            .encoder(FlashlightAnimationPacket::encode)
            .consumerMainThread(FlashlightAnimationPacket::handle)
            .add();

        NETWORK_CHANNEL.messageBuilder(FlashlightToggleRequestPacket.class, id++)
            .decoder(FlashlightToggleRequestPacket::decode)
            .encoder(FlashlightToggleRequestPacket::encode)
            .consumerMainThread(FlashlightToggleRequestPacket::handle)
            .add();

        NETWORK_CHANNEL.messageBuilder(TestLightSpawnPacket.class, id++)
            .decoder(TestLightSpawnPacket::decode)
            .encoder(TestLightSpawnPacket::encode)
            .consumerMainThread(TestLightSpawnPacket::handle)
            .add();
    }
}
