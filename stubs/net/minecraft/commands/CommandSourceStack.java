// Stand-in for Minecraft's CommandSourceStack (stubs/): who runs a command (a player, or the server
// console when the entity is null), with a permission level. Feedback prints "[feedback] <text>",
// failures "[error] <text>".
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {

    /** ERROR_NOT_PLAYER */
    public static final SimpleCommandExceptionType f_81287_ =
            new SimpleCommandExceptionType(() -> Component.m_237115_("permissions.requires.player").getString());

    private final Entity entity;
    private final int permission;

    public CommandSourceStack(Entity entity, int permission) {
        this.entity = entity;
        this.permission = permission;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permission >= level; }

    /** getEntity(): null for the console. */
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw f_81287_.create();
    }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored, while vanilla also informs operators when it is true.
        System.out.println("[feedback] " + message.get().getString());
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) {
        System.out.println("[error] " + message.getString());
    }
}
