/*
 * Gives the flashlight item a client-side model property named "on", which its item model can use
 * to pick an off, lit or flicker-dark look. Registration is queued from client setup with
 * enqueueWork, after the item exists.
 */
package com.selmerix.flashlightmod.client;

import com.selmerix.flashlightmod.FlashlightMod;
import com.selmerix.flashlightmod.client.render.FlashlightLightDataManager;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers client-side item model property overrides for flashlight items.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FlashlightItemModelProvider {
    
    /**
     * The annotation on the class subscribes this to the mod bus on the client only, so nothing
     * needs to call it.
     */
    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public static void registerItemModelProperties(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            registerFlashlightModelProperty(FlashlightMod.FLASHLIGHT.get());
        });
    }
    
    /**
     * Registers the "on" property used for model selection.
     * Value 0.0 = off, 1.0 = on, 2.0 = on but the flicker (from the battery charge) currently blanks the light.
     */
    private static void registerFlashlightModelProperty(Item item) {
        // The model reads this float each time the stack is drawn, so the on state and the flicker
        // are recomputed per frame, not cached.
        ItemProperties.register(item, new ResourceLocation("on"),
                new ItemPropertyFunction() {
                    @Override
                    public float m_141951_(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
                        if (!FlashlightItem.isFlashlightOn(stack)) {
                            return 0.0f;
                        }
                        
                        // With an empty battery slot the flicker test is skipped and the property
                        // reports plain on (1.0).
                        ItemStack battery = FlashlightItem.getBatteryInSlot(stack);
                        if (!battery.m_41619_()) {
                            int energy = BatteryItem.getEnergyStored(battery);
                            // The float cast avoids integer division, which would give 0 for any
                            // partly charged battery. Example: 200 stored of a 1000 maximum gives
                            // 0.2; if computeFlicker returns exactly 0 for that fraction at this
                            // moment, the property is 2.0.
                            float chargeFraction = (float) energy / BatteryItem.getMaxEnergy();
                            if (FlashlightLightDataManager.computeFlicker(chargeFraction) == 0.0f) {
                                return 2.0f;
                            }
                        }
                        return 1.0f;
                    }
                });
    }
}
