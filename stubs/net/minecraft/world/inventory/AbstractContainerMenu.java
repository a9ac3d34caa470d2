// Stand-in for Minecraft's AbstractContainerMenu (stubs/): slots, the cursor ("carried") stack and
// the PICKUP click (left and right click on a slot) as a container screen sends it, including the
// items' overrideStackedOnOther / overrideOtherStackedOnMe hooks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {

    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    /** addSlot(slot) */
    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    /** getCarried() */
    public ItemStack m_142621_() { return carried; }

    /** setCarried(stack) */
    public void m_142503_(ItemStack stack) { this.carried = stack; }

    private SlotAccess carriedAccess() {
        return new SlotAccess() {
            @Override public ItemStack m_142196_() { return carried; }
            @Override public boolean m_142104_(ItemStack stack) { carried = stack; return true; }
        };
    }

    /**
     * clicked(slotIndex, button, type, player): only PICKUP is modelled. Button 0 = left click
     * (whole stacks), 1 = right click (half a stack / one item).
     */
    public void m_150399_(int slotIndex, int button, ClickType type, Player player) {
        // A click outside the window (slot index -999) just returns here; in Minecraft a PICKUP
        // click there drops the cursor stack, all of it on left click and one item on right click.
        if (type != ClickType.PICKUP || slotIndex < 0 || slotIndex >= f_38839_.size()) return;
        // Any button other than 0 counts as a right click in this stub; Minecraft ignores PICKUP
        // clicks whose button is neither 0 nor 1.
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        Slot slot = f_38839_.get(slotIndex);
        ItemStack inSlot = slot.m_7993_();
        ItemStack cursor = m_142621_();

        if (cursor.m_150926_(slot, action, player)
                || inSlot.m_150932_(cursor, slot, action, player, carriedAccess())) {
            return;
        }

        if (inSlot.m_41619_()) {
            if (!cursor.m_41619_()) {
                int n = action == ClickAction.PRIMARY ? cursor.m_41613_() : 1;
                m_142503_(slot.m_150656_(cursor, n));
            }
        } else if (slot.m_8010_(player)) {
            if (cursor.m_41619_()) {
                int n = action == ClickAction.PRIMARY ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                Optional<ItemStack> taken = slot.m_150641_(n, Integer.MAX_VALUE, player);
                taken.ifPresent(s -> {
                    m_142503_(s);
                    slot.m_142406_(player, s);
                });
            } else if (slot.m_5857_(cursor)) {
                if (ItemStack.m_150942_(inSlot, cursor)) {
                    int n = action == ClickAction.PRIMARY ? cursor.m_41613_() : 1;
                    m_142503_(slot.m_150656_(cursor, n));
                } else if (cursor.m_41613_() <= slot.m_5866_(cursor)) {
                    slot.m_269060_(cursor);
                    m_142503_(inSlot);
                }
            } else if (ItemStack.m_150942_(inSlot, cursor)) {
                Optional<ItemStack> taken = slot.m_150641_(inSlot.m_41613_(), cursor.m_41741_() - cursor.m_41613_(), player);
                taken.ifPresent(s -> {
                    cursor.m_41769_(s.m_41613_());
                    slot.m_142406_(player, s);
                });
            }
        }
        slot.m_6654_();
    }
}
