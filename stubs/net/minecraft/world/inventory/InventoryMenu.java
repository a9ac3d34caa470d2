// Stand-in for Minecraft's InventoryMenu (stubs/): the player's own inventory screen. Here slot
// index N of the menu is inventory slot N (0-35 main, 36-39 armor, 40 off hand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu(Inventory inventory) {
        // Minecraft's adds crafting slots.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            m_38897_(new Slot(inventory, i, 0, 0));
        }
    }
}
