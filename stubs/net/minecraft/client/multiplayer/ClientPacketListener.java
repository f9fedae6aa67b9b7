// Stand-in for Minecraft's ClientPacketListener: a client's connection to the server, joined to the server's
// player of that client.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    public final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) { this.player = player; }

    /** The tab list: every player on the server. */
    public PlayerInfo getPlayerInfo(UUID id) {
        return player.server.getPlayerList().getPlayers().stream().filter(other -> other.getUUID().equals(id))
                .findFirst().map(other -> new PlayerInfo(other.getGameProfile())).orElse(null);
    }

    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.handle(PayloadRegistrar.cross(payload), player);
    }
}
