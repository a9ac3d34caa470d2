// Stand-in for Minecraft's Commands (stubs/): the server's command dispatcher, and running a typed
// command line through it; errors go to the source as "[error]" lines, as the game shows them.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builders.LiteralArgumentBuilder;
import com.mojang.brigadier.builders.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal(name) */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument(name, type) */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher() */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** performPrefixedCommand(source, line): runs a line with or without its leading '/'. */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return performCommand(dispatcher.parse(command, source), command);
    }

    /** performCommand(parse, command): the command's result, or 0 after reporting an error. */
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                StringBuilder sb = new StringBuilder();
                if (cursor > 10) sb.append("...");
                sb.append(e.getInput(), Math.max(0, cursor - 10), cursor);
                sb.append(e.getInput().substring(cursor));
                sb.append(Component.m_237115_("command.context.here").getString());
                // The context is sent as plain text. Vanilla styles the rest of the input and the
                // marker, and makes the line click to suggest the command.
                source.m_81352_(Component.m_237113_(sb.toString()));
            }
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237115_("command.failed"));
            e.printStackTrace();
            return 0;
        }
    }
}
