// Stand-in for Minecraft's PlayerList (stubs/): the players on the server and their advancement progress.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers() */
    public List<ServerPlayer> m_11314_() { return players; }

    /** Host: the player joins (added here and to its level). Fire PlayerLoggedInEvent after this. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        player.m_9236_().addPlayer(player);
    }

    /** Host: the player leaves. Fire PlayerLoggedOutEvent before this. */
    public void removePlayer(ServerPlayer player) {
        // The player's progress stays in the map after leaving, where Minecraft drops it here.
        players.remove(player);
        player.m_9236_().removePlayer(player);
    }

    /** Host: forgets every player's advancement progress, as in a fresh world. */
    public void clearAdvancements() {
        advancements.clear();
    }

    /** getPlayerAdvancements(player): kept per UUID for the server's lifetime. */
    public PlayerAdvancements m_11296_(ServerPlayer player) {
        return advancements.computeIfAbsent(player.m_20148_(), u -> new PlayerAdvancements());
    }
}
