/*
 * Registers "flashlight spawn", which captures the calling server player's m_146892_ position and
 * m_20252_(1.0f) direction. It sends them in a TestLightSpawnPacket on
 * NetworkHandler.NETWORK_CHANNEL to that one player's client. It then reports success to the
 * source.
 */
package com.selmerix.flashlightmod.command;

import com.selmerix.flashlightmod.network.NetworkHandler;
import com.selmerix.flashlightmod.network.packet.TestLightSpawnPacket;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class FlashlightCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root "flashlight" node has no executes of its own, so only the spawn subcommand does
        // anything.
        dispatcher.register(Commands.m_82127_("flashlight")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(context -> spawn(context.getSource()))));
    }

    private static int spawn(CommandSourceStack source) {
        // Only a ServerPlayer source can be targeted by the packet. Any other source gets the
        // player_only error and 0.
        if (source.m_81373_() instanceof ServerPlayer player) {
            Vec3 pos = player.m_146892_();
            Vec3 dir = player.m_20252_(1.0f);
            // PacketDistributor.PLAYER sends the packet to this player alone, so other clients
            // never receive the light.
            NetworkHandler.NETWORK_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TestLightSpawnPacket(pos, dir));
            source.m_288197_(() -> Component.m_237115_("flashlightmod.command.test_light_spawned"), false);
            return 1;
        }
        source.m_81352_(Component.m_237115_("flashlightmod.command.player_only"));
        return 0;
    }
}
