// The start: plays FML and the game for the mod, which no registry here serves. Not part of the mod jar.
package com.chad.tensuravoice.example;

import com.chad.tensuravoice.TensuraVoice;
import com.chad.tensuravoice.audio.VoiceRules;
import com.chad.tensuravoice.client.VoiceClient;
import com.chad.tensuravoice.network.VoiceNetwork;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Runs the mod outside a real game: load builds it as FML would, join adds players, tick advances
 * one frame, and main plays a five-second session and saves the HUD and the settings screen as
 * images.
 */
public final class Example {
    private Example() {}

    /** As FML does: constructs the mod on a new mod bus and posts the registration events on it. */
    public static void load(Dist dist) {
        // A new mod bus on each call, so the registration events posted below reach only the
        // listeners the constructor attaches to this bus.
        IEventBus bus = BusBuilder.builder().build();
        new TensuraVoice(bus, dist);
        // Payload handlers are registered on both dists; LoadingTest expects four payloads after a
        // dedicated-server load.
        bus.post(new RegisterPayloadHandlersEvent());
        // Key mappings are registered only for the client dist, so a dedicated-server load creates
        // none of the client side.
        if (dist.isClient()) bus.post(new RegisterKeyMappingsEvent());
    }

    /**
     * The UUID is the name-based UUID of the UTF-8 name, so the same name gives the same id on
     * every run; no login event is posted, and callers post any events they need themselves.
     */
    public static ServerPlayer join(MinecraftServer server, Level level, String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, 64, z);
        // The list is changed directly; main removes the player from it again before posting the
        // logout event.
        server.getPlayerList().getPlayers().add(player);
        return player;
    }

    /** One game tick: the client, the server, then the HUD drawn into a new frame. */
    public static GuiGraphics tick(MinecraftServer server) {
        // Order within a tick: client handlers first, then the server tick, then the HUD render,
        // so the frame shows what both sides did this tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        server.tickServer();
        // A new 480 by 270 frame on each call, so the returned frame holds only this tick's
        // drawing.
        GuiGraphics frame = new GuiGraphics(480, 270);
        // The world behind the HUD.
        frame.fill(0, 0, 480, 270, 0xFF4A6B3A);
        // The mod's HUD draws over the background filled above; VoiceClientTest reads pixels of
        // this frame.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(frame));
        return frame;
    }

    /**
     * Two players 8 blocks apart, 100 ticks, two PNGs written next to the config folder, then both
     * sides log out and the last voice packets Benimaru got are printed.
     */
    public static void main(String[] args) throws Exception {
        load(Dist.CLIENT);
        MinecraftServer server = new MinecraftServer();
        Level overworld = new Level();
        ServerPlayer local = join(server, overworld, "Rimuru", 0, 0);
        ServerPlayer second = join(server, overworld, "Benimaru", 8, 0);
        // The server side reads its config on this event; VoiceServerTest shows that a bad config
        // throws here.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        // The local client logs in; the second player's client only says that it listens.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = local;
        minecraft.level = overworld;
        // Packets sent through this listener arrive at the server as Rimuru's.
        minecraft.connection = new ClientPacketListener(local);
        // Benimaru's preferences say he listens with a 32-block range, which is all the server
        // needs in order to route voice to him.
        new ClientPacketListener(second).send(new VoiceNetwork.Preferences(true, 32));
        // Five seconds at 20 ticks a second, with V held for the last three.
        GuiGraphics frame = null;
        for (int tick = 1; tick <= 100; tick++) {
            // Key code 86 is GLFW's V. It is down from tick 41 through tick 100, which is 60
            // ticks, or three seconds.
            KeyMapping.set(86, tick > 40);
            frame = tick(server);
            // Keeps the ticks at real time, 50 ms each, so audio capture on its own clock keeps
            // pace with them.
            Thread.sleep(50);
        }
        // The parent of the config directory, which is the game directory.
        Path folder = FMLPaths.CONFIGDIR.get().getParent();
        // The frame from tick 100, taken with V still held.
        ImageIO.write(frame.image, "png", folder.resolve("hud.png").toFile());
        // F7 opens the settings screen, drawn as the game would over the HUD.
        KeyMapping.set(86, false);
        // 296 is GLFW's F7. The next tick's client handlers see it and open VoiceScreen into
        // minecraft.screen.
        KeyMapping.set(296, true);
        frame = tick(server);
        // Ticks do not render screens, so the screen is drawn by hand over the HUD in the same
        // frame.
        minecraft.screen.render(frame, 0, 0, 0);
        ImageIO.write(frame.image, "png", folder.resolve("settings.png").toFile());
        System.out.println("Microphone: " + VoiceClient.audio.inputStatus + "; output: " + VoiceClient.audio.outputStatus);
        // The client logs out first; the server is told only after Rimuru has left the player
        // list.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.player = null;
        minecraft.connection = null;
        server.getPlayerList().getPlayers().remove(local);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(local));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        // received also holds State payloads, so only Down packets are kept.
        List<VoiceNetwork.Down> voice = second.received.stream().filter(VoiceNetwork.Down.class::isInstance).map(VoiceNetwork.Down.class::cast).toList();
        System.out.println("Benimaru received " + voice.size() + " voice packets");
        // Math.max keeps the start at 0 for lists shorter than three: with two packets this is
        // subList(0, 2).
        for (VoiceNetwork.Down packet : voice.subList(Math.max(0, voice.size() - 3), voice.size())) {
            // Party packets carry no position, so they print as (0.00, 0.00, 0.00).
            System.out.printf("  %s voice from %s, sequence %d, at (%.2f, %.2f, %.2f), %d opus bytes%n",
                    packet.channel() == VoiceRules.PROXIMITY ? "proximity" : "party", packet.speaker().equals(local.getUUID()) ? "Rimuru" : packet.speaker(),
                    packet.sequence(), packet.x(), packet.y(), packet.z(), packet.opus().length);
        }
        System.out.println("HUD and settings screen saved in " + folder.toAbsolutePath());
    }
}
