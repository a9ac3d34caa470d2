// Stand-in for Minecraft's Slot (stubs/): one slot of a container as a menu shows it.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {

    /** container */
    public final Container f_40218_;
    private final int slot;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getItem() */
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }

    /** set(stack) */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setByPlayer(stack) */
    public void m_269060_(ItemStack stack) { m_5852_(stack); }

    /** setChanged() */
    public void m_6654_() { f_40218_.m_6596_(); }

    /** mayPlace(stack) */
    public boolean m_5857_(ItemStack stack) { return true; }

    /** mayPickup(player) */
    public boolean m_8010_(Player player) { return true; }

    /** allowModification(player): may pick up and may place. */
    public boolean m_150651_(Player player) { return m_8010_(player) && m_5857_(m_7993_()); }

    /** getMaxStackSize() */
    public int m_6641_() { return f_40218_.m_6893_(); }

    /** getMaxStackSize(stack) */
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }

    /** remove(n) */
    public ItemStack m_6201_(int n) {
        ItemStack s = m_7993_();
        ItemStack part = s.m_41620_(n);
        if (s.m_41619_()) m_5852_(ItemStack.f_41583_);
        else m_6654_();
        return part;
    }

    /** onTake(player, stack) */
    public void m_142406_(Player player, ItemStack stack) { m_6654_(); }

    /** tryRemove(count, limit, player) */
    public Optional<ItemStack> m_150641_(int count, int limit, Player player) {
        if (!m_8010_(player)) return Optional.empty();
        if (!m_150651_(player) && limit < m_7993_().m_41613_()) return Optional.empty();
        count = Math.min(count, limit);
        ItemStack taken = m_6201_(count);
        return taken.m_41619_() ? Optional.empty() : Optional.of(taken);
    }

    /** safeInsert(stack, n): puts up to n of the stack here; returns what is left of it. */
    public ItemStack m_150656_(ItemStack stack, int n) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack here = m_7993_();
        int move = Math.min(Math.min(n, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        if (move <= 0) return stack;
        if (here.m_41619_()) {
            m_269060_(stack.m_41620_(move));
        } else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(move);
            here.m_41769_(move);
            m_269060_(here);
        }
        return stack;
    }
}
