// Stand-in for Minecraft's InventoryMenu (stubs/): the player's own inventory screen. Here slot
// index N of the menu is inventory slot N (0-35 main, 36-39 armor, 40 off hand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {

    /** owner */
    public final Player f_39703_;

    public InventoryMenu(Inventory inventory, Player owner) {
        this.f_39703_ = owner;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            m_38897_(new Slot(inventory, i, 0, 0));
        }
    }
}
