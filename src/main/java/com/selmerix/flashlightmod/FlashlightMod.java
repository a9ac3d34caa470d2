/*
 * Bootstraps the mod: static deferred registers declare two sound events, two items and one
 * creative tab, and the constructor attaches them to the mod event bus along with the config specs
 * and the shared event handlers. Each entry is given as a supplier, so the sound, item and tab
 * objects are built only when their registry event fires, and code may call get() on the
 * RegistryObject fields only after that. Client-only config and event classes are reached only
 * through DistExecutor, so a dedicated server never loads them. Network packet registration waits
 * for common setup and is queued as setup work.
 */
package com.selmerix.flashlightmod;

import com.selmerix.flashlightmod.client.ClientEvents;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.event.CommonEvents;
import com.selmerix.flashlightmod.event.FlashlightEnergyHandler;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.selmerix.flashlightmod.network.NetworkHandler;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: only central registration and lifecycle hooks.
 */
@Mod(FlashlightMod.MOD_ID)
public class FlashlightMod {

    /**
     * Namespace shared by every deferred register, each sound ResourceLocation and the creative
     * tab's translation key, so all of them change together if it changes.
     */
    public static final String MOD_ID = "flashlightmod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // SOUND_EVENTS registry
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, MOD_ID);
    /**
     * The registry name and the sound's ResourceLocation path are the same string; both sound
     * events follow this pattern.
     */
    public static final RegistryObject<SoundEvent> FLASHLIGHT_TOGGLE =
            SOUND_EVENTS.register("flashlight_toggle", () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "flashlight_toggle")));
    public static final RegistryObject<SoundEvent> BATTERY_DEAD =
            SOUND_EVENTS.register("battery_dead", () -> SoundEvent.m_262824_(new ResourceLocation(MOD_ID, "battery_dead")));

    // ITEMS registry
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * The supplier runs only when the item registry fires, so FlashlightItem is not constructed
     * while this class initializes.
     */
    public static final RegistryObject<Item> FLASHLIGHT =
            ITEMS.register("flashlight", () -> new FlashlightItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BATTERY =
            ITEMS.register("battery", () -> new BatteryItem(new Item.Properties()));

    // CREATIVE_MODE_TABS registry
    private static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);
    /**
     * The icon and the contents are lambdas, so FLASHLIGHT.get() and BATTERY.get() run only when
     * the tab is built or filled, not while this field initializes, when the items are not yet
     * registered.
     */
    public static final RegistryObject<CreativeModeTab> FLASHLIGHT_TAB =
            CREATIVE_MODE_TABS.register("flashlight_tab", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup." + MOD_ID))
            .m_257737_(() -> new ItemStack(FLASHLIGHT.get()))
            .m_257501_((params, output) -> {
                output.m_246326_(FLASHLIGHT.get());
                output.m_246326_(BATTERY.get());
            })
            .m_257652_());

    public FlashlightMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // 1. Config specs
        FlashlightConfig.register();
        // The nested lambda keeps FlashlightClientConfig from being class-loaded on a dedicated
        // server; only a client registers this spec.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> FlashlightClientConfig::register);

        // 2. Register event buses and listeners
        ITEMS.register(modBus);
        SOUND_EVENTS.register(modBus);
        CREATIVE_MODE_TABS.register(modBus);
        modBus.addListener(this::setup);
        
        CommonEvents.register();
        FlashlightEnergyHandler.register();

        // 3. Client-only events
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientEvents::register);
    }

    private void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers packet registration until parallel setup hands work back, so the
        // channel is set up in one place before any client sends a toggle request.
        event.enqueueWork(NetworkHandler::registerNetworkPackets);
    }
}
