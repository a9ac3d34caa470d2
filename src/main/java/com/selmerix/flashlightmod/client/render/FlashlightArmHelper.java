package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.event.FlashlightToggleHandler;
import com.selmerix.flashlightmod.item.FlashlightItem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Helper class for managing flashlight arm transformations
 */
@OnlyIn(Dist.CLIENT)
public class FlashlightArmHelper {

    /**
     * Returns the hand holding a flashlight, or null if none
     */
    public static InteractionHand getFlashlightHand(Player player) {
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();

        // Main hand has priority, so a flashlight held in both hands gives MAIN_HAND.
        if (mainHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.MAIN_HAND;
        } else if (offHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.OFF_HAND;
        }

        return null;
    }

    /**
     * Check if flashlight arm transformation should be applied
     */
    public static boolean shouldUseFlashlightPose(Player player) {
        InteractionHand hand = getFlashlightHand(player);
        return hand != null && FlashlightToggleHandler.isFlashlightOn(player.m_20148_());
    }

    /**
     * Get arm transformation data from GlassPositionManager
     */
    public static GlassPositionManager.DirectArmTransformData getArmTransform(Player player) {
        return GlassPositionManager.getDirectArmTransform(player.m_20148_());
    }

    /**
     * Check if direct arm transform is available
     */
    public static boolean hasArmTransform(Player player) {
        return GlassPositionManager.hasDirectArmTransform(player.m_20148_());
    }
}
