// Stand-in for Forge's PacketDistributor (stubs/): packet targets for the one client connection of this program.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {

    /** To the server; the sender is the connected player. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, (arg, player) -> true);
    /** To one player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (arg, player) -> arg == player);
    /** To every client. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (arg, player) -> true);
    /** To clients tracking the entity, and to the entity itself if it is a player: the only player tracks everything in its level. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (arg, player) -> arg == player || (arg != null && arg.m_9236_() == player.m_9236_()));
    /** To clients tracking the entity, not the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (arg, player) -> arg != player && arg != null && arg.m_9236_() == player.m_9236_());

    private final NetworkDirection direction;
    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(NetworkDirection direction, BiPredicate<T, ServerPlayer> reaches) {
        this.direction = direction;
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, player -> reaches.test(input.get(), player));
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, player -> reaches.test(null, player));
    }

    public static class PacketTarget {

        private final NetworkDirection direction;
        private final java.util.function.Predicate<ServerPlayer> reaches;

        PacketTarget(NetworkDirection direction, java.util.function.Predicate<ServerPlayer> reaches) {
            this.direction = direction;
            this.reaches = reaches;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Whether the connection of this server-side player receives the packet. */
        public boolean reaches(ServerPlayer connectedPlayer) {
            return reaches.test(connectedPlayer);
        }
    }
}
