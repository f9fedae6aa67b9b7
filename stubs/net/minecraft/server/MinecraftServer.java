// Stand-in for Minecraft's MinecraftServer: counts ticks and posts the tick event, as the game's server loop does.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList players = new PlayerList();
    private int tickCount;

    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return players; }
}
