// Stand-in for Forge's PlayerInteractEvent (stubs/): posted on the Forge bus when a player uses an item.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.fml.LogicalSide;

public class PlayerInteractEvent extends PlayerEvent {

    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return hand == InteractionHand.MAIN_HAND ? getEntity().m_21205_() : getEntity().m_21206_();
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    public LogicalSide getSide() {
        return getLevel().m_5776_() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }

    /** Right-click with an item (the use key); cancelling it skips the item's use. */
    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        /**
         * Unlike Forge, this stub keeps no cancellation result. In Forge that result defaults to
         * PASS.
         */
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
