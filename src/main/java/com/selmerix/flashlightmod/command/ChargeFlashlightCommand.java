/*
 * Registers the chargeflashlight command, which adds energy to the battery inside the flashlight
 * the calling player holds. Without an argument it adds BatteryItem.getMaxEnergy(). With "amount"
 * (at least 1) it adds that many. chargeFlashlight finds the flashlight, reads its battery stack,
 * sets the new capped energy and stores the battery back. It returns 1 on success and 0 with an
 * error message otherwise.
 */
package com.selmerix.flashlightmod.command;

import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChargeFlashlightCommand {

    /**
     * The requires predicate on the root node gates both the bare form and the form with an
     * amount.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("chargeflashlight")
                .requires(source -> source.m_6761_(2))
                .executes(context -> chargeFlashlight(context.getSource(), BatteryItem.getMaxEnergy()))
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(context -> chargeFlashlight(context.getSource(), IntegerArgumentType.getInteger(context, "amount")))));
    }

    private static int chargeFlashlight(CommandSourceStack source, int amount) {
        if (source.m_81373_() instanceof Player player) {
            ItemStack flashlight = null;

            // The m_21205_ stack is checked before m_21206_, so if both hold a flashlight the
            // first one is charged.
            if (player.m_21205_().m_41720_() instanceof FlashlightItem) {
                flashlight = player.m_21205_();
            } else if (player.m_21206_().m_41720_() instanceof FlashlightItem) {
                flashlight = player.m_21206_();
            }

            if (flashlight == null) {
                source.m_81352_(Component.m_237115_("flashlightmod.command.no_flashlight_held"));
                return 0;
            }

            ItemStack battery = FlashlightItem.getBatteryInSlot(flashlight);

            // An empty stack from getBatteryInSlot means no battery is inserted, and nothing is
            // changed.
            if (battery.m_41619_()) {
                source.m_81352_(Component.m_237115_("flashlightmod.command.no_battery_inserted"));
                return 0;
            }

            // For example, with a maximum of 1000, a current charge of 900 plus an amount of 500
            // gives min(1400, 1000) = 1000.
            int current = BatteryItem.getEnergyStored(battery);
            // Clamped to the battery maximum; summed as long, since an amount near
            // Integer.MAX_VALUE would overflow an int sum.
            int newEnergy = (int) Math.min((long) current + amount, BatteryItem.getMaxEnergy());
            BatteryItem.setEnergyStored(battery, newEnergy);
            // setEnergyStored changes the battery stack, and insertBattery writes it back into the
            // flashlight so the new charge is stored there.
            FlashlightItem.insertBattery(flashlight, battery);

            source.m_288197_(() -> Component.m_237110_("flashlightmod.command.charged", newEnergy, BatteryItem.getMaxEnergy()), true);
            return 1;
        } else {
            source.m_81352_(Component.m_237115_("flashlightmod.command.player_only"));
            return 0;
        }
    }
}
