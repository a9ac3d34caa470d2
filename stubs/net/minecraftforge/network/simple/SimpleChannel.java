// Stand-in for Forge's SimpleChannel (stubs/): messages are encoded into a FriendlyByteBuf with their id,
// decoded on the other side and handed to their handler, over the one client-server connection in this JVM.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {

    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    /** The server-side player of the one client connection; null while not connected. */
    private static ServerPlayer connectedPlayer;

    private final ResourceLocation name;
    private final Supplier<String> protocolVersion;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public SimpleChannel(ResourceLocation name, Supplier<String> protocolVersion, Predicate<String> clientAccepted,
                         Predicate<String> serverAccepted) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
        synchronized (CHANNELS) {
            CHANNELS.add(this);
        }
    }

    /**
     * Host hook: the client has joined the integrated server as serverPlayer. Each channel's
     * protocol version must be accepted by both sides, or the connection is refused.
     */
    public static void connect(ServerPlayer serverPlayer) {
        synchronized (CHANNELS) {
            for (SimpleChannel c : CHANNELS) {
                String v = c.protocolVersion.get();
                if (!c.clientAccepted.test(v) || !c.serverAccepted.test(v)) {
                    // A refused version throws here, whereas Forge ends the connection during the
                    // login handshake.
                    throw new IllegalStateException("Channel " + c.name + " refused protocol version " + v);
                }
            }
        }
        connectedPlayer = serverPlayer;
    }

    /** Host hook: the client has left the server; packets sent from now on are dropped. */
    public static void disconnect() {
        connectedPlayer = null;
    }

    public static ServerPlayer getConnectedPlayer() {
        return connectedPlayer;
    }

    public ResourceLocation getName() {
        return name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, null);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private <M> void add(Message<M> message) {
        if (message.id() < 0 || message.id() > 255) {
            throw new IllegalArgumentException("Message id out of range: " + message.id());
        }
        if (byId.containsKey(message.id()) || byClass.containsKey(message.type())) {
            throw new IllegalStateException("Message " + message.type().getName() + " / id " + message.id()
                    + " registered twice on channel " + name);
        }
        byId.put(message.id(), message);
        byClass.put(message.type(), message);
    }

    public <M> void sendToServer(M message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        @SuppressWarnings("unchecked")
        Message<M> msg = (Message<M>) byClass.get(message.getClass());
        if (msg == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        ServerPlayer player = connectedPlayer;
        if (player == null) {
            LOGGER.debug("Not connected: dropping {} on {}", message.getClass().getSimpleName(), name);
            return;
        }
        NetworkDirection direction = target.getDirection();
        if (direction == NetworkDirection.PLAY_TO_CLIENT && !target.reaches(player)) {
            return;
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(msg.id());
        msg.encoder().accept(message, new FriendlyByteBuf(raw));
        // Delivery is synchronous, so the receiving handler has already run when send returns,
        // unlike Forge, where the packet crosses the network and is handled later on the other
        // side.
        receive(raw, direction, direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
    }

    /** The receiving side: reads the id, decodes the message and runs its handler on the game thread. */
    private void receive(ByteBuf raw, NetworkDirection direction, ServerPlayer sender) {
        int id = raw.readUnsignedByte();
        Message<?> msg = byId.get(id);
        if (msg == null) {
            LOGGER.error("Received unknown message id {} on channel {}", id, name);
            return;
        }
        if (msg.direction() != null && msg.direction() != direction) {
            LOGGER.error("Received {} in the wrong direction {}; dropped", msg.type().getSimpleName(), direction);
            return;
        }
        try {
            handle(msg, raw, direction, sender);
        } catch (RuntimeException e) {
            LOGGER.error("Error handling {} on channel {}", msg.type().getSimpleName(), name, e);
        }
    }

    private <M> void handle(Message<M> msg, ByteBuf raw, NetworkDirection direction, ServerPlayer sender) {
        M decoded = msg.decoder().apply(new FriendlyByteBuf(raw));
        if (raw.readableBytes() > 0) {
            LOGGER.warn("{} left {} unread bytes after decoding", msg.type().getSimpleName(), raw.readableBytes());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        msg.handler().accept(decoded, () -> context);
        context.setPacketHandled(true);
    }

    public static class MessageBuilder<M> {

        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the game thread; the packet counts as handled afterwards. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Same as consumerMainThread here, since handlers run on the sending thread; in Forge this
         * handler runs on the network thread and must enqueue game-state work itself.
         */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a handler");
            }
            channel.add(new Message<>(id, type, direction, encoder, decoder, handler));
        }
    }
}
