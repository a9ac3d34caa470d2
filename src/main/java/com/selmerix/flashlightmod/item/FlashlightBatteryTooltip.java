package com.selmerix.flashlightmod.item;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Simple carrier for the battery ItemStack shown inside the flashlight tooltip. */
public record FlashlightBatteryTooltip(ItemStack battery) implements TooltipComponent {}
