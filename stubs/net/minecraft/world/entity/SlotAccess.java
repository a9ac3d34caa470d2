// Stand-in for Minecraft's SlotAccess (stubs/): read and replace one stack (e.g. the cursor).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {

    /** get() */
    ItemStack m_142196_();

    /** set(stack) */
    boolean m_142104_(ItemStack stack);
}
