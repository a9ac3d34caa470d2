// Stand-in for Minecraft's Container (stubs/): numbered item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    /** getContainerSize() */
    int m_6643_();

    /** getItem(slot) */
    ItemStack m_8020_(int slot);

    /** setItem(slot, stack) */
    void m_6836_(int slot, ItemStack stack);

    /** getMaxStackSize() */
    default int m_6893_() { return 64; }

    /** setChanged() */
    default void m_6596_() {}
}
