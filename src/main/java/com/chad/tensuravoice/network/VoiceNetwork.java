/*
 * Defines the four payloads of the voice protocol and registers their handlers. Clients send Up
 * audio frames and Preferences, and the server answers with Down frames, each tagged with a
 * speaker and a position, and State snapshots of range and party roster. Server-bound payloads go
 * to VoiceServer along with the sending player. Client-bound ones are handed to the replaceable
 * static hooks audio and state. Each codec writes and reads its fields in the same order, so
 * adding a field means changing both halves of that codec together.
 */
package com.chad.tensuravoice.network;

import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.server.VoiceServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Wire formats shared by the server and client. */
public final class VoiceNetwork {
  // Client-side hooks; no-ops until something replaces them.
  public static Consumer<Down> audio = ignored -> {};
  public static Consumer<State> state = ignored -> {};

  private VoiceNetwork() {}

  /**
   * Every payload id lives in the tensura_voice namespace, so the path alone must be unique among
   * the four types.
   */
  private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
    return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tensura_voice", path));
  }

  public static void init(IEventBus bus) {
    bus.addListener((RegisterPayloadHandlersEvent event) -> {
      // Handlers run on the main thread rather than the network thread, so VoiceServer's plain
      // HashMap of sessions is never touched at the same time as its tick listener. The string "2"
      // is the protocol version registered for these payloads.
      PayloadRegistrar registrar = event.registrar("2").executesOn(HandlerThread.MAIN);
      registrar.playToServer(Up.TYPE, Up.CODEC, (Up payload, IPayloadContext context) -> {
        // Payloads whose context holds no server player are ignored rather than routed.
        if (context.player() instanceof ServerPlayer player) {
          VoiceServer.route(player, payload);
        }
      });
      registrar.playToServer(Preferences.TYPE, Preferences.CODEC, (Preferences payload, IPayloadContext context) -> {
        if (context.player() instanceof ServerPlayer player) {
          VoiceServer.preferences(player, payload);
        }
      });
      registrar.playToClient(Down.TYPE, Down.CODEC, (payload, context) -> audio.accept(payload));
      registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> state.accept(payload));
    });
  }

  public record Up(byte channel, long sequence, byte[] opus) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Up> TYPE = VoiceNetwork.id("up");
    /**
     * The frame travels as channel, then sequence, then a length-prefixed Opus array. The reader
     * caps that array at VoiceRules.MAX_OPUS, so an oversized length prefix fails decoding instead
     * of being allocated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Up> CODEC = StreamCodec.ofMember((payload, buffer) -> {
      buffer.writeByte(payload.channel);
      buffer.writeLong(payload.sequence);
      buffer.writeByteArray(payload.opus);
    }, buffer -> new Up(buffer.readByte(), buffer.readLong(), buffer.readByteArray(VoiceRules.MAX_OPUS)));
    @Override public Type<Up> type() { return TYPE; }
  }

  /**
   * The client's wish to receive audio and its hearing radius. The server rate-limits these and
   * clamps the range before using them.
   */
  public record Preferences(boolean listening, double range) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Preferences> TYPE = VoiceNetwork.id("preferences");
    public static final StreamCodec<RegistryFriendlyByteBuf, Preferences> CODEC = StreamCodec.ofMember((payload, buffer) -> {
      buffer.writeBoolean(payload.listening);
      buffer.writeDouble(payload.range);
    }, buffer -> new Preferences(buffer.readBoolean(), buffer.readDouble()));
    @Override public Type<Preferences> type() { return TYPE; }
  }

  /**
   * A frame relayed to one listener: the speaker id plus the coordinates the server attached,
   * which are all zero on the party channel.
   */
  public record Down(UUID speaker, byte channel, long sequence, double x, double y, double z, byte[] opus)
      implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Down> TYPE = VoiceNetwork.id("down");
    public static final StreamCodec<RegistryFriendlyByteBuf, Down> CODEC = StreamCodec.ofMember((payload, buffer) -> {
      buffer.writeUUID(payload.speaker);
      buffer.writeByte(payload.channel);
      buffer.writeLong(payload.sequence);
      buffer.writeDouble(payload.x);
      buffer.writeDouble(payload.y);
      buffer.writeDouble(payload.z);
      buffer.writeByteArray(payload.opus);
    }, buffer -> new Down(buffer.readUUID(), buffer.readByte(), buffer.readLong(), buffer.readDouble(),
        buffer.readDouble(), buffer.readDouble(), buffer.readByteArray(VoiceRules.MAX_OPUS)));
    @Override public Type<Down> type() { return TYPE; }
  }

  /**
   * Roster entry; its name is encoded with a 16-character limit, so a longer name fails to encode.
   */
  public record Member(UUID id, String name) {}

  /**
   * Snapshot of the allowed proximity range and the party roster. Record equality over both fields
   * is what the server uses to decide whether to resend it.
   */
  public record State(double maxRange, List<Member> party) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<State> TYPE = VoiceNetwork.id("state");
    public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember((payload, buffer) -> {
      buffer.writeDouble(payload.maxRange);
      buffer.writeVarInt(payload.party.size());
      for (Member member : payload.party) {
        buffer.writeUUID(member.id);
        buffer.writeUtf(member.name, 16);
      }
    }, buffer -> {
      double maxRange = buffer.readDouble();
      // The count is checked before any member is read, so a negative or huge length (for example
      // 1,000) fails at once instead of looping; 0 to 32 members are accepted.
      int size = buffer.readVarInt();
      if (size < 0 || size > 32) {
        throw new IllegalArgumentException("Invalid party roster");
      }
      List<Member> party = new ArrayList<>();
      for (int index = 0; index < size; index++) {
        party.add(new Member(buffer.readUUID(), buffer.readUtf(16)));
      }
      // The decoded roster is returned as an unmodifiable list.
      return new State(maxRange, List.copyOf(party));
    });
    @Override public Type<State> type() { return TYPE; }
  }
}
