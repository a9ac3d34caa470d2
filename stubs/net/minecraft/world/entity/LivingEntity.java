// Stand-in for Minecraft's LivingEntity (stubs/): only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    /** yBodyRot, yBodyRotO, yHeadRot, yHeadRotO */
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;

    protected LivingEntity(Level level) {
        super(level);
    }

    /** getItemInHand(hand) */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /** setItemInHand(hand, stack) */
    public void m_21008_(InteractionHand hand, ItemStack stack) {}

    /** getMainHandItem() */
    public ItemStack m_21205_() { return ItemStack.f_41583_; }

    /** getOffhandItem() */
    public ItemStack m_21206_() { return ItemStack.f_41583_; }

    /** getMainArm() */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /** isSleeping() */
    public boolean m_5803_() { return false; }

    /** isAutoSpinAttack() */
    public boolean m_21209_() { return false; }

    /** isFallFlying() */
    public boolean m_21255_() { return false; }

    /** getFallFlyingTicks() */
    public int m_21256_() { return 0; }

    /** getSwimAmount(partialTick) */
    public float m_20998_(float pt) { return 0.0f; }

    @Override
    public void m_8119_() {
        // Minecraft's LivingEntity tick also runs movement, AI and body turning; this stub only
        // saves the previous-tick values (position, rotation, body and head yaw) and counts ticks.
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }
}
