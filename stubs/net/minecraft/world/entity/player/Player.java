// Stand-in for Minecraft's Player (stubs/): only the members the mod calls. The hands read the
// Inventory, which two Player objects (the server's and the client's) may share. Messages shown to
// the player print "[actionbar] <text>" or "[chat] <text>"; a dropped stack prints "[drop] <stack>".
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final Inventory inventory;
    private final String name;

    /** inventory: an existing one to share, or null for a fresh one owned by this player. */
    protected Player(Level level, UUID uuid, String name, Inventory inventory) {
        super(level);
        m_20084_(uuid);
        this.name = name;
        this.inventory = inventory != null ? inventory : new Inventory(this);
    }

    /** getInventory() */
    public Inventory m_150109_() { return inventory; }

    @Override
    public ItemStack m_21205_() { return inventory.m_36056_(); }

    @Override
    public ItemStack m_21206_() { return inventory.f_35976_.get(0); }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }

    /** drop(stack, includeThrowerName): the stack lands in the world before the player. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        System.out.println("[drop] " + stack);
        // No pickup delay, thrower or throw motion is set on the entity, unlike Minecraft's drop.
        return new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
    }

    /** getEyeY() */
    public double m_20188_() { return m_20186_() + m_20192_(); }

    @Override
    public float m_20192_() { return 1.62f; }

    /** displayClientMessage(text, actionBar) */
    public void m_5661_(Component text, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + text.getString());
    }

    @Override
    public void m_213846_(Component text) {
        System.out.println("[chat] " + text.getString());
    }

    @Override
    public Component m_7755_() { return Component.m_237113_(name); }
}
