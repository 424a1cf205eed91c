// Stand-in for Brigadier's CommandDispatcher: holds the registered trees, parses a typed line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the whole line (without the leading slash) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parseChildren(roots, new StringReader(input), source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** A literal that matches the next word is the only candidate; otherwise each argument node is tried in order. */
    private Command<S> parseChildren(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                                     Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.canUse(source)) continue;
            if (node instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().equals(word)) { candidates = List.of(node); break; }
            } else {
                candidates.add(node);
            }
        }
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> node : candidates) {
            reader.setCursor(start);
            Map<String, Object> attempt = new HashMap<>(arguments);
            try {
                node.parse(reader, attempt);
                Command<S> command = parseRest(node, reader, source, attempt);
                arguments.putAll(attempt);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }

    private Command<S> parseRest(ArgumentBuilder<S, ?> node, StringReader reader, S source,
                                 Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return node.getCommand();
        }
        reader.setCursor(reader.getCursor() + 1); // the space between two parts
        return parseChildren(node.getArguments(), reader, source, arguments);
    }
}
