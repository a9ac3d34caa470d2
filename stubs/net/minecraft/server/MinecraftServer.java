// Stand-in for Minecraft's MinecraftServer (stubs/): the integrated server's state that the mod
// reads: players, tick count, advancements (from data/ on the classpath), command dispatcher, one level.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {

    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this, Level.f_46428_);
    private int tickCount;

    /** Loads the server data (advancements) from the classpath's data/. */
    public MinecraftServer() {
        this(SimpleResourceManager.server());
    }

    /** Loads the server data (advancements) from the given data manager (data/<ns>/...). */
    public MinecraftServer(ResourceManager data) {
        advancements.reload(data);
    }

    /** getPlayerList() */
    public PlayerList m_6846_() { return playerList; }

    /** getTickCount() */
    public int m_129921_() { return tickCount; }

    /** Host: one server tick has passed (call before firing the END ServerTickEvent). */
    public void advanceTick() {
        tickCount++;
        overworld.advanceTime();
    }

    /** getAdvancements() */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getCommands() */
    public Commands m_129892_() { return commands; }

    /** overworld() */
    public ServerLevel m_129783_() { return overworld; }

    /** createCommandSourceStack(): the server console, permission level 4. */
    public CommandSourceStack m_129893_() {
        // Holds no entity; Minecraft's console source also carries the overworld, a position and
        // the name "Server".
        return new CommandSourceStack(null, 4);
    }

    /** sendSystemMessage(text): the server log. */
    public void m_213846_(Component text) {
        System.out.println("[server] " + text.getString());
    }
}
