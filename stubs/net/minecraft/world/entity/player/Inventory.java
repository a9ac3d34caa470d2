// Stand-in for Minecraft's Inventory (stubs/): 36 main slots (0-8 the hotbar), 4 armor slots
// (36-39) and the off hand (40); the selected hotbar slot is the main hand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {

    public static final int SLOT_OFFHAND = 40;

    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected() */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() { return 41; }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /** getFreeSlot(): the first empty main slot, or -1. */
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack slotStack, ItemStack stack) {
        return !slotStack.m_41619_() && ItemStack.m_150942_(slotStack, stack) && slotStack.m_41753_()
                && slotStack.m_41613_() < slotStack.m_41741_() && slotStack.m_41613_() < m_6893_();
    }

    /** getSlotWithRemainingSpace(stack): the main hand, then the off hand, then the main slots; -1 if none. */
    public int m_36030_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRemainingSpaceForItem(m_8020_(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        }
        return -1;
    }

    /**
     * add(stack): merges into matching stacks, then fills free main slots, taking the count out of
     * {@code stack}. True when anything was taken.
     */
    public boolean m_36054_(ItemStack stack) {
        // Unlike Minecraft, there is no creative-mode case: there a creative player's stack that
        // fits nowhere is emptied and add returns true.
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = m_36030_(stack);
            if (slot == -1) slot = m_36050_();
            if (slot == -1) break;
            ItemStack target = m_8020_(slot);
            if (target.m_41619_()) {
                int n = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
                m_6836_(slot, stack.m_255036_(n));
                stack.m_41774_(n);
            } else {
                int room = Math.min(target.m_41741_(), m_6893_()) - target.m_41613_();
                int n = Math.min(stack.m_41613_(), room);
                target.m_41769_(n);
                stack.m_41774_(n);
            }
        }
        return stack.m_41613_() < before;
    }
}
