// Stand-in for Minecraft's CommandSourceStack (stubs/): who runs a command (a player, or the server
// console when the entity is null), with a permission level. Feedback prints "[feedback] <text>",
// failures "[error] <text>".
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {

    /** ERROR_NOT_PLAYER */
    public static final SimpleCommandExceptionType f_81287_ =
            new SimpleCommandExceptionType(() -> Component.m_237115_("permissions.requires.player").getString());
    /** ERROR_NOT_ENTITY */
    public static final SimpleCommandExceptionType f_81288_ =
            new SimpleCommandExceptionType(() -> Component.m_237115_("permissions.requires.entity").getString());

    private final Entity entity;
    private final MinecraftServer server;
    private final Level level;
    private final int permission;
    private final String name;
    private final Vec3 position;

    public CommandSourceStack(Entity entity, MinecraftServer server, Level level, int permission, String name,
                              Vec3 position) {
        this.entity = entity;
        this.server = server;
        this.level = level;
        this.permission = permission;
        this.name = name;
        this.position = position;
    }

    public CommandSourceStack(Entity entity, MinecraftServer server, Level level, int permission, String name) {
        this(entity, server, level, permission, name, entity != null ? entity.m_20182_() : Vec3.f_82478_);
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permission >= level; }

    /** getEntity(): null for the console. */
    public Entity m_81373_() { return entity; }

    /** getPlayer(): null unless a player runs it. */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw f_81287_.create();
    }

    /** getEntityOrException() */
    public Entity m_81374_() throws CommandSyntaxException {
        if (entity == null) throw f_81288_.create();
        return entity;
    }

    /** getServer() */
    public MinecraftServer m_81377_() { return server; }

    /** getLevel() */
    public Level m_81372_() { return level; }

    /** getPosition() */
    public Vec3 m_81371_() { return position; }

    /** getTextName() */
    public String m_81368_() { return name; }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        System.out.println("[feedback] " + message.get().getString());
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) {
        System.out.println("[error] " + message.getString());
    }
}
