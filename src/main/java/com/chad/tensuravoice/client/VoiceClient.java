/*
 * Connects the voice engine to the game client: loads settings, routes the network audio and state
 * packets into VoiceAudio, registers the key mappings, and resets everything on logout. The
 * per-tick handler starts or stops audio, updates the listener position and channel mask, and
 * sends up to twelve queued packets per tick to the server. The GUI handler draws the transmit
 * icon, a mode label and the names of current speakers.
 */
package com.chad.tensuravoice.client;

import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.network.VoiceNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VoiceClient {
    public static VoiceSettings settings;
    public static VoiceAudio audio;
    public static VoiceNetwork.State state;
    public static final KeyMapping PROX = new KeyMapping("key.tensura_voice.proximity", InputConstants.Type.KEYSYM, 86, "key.categories.tensura_voice");
    public static final KeyMapping PARTY = new KeyMapping("key.tensura_voice.party", InputConstants.Type.KEYSYM, 66, "key.categories.tensura_voice");
    public static final KeyMapping OPEN = new KeyMapping("key.tensura_voice.settings", InputConstants.Type.KEYSYM, 296, "key.categories.tensura_voice");
    public static final KeyMapping MUTE = new KeyMapping("key.tensura_voice.mute", InputConstants.Type.KEYSYM, -1, "key.categories.tensura_voice");
    /**
     * Countdown to the next Preferences packet; changed() sets it to 0 so a change is sent on the
     * next tick.
     */
    private static int preferenceTicks;
    /**
     * The last level seen, compared by identity to notice a world or dimension change.
     */
    private static Object lastLevel;

    private VoiceClient() {}

    public static void init(IEventBus bus) {
        settings = VoiceSettings.load();
        audio = new VoiceAudio(settings);
        VoiceNetwork.audio = packet -> { if (settings.enabled) audio.receive(packet); };
        VoiceNetwork.state = packet -> {
            state = packet;
            // The party roster is rebuilt from each state packet so party audio and streams follow
            // membership.
            audio.roster(packet.party().stream().map(VoiceNetwork.Member::id).collect(Collectors.toSet()));
        };
        bus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(PROX);
            event.register(PARTY);
            event.register(OPEN);
            event.register(MUTE);
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            audio.stop();
            state = null;
            lastLevel = null;
            audio.roster(Set.of());
            preferenceTicks = 0;
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            VoiceHud.render(event.getGuiGraphics());
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || !settings.enabled || minecraft.options.hideGui) return;
            // Label chosen from the mask: 3 means both channels, 2 party only, 1 proximity only.
            String mode = settings.deafened ? "VOICE DEAFENED" : settings.muted ? "MIC MUTED" : audio.testing
                    ? "LOCAL MIC TEST" : audio.channels == 3 ? "PARTY + NEARBY" : audio.channels == 2
                    ? "PARTY VOICE" : audio.channels == 1 ? "PROXIMITY VOICE" : "VOICE READY";
            event.getGuiGraphics().drawString(minecraft.font, mode, 8, 8, settings.muted || settings.deafened ? 0xFFFFAA88 : 0xFF63D8FF);
            int y = 20;
            // Names are 11 px apart from y = 20 and the loop stops once y passes 75, so at most
            // six speakers are drawn (20 through 75).
            for (UUID id : audio.speaking.keySet()) {
                PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(id);
                String name = info == null ? "Party member" : info.getProfile().getName();
                event.getGuiGraphics().drawString(minecraft.font, "\u25cf " + name, 8, y, 0xFFA9B7CC);
                y += 11;
                if (y > 75) break;
            }
        });
    }

    /**
     * The smaller of the user's hearing distance and the server maximum (at least 1), or 64 before
     * any state arrives; e.g. 48 and 32 gives 32.
     */
    public static double range() { return Math.min(settings.hearingDistance, state == null ? 64.0 : Math.max(1, state.maxRange())); }
    public static boolean connected() { return state != null && state.maxRange() > 0; }
    public static void changed() { settings.save(); preferenceTicks = 0; }
    public static void open() { Minecraft.getInstance().setScreen(new VoiceScreen(Minecraft.getInstance().screen)); }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        while (OPEN.consumeClick()) if (minecraft.player != null) open();
        while (MUTE.consumeClick()) { settings.muted = !settings.muted; changed(); }
        if (minecraft.player == null || minecraft.getConnection() == null) { audio.stop(); return; }
        // A level change drops proximity streams, since positions from the old level no longer
        // apply.
        if (lastLevel != minecraft.level) { audio.clearProximity(); lastLevel = minecraft.level; }
        // Sends preferences when the counter reaches 0, then every 21 ticks (20 counting down to
        // 0).
        if (preferenceTicks-- <= 0) {
            preferenceTicks = 20;
            PacketDistributor.sendToServer(new VoiceNetwork.Preferences(settings.enabled && !settings.deafened, settings.hearingDistance));
        }
        if (!settings.enabled || !connected()) { audio.stop(); return; }
        audio.start();
        audio.listener = new VoiceAudio.Listener(minecraft.player.getX(), minecraft.player.getEyeY(), minecraft.player.getZ(), minecraft.player.getYRot(), range());
        boolean windowActive = minecraft.isWindowActive();
        boolean inGame = windowActive && minecraft.screen == null;
        // No channel is allowed unless the window is focused and the client is not testing, muted
        // or deafened; the push keys count only with no screen open.
        audio.channels = windowActive && !audio.testing && !settings.muted && !settings.deafened ? VoiceRules.channels(settings.proximity, settings.party, inGame && PROX.isDown(), inGame && PARTY.isDown(), !state.party().isEmpty()) : 0;
        // Queued frames are cleared as soon as nothing may be sent.
        if (audio.channels == 0) audio.discardOutgoing();
        VoiceNetwork.Up packet;
        // Up to twelve packets per tick, matching the outgoing queue's capacity.
        for (int sent = 0; sent < 12 && (packet = audio.poll()) != null; sent++) PacketDistributor.sendToServer(packet);
    }
}
