/*
 * Subscribes through @Mod.EventBusSubscriber to RegisterCommandsEvent and adds the mod's
 * chargeflashlight and flashlight commands to that event's dispatcher.
 */
package com.selmerix.flashlightmod.command;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "flashlightmod")
public class CommandRegistration {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ChargeFlashlightCommand.register(event.getDispatcher());
        FlashlightCommand.register(event.getDispatcher());
    }
}
