// Stand-in for Minecraft's ServerPlayer (stubs/): the server's player object.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final MinecraftServer server;
    /**
     * Stays 4 until set, where Minecraft reads the level from the server's operator list.
     */
    private int permissionLevel = 4;

    /** inventory: null for a fresh one, or the one to share with the client's player. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, Inventory inventory) {
        super(level, uuid, name, inventory);
        this.server = server;
    }

    @Override
    public MinecraftServer m_20194_() { return server; }

    /** getAdvancements() */
    public PlayerAdvancements m_8960_() { return server.m_6846_().m_11296_(this); }

    /** The operator permission level (4 in a singleplayer world with cheats, 0 for a non-op). */
    public int getPermissionLevel() { return permissionLevel; }

    /** Host: sets the operator permission level. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /** createCommandSourceStack() */
    @Override
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, permissionLevel);
    }
}
