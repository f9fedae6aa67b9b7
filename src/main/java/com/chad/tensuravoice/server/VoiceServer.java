/*
 * Keeps one voice session per player on the server and relays Opus frames between them. Sessions
 * are created only when a player sends Preferences, removed on logout, and cleared when the server
 * starts or stops. route forwards each accepted Up frame as a Down frame to every other player
 * whose session is listening and who passes VoiceRules.mayHear. A tick listener pushes each
 * session a State of range and party roster whenever it changes. Config is reloaded and checked on
 * server start, and its maximum distance caps every listener's range.
 */
package com.chad.tensuravoice.server;

import com.chad.tensurateams.api.TeamsAPI;
import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.network.VoiceNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Authoritative in-memory voice sessions on the server. */
public final class VoiceServer {
  /**
   * Loaded from JSON at server start; enabled gates all routing, and maxProximityDistance must lie
   * within 1 to 256.
   */
  public static final class Config { public boolean enabled = true; public double maxProximityDistance = 64.0; }
  private static Config config = new Config();
  private static final Map<UUID, Session> sessions = new HashMap<>();

  private static final class Session {
    boolean listening;
    double range = 32.0;
    /**
     * Last accepted sequence for each channel slot; starting at -1 lets a first frame numbered 0
     * through.
     */
    long[] sequence = {-1L, -1L};
    VoiceRules.Budget[] budgets = {new VoiceRules.Budget(), new VoiceRules.Budget()};
    /**
     * nanoTime of the last applied preference update, used for the 100 ms rate limit.
     */
    long preferenceAt;
    /**
     * Last State sent to this player, compared on each refresh so unchanged snapshots are skipped.
     */
    VoiceNetwork.State state;
  }
  private VoiceServer() {}

  public static void init() {
    NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> {
      // Clearing first means a restart never keeps sessions or settings from a previous run.
      sessions.clear();
      config = new Config();
      Path path = FMLPaths.CONFIGDIR.get().resolve("tensura_voice-server.json");
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      try {
        if (Files.exists(path)) {
          // An empty file makes Gson return null, which the check below rejects.
          config = gson.fromJson(Files.readString(path), Config.class);
        } else {
          Files.createDirectories(path.getParent());
          Files.writeString(path, gson.toJson(config));
        }
        // Any read, parse or range failure is rethrown as IllegalStateException naming the file,
        // and it propagates out of the start listener instead of leaving bad limits in place.
        if (config == null || !Double.isFinite(config.maxProximityDistance)
            || config.maxProximityDistance < 1.0 || config.maxProximityDistance > 256.0) {
          throw new IllegalArgumentException("maxProximityDistance must be 1..256");
        }
      } catch (Exception exception) {
        throw new IllegalStateException("Invalid voice configuration: " + path, exception);
      }
    });
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
        sessions.remove(event.getEntity().getUUID()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> sessions.clear());
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
      // Refresh the state every fifth tick.
      if (event.getServer().getTickCount() % 5 != 0) {
        return;
      }
      // Players without a session, meaning those who never sent Preferences, get no State.
      for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
        Session session = sessions.get(player.getUUID());
        if (session == null) {
          continue;
        }
        // The roster holds every online party member, whatever level they are in.
        List<VoiceNetwork.Member> party = event.getServer().getPlayerList().getPlayers().stream()
            .filter(other -> TeamsAPI.sameParty(player.getUUID(), other.getUUID()))
            .map(other -> new VoiceNetwork.Member(other.getUUID(), other.getGameProfile().getName()))
            .toList();
        // Disabled voice is reported as a range of 0.0.
        VoiceNetwork.State state = new VoiceNetwork.State(config.enabled ? config.maxProximityDistance : 0.0, party);
        // Record equality compares the list contents in order, so a roster that is merely
        // reordered counts as a change and is resent.
        if (!state.equals(session.state)) {
          session.state = state;
          PacketDistributor.sendToPlayer(player, state);
        }
      }
    });
  }

  public static void preferences(ServerPlayer player, VoiceNetwork.Preferences payload) {
    Session session = sessions.computeIfAbsent(player.getUUID(), id -> new Session());
    long now = System.nanoTime();
    // Muting always applies, even when the rate limit drops the rest of the update.
    if (!payload.listening()) {
      session.listening = false;
    }
    // Updates within 100 ms (100,000,000 ns) of the last applied one are dropped. For example, a
    // change 40 ms later keeps the old range, though a mute has already taken effect above.
    if (now - session.preferenceAt < 100_000_000L) {
      return;
    }
    session.preferenceAt = now;
    session.listening = payload.listening();
    // The range passes through VoiceRules.bounded with limits of 1.0 and the configured maximum
    // before it is stored.
    session.range = VoiceRules.bounded(payload.range(), 32.0, 1.0, config.maxProximityDistance);
  }

  public static void route(ServerPlayer player, VoiceNetwork.Up packet) {
    // Frames are dropped when voice is disabled, the channel is invalid, or the payload is empty
    // or larger than MAX_OPUS.
    if (!config.enabled || !VoiceRules.validChannel(packet.channel()) || packet.opus().length == 0
        || packet.opus().length > VoiceRules.MAX_OPUS) {
      return;
    }
    Session sender = sessions.get(player.getUUID());
    // Each channel keeps its own sequence and rate budget.
    int slot = packet.channel();
    // slot indexes the two-element arrays, so only channels 0 and 1 get past here without an index
    // error, and validChannel must keep to that. A sender who is not listening cannot speak. A
    // sequence at or below the last accepted one on that slot, such as a duplicate or reordered
    // frame, is dropped, as is any frame the slot's budget refuses.
    if (sender == null || !sender.listening || packet.sequence() <= sender.sequence[slot]
        || !sender.budgets[slot].allow(System.nanoTime())) {
      return;
    }
    // Recorded only after the budget accepts, so refused frames never advance the sequence.
    sender.sequence[slot] = packet.sequence();
    // Party voice carries no position and sends zeros. Other channels carry the speaker's eye
    // position.
    VoiceNetwork.Down downward = new VoiceNetwork.Down(player.getUUID(), packet.channel(), packet.sequence(),
        slot == VoiceRules.PARTY ? 0.0 : player.getX(), slot == VoiceRules.PARTY ? 0.0 : player.getEyeY(),
        slot == VoiceRules.PARTY ? 0.0 : player.getZ(), packet.opus());
    // One Down record is built once and sent to every listener that qualifies.
    for (ServerPlayer listener : player.server.getPlayerList().getPlayers()) {
      if (listener == player) {
        continue;
      }
      Session session = sessions.get(listener.getUUID());
      // The listener's own range is clamped again by the config maximum. The same-party flag and
      // the same-level test are passed to mayHear, which decides for each channel.
      if (session != null && session.listening && VoiceRules.mayHear(packet.channel(),
          TeamsAPI.sameParty(player.getUUID(), listener.getUUID()), player.level() == listener.level(),
          player.distanceToSqr(listener), Math.min(session.range, config.maxProximityDistance))) {
        PacketDistributor.sendToPlayer(listener, downward);
      }
    }
  }
}
