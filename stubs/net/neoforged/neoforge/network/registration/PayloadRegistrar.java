// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's protocol version, codec and handler,
// and carries payloads across the wire format to them.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * All registrars share one static map, and crossing only round-trips a payload through its codec
 * in memory, unlike NeoForge, which sends it over a connection.
 */
public final class PayloadRegistrar {
    public record Registration<T>(String version, StreamCodec<RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    public static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTERED = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    /**
     * The thread is ignored, unlike NeoForge, where it picks where handlers run.
     */
    public PayloadRegistrar executesOn(HandlerThread thread) { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type, new Registration<>(version, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return playToServer(type, codec, handler);
    }

    /** Encodes the payload with its registered codec and decodes it again, as the other side would read it. */
    public static <T extends CustomPacketPayload> T cross(T payload) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = registration(payload).codec;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    public static <T extends CustomPacketPayload> void handle(T payload, Player player) {
        registration(payload).handler.handle(payload, () -> player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Registration<T> registration(T payload) {
        Registration<T> registration = (Registration<T>) REGISTERED.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type());
        return registration;
    }
}
