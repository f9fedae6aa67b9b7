/*
 * Tests the server's voice routing with a speaker and a listener 10 blocks apart. JUnit makes a
 * new instance for each test, so each gets a new server and new players; the config is deleted so
 * that the start writes the defaults, and both players announce that they listen at 32 blocks.
 * Packets sent through ClientPacketListener are routed at once, so received is checked straight
 * after speak. tick(n) runs server ticks and returns every State the listener has received so far.
 */
package com.chad.tensuravoice.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chad.tensurateams.api.TeamsAPI;
import com.chad.tensuravoice.example.Example;
import com.chad.tensuravoice.network.VoiceNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoiceServerTest {
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("tensura_voice-server.json");
    private final Level overworld = new Level();
    private final MinecraftServer server = new MinecraftServer();
    private final ServerPlayer speaker = Example.join(server, overworld, "Speaker", 0, 0);
    private final ServerPlayer listener = Example.join(server, overworld, "Listener", 10, 0);

    @BeforeAll
    static void load() { Example.load(Dist.DEDICATED_SERVER); }

    @BeforeEach
    void start() throws IOException {
        // Posting ServerStartingEvent reads the config again; a deleted file is written anew with
        // the defaults.
        Files.deleteIfExists(CONFIG);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        listen(speaker, true, 32);
        listen(listener, true, 32);
    }

    private static void listen(ServerPlayer player, boolean listening, double range) {
        new ClientPacketListener(player).send(new VoiceNetwork.Preferences(listening, range));
    }

    private static void speak(ServerPlayer player, int channel, long sequence) {
        // Three arbitrary bytes that the server forwards unchanged.
        new ClientPacketListener(player).send(new VoiceNetwork.Up((byte) channel, sequence, new byte[]{1, 2, 3}));
    }

    private static <T> List<T> received(ServerPlayer player, Class<T> type) {
        return player.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private List<VoiceNetwork.State> tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) server.tickServer();
        return received(listener, VoiceNetwork.State.class);
    }

    @Test
    void configIsWrittenWhenMissingAndABadOneStopsTheStart() throws IOException {
        assertTrue(Files.readString(CONFIG).contains("\"maxProximityDistance\": 64.0"));
        for (String bad : List.of("{\"maxProximityDistance\": 300}", "{\"maxProximityDistance\": 0.5}", "{")) {
            Files.writeString(CONFIG, bad);
            assertThrows(IllegalStateException.class, () -> NeoForge.EVENT_BUS.post(new ServerStartingEvent()));
        }
    }

    @Test
    void proximityReachesListeningPlayersInRangeInTheSameLevel() {
        // Far is 40 blocks away, past the 32-block range; Elsewhere is in another Level; Deaf is
        // not listening.
        ServerPlayer far = Example.join(server, overworld, "Far", 40, 0);
        ServerPlayer elsewhere = Example.join(server, new Level(), "Elsewhere", 1, 0);
        ServerPlayer deaf = Example.join(server, overworld, "Deaf", 2, 0);
        listen(far, true, 32);
        listen(elsewhere, true, 32);
        listen(deaf, false, 32);
        speak(speaker, 0, 1);
        VoiceNetwork.Down down = received(listener, VoiceNetwork.Down.class).getFirst();
        // The position sent is the speaker's eye height, not his feet.
        assertEquals(List.of(speaker.getUUID(), speaker.getX(), speaker.getEyeY(), speaker.getZ()), List.of(down.speaker(), down.x(), down.y(), down.z()));
        assertArrayEquals(new byte[]{1, 2, 3}, down.opus());
        for (ServerPlayer silent : List.of(far, elsewhere, deaf, speaker)) assertEquals(List.of(), received(silent, VoiceNetwork.Down.class));
    }

    @Test
    void partyVoiceReachesMembersAnywhereWithoutAPosition() {
        ServerPlayer member = Example.join(server, new Level(), "Member", 500, 0);
        listen(member, true, 32);
        TeamsAPI.setParty(speaker.getUUID(), "blue");
        TeamsAPI.setParty(member.getUUID(), "blue");
        // The listener leaves the party and so must not hear party voice.
        TeamsAPI.setParty(listener.getUUID(), null);
        speak(speaker, 1, 1);
        VoiceNetwork.Down down = received(member, VoiceNetwork.Down.class).getFirst();
        // Party voice is channel 1 and carries (0, 0, 0) rather than a position.
        assertEquals(List.of(1.0, 0.0, 0.0, 0.0), List.of((double) down.channel(), down.x(), down.y(), down.z()));
        assertEquals(List.of(), received(listener, VoiceNetwork.Down.class));
    }

    @Test
    void badStaleAndFloodingPacketsAreDropped() {
        // Only 5 gets through: the repeated 5, the older 4, the unknown channel 2, and the empty
        // and 401-byte payloads are all dropped.
        speak(speaker, 0, 5);
        speak(speaker, 0, 5);
        speak(speaker, 0, 4);
        speak(speaker, 2, 6);
        // route is called directly, so the empty and oversized payloads reach the server's own
        // checks.
        VoiceServer.route(speaker, new VoiceNetwork.Up((byte) 0, 7, new byte[0]));
        VoiceServer.route(speaker, new VoiceNetwork.Up((byte) 0, 8, new byte[401]));
        assertEquals(List.of(5L), received(listener, VoiceNetwork.Down.class).stream().map(VoiceNetwork.Down::sequence).toList());
        // Ten packets fit the budget at once and it refills at 55 a second, so a flood of thirty is cut short.
        for (int sequence = 10; sequence < 40; sequence++) speak(speaker, 0, sequence);
        // The count includes the earlier 5, so fewer than 15 of the thirty got through.
        assertTrue(received(listener, VoiceNetwork.Down.class).size() < 16);
    }

    @Test
    void muteAppliesWithinTheRateLimitAndTheRangeIsBounded() throws InterruptedException {
        // The mute takes effect, but the unmute sent right after falls within the preferences rate
        // limit and is dropped.
        listen(listener, false, 32);
        listen(listener, true, 32);
        speak(speaker, 0, 1);
        assertEquals(List.of(), received(listener, VoiceNetwork.Down.class));
        // 110 ms is long enough for new preferences to be accepted again.
        Thread.sleep(110);
        // A range below one block counts as one block.
        ServerPlayer close = Example.join(server, overworld, "Close", 0.5, 0);
        listen(close, true, 0);
        // Even with a range of 1000, nobody at 70 blocks hears the speaker while the default
        // maximum of 64 is in force.
        listen(listener, true, 1000);
        ServerPlayer beyond = Example.join(server, overworld, "Beyond", 70, 0);
        listen(beyond, true, 1000);
        speak(speaker, 0, 2);
        assertEquals(1, received(close, VoiceNetwork.Down.class).size());
        assertEquals(1, received(listener, VoiceNetwork.Down.class).size());
        assertEquals(List.of(), received(beyond, VoiceNetwork.Down.class));
    }

    @Test
    void stateGoesOutEveryFifthTickOnChangeUntilLogout() throws IOException {
        TeamsAPI.setParty(speaker.getUUID(), "red");
        TeamsAPI.setParty(listener.getUUID(), "red");
        ServerPlayer silent = Example.join(server, overworld, "Silent", 3, 0);
        // Ten ticks contain two fifth ticks but give only one state, because nothing changed
        // between them.
        List<VoiceNetwork.State> states = tick(10);
        assertEquals(1, states.size());
        assertEquals(64.0, states.getFirst().maxRange());
        assertEquals(List.of("Speaker", "Listener"), states.getFirst().party().stream().map(VoiceNetwork.Member::name).toList());
        // Silent never sent preferences and so gets no state.
        assertEquals(List.of(), received(silent, VoiceNetwork.State.class));
        TeamsAPI.setParty(listener.getUUID(), null);
        // Leaving the party is a change, so the next fifth tick sends an empty party.
        assertEquals(List.of(), tick(5).getLast().party());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(listener));
        TeamsAPI.setParty(listener.getUUID(), "red");
        // Still two: after logout the listener gets no new state, even though his party changed.
        assertEquals(2, tick(5).size());
        // A disabled server advertises no range.
        Files.writeString(CONFIG, "{\"enabled\": false}");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        // After the restart the speaker announces himself again to get a state.
        listen(speaker, true, 32);
        tick(5);
        // Range 0.0 is what a disabled server sends.
        assertEquals(0.0, received(speaker, VoiceNetwork.State.class).getLast().maxRange());
    }
}
