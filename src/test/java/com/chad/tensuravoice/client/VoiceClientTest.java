/*
 * Runs client and server in one JVM. The setup writes 30 seconds of tone to the microphone and
 * deletes the saved settings so that loading writes them anew. It then loads the mod as a client
 * and connects Rimuru, with Benimaru listening. The tests share this static state, so each one
 * puts back the modes and mute it changes. connect() ticks until the server's state has arrived.
 */
package com.chad.tensuravoice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chad.tensurateams.api.TeamsAPI;
import com.chad.tensuraquests.client.QuestHud;
import com.chad.tensuraquests.client.QuestHudLayout;
import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.example.Example;
import com.chad.tensuravoice.network.VoiceNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local client of Rimuru, with Benimaru listening 8 blocks away, as the start runs them. */
class VoiceClientTest {
    /**
     * The path VoiceSettings reads and writes.
     */
    private static final Path SETTINGS = FMLPaths.CONFIGDIR.get().resolve("tensura_voice-client.json");
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final Minecraft MINECRAFT = Minecraft.getInstance();
    private static ServerPlayer local, second;

    @BeforeAll
    static void start() throws Exception {
        // 30 seconds, so capture keeps producing frames for every test in the class.
        VoiceAudioTest.microphone(30);
        // Deleted before the load, so the load has to write the defaults that the first test looks
        // for.
        Files.deleteIfExists(SETTINGS);
        Example.load(Dist.CLIENT);
        Level overworld = new Level();
        local = Example.join(SERVER, overworld, "Rimuru", 0, 0);
        second = Example.join(SERVER, overworld, "Benimaru", 8, 0);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        MINECRAFT.player = local;
        MINECRAFT.level = overworld;
        MINECRAFT.connection = new ClientPacketListener(local);
        new ClientPacketListener(second).send(new VoiceNetwork.Preferences(true, 32));
    }

    /** Ticks until the server's state has come back for the preferences the client sent. */
    private static void connect() {
        // At most 25 ticks. The server sends state on every fifth tick, so several chances fit.
        for (int tick = 0; tick < 25 && !VoiceClient.connected(); tick++) Example.tick(SERVER);
        assertTrue(VoiceClient.connected());
    }

    @Test
    void settingsAreWrittenAtStartAndASavedValueLoadsAgain() {
        assertTrue(Files.exists(SETTINGS));
        VoiceClient.settings.gateDb = -40;
        VoiceClient.settings.memberVolumes.put(second.getUUID(), 0.5);
        VoiceClient.settings.save();
        // Reads the file back; the member volume's UUID key survives the JSON round trip.
        VoiceSettings loaded = VoiceSettings.load();
        assertEquals(-40, loaded.gateDb);
        assertEquals(0.5, loaded.memberVolume(second.getUUID()));
    }

    @Test
    void aHeldPushToTalkKeyWinsOverTheOtherChannelsOpenMicAndMuteSendsNothing() {
        connect();
        TeamsAPI.setParty(local.getUUID(), "tempest");
        TeamsAPI.setParty(second.getUUID(), "tempest");
        // Five ticks reach the next fifth tick, whose state lists both members.
        for (int tick = 0; tick < 5; tick++) Example.tick(SERVER);
        assertEquals(2, VoiceClient.state.party().size());
        VoiceClient.settings.party = VoiceRules.Mode.OPEN_MIC;
        KeyMapping.set(86, true);
        Example.tick(SERVER);
        // With V held only proximity is sent (1), although party is on open mic.
        assertEquals(1, VoiceClient.audio.channels);
        KeyMapping.set(86, false);
        Example.tick(SERVER);
        // Released, the open-mic party channel takes over (2).
        assertEquals(2, VoiceClient.audio.channels);
        VoiceClient.settings.muted = true;
        Example.tick(SERVER);
        // Muted, nothing is sent (0).
        assertEquals(0, VoiceClient.audio.channels);
        VoiceClient.settings.muted = false;
        VoiceClient.settings.party = VoiceRules.Mode.PUSH_TO_TALK;
    }

    @Test
    void keysOpenTheSettingsAndToggleMute() throws Exception {
        KeyMapping.set(296, true);
        Example.tick(SERVER);
        // Released at once, so later ticks do not open the screen again.
        KeyMapping.set(296, false);
        assertInstanceOf(VoiceScreen.class, MINECRAFT.screen);
        MINECRAFT.setScreen(null);
        VoiceClient.MUTE.setDown(true);
        Example.tick(SERVER);
        VoiceClient.MUTE.setDown(false);
        assertTrue(VoiceClient.settings.muted);
        // Each mute press saves the file at once; the second press puts mute back off for the
        // other tests.
        assertTrue(Files.readString(SETTINGS).contains("\"muted\": true"));
        VoiceClient.MUTE.setDown(true);
        Example.tick(SERVER);
        VoiceClient.MUTE.setDown(false);
        assertFalse(VoiceClient.settings.muted);
    }

    @Test
    void aClickOnTheProximityButtonCyclesTheModeAndSavesIt() throws Exception {
        VoiceClient.open();
        VoiceRules.Mode before = VoiceClient.settings.proximity;
        // The fourth control of the left column.
        MINECRAFT.screen.mouseClicked(80, 106, 0);
        assertEquals(before.next(), VoiceClient.settings.proximity);
        assertTrue(Files.readString(SETTINGS).contains("\"proximity\": \"" + before.next().name() + "\""));
        MINECRAFT.screen.onClose();
        // Only the field is put back; the file keeps the cycled mode until the next save.
        VoiceClient.settings.proximity = before;
    }

    @Test
    void heldVoiceReachesTheListenerAndTheHudShowsItClearOfTheQuestHud() throws Exception {
        connect();
        KeyMapping.set(86, true);
        // Twenty 50 ms ticks, one second with V held.
        for (int tick = 0; tick < 20; tick++, Thread.sleep(50)) Example.tick(SERVER);
        assertFalse(second.received.stream().filter(VoiceNetwork.Down.class::isInstance).toList().isEmpty());
        // The quest HUD covers the icon's place right of the hotbar, so the icon goes left of it.
        QuestHud.shown = new QuestHudLayout(330, 240, 40, 30);
        GuiGraphics frame = Example.tick(SERVER);
        // Cleared before the asserts, so a failure does not leave it set for other tests.
        QuestHud.shown = null;
        KeyMapping.set(86, false);
        assertTrue(frame.texts.contains("PROXIMITY VOICE"));
        // The cyan pixel at (320, 262) is the icon, left of the quest HUD.
        assertEquals(0xFF63D8FF, frame.image.getRGB(320, 262));
        for (int x = 330; x < 370; x++) for (int y = 240; y < 270; y++) assertEquals(0xFF4A6B3A, frame.image.getRGB(x, y));
    }

    @Test
    void loggingOutClearsTheStateAndLoggingInAgainConnects() {
        connect();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(local));
        assertNull(VoiceClient.state);
        assertEquals(Set.of(), VoiceClient.audio.party);
        // connect() only ticks, so the client reconnects within 25 ticks without a new login
        // event.
        connect();
    }
}
