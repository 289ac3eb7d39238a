// Stand-in for Brigadier's CommandDispatcher: not the real thing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /** Adds a literal tree; a second registration of the same literal replaces the first. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Brigadier merges a same-named literal into the existing node and keeps its old children,
        // where this stub drops them.
        roots.removeIf(r -> r.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    /** Walks the tree word by word (literals before arguments), then runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        Collection<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> hit = null;
            for (ArgumentBuilder<S, ?> c : children) {
                reader.setCursor(start);
                if (c instanceof LiteralArgumentBuilder<?> l) {
                    String word = input.substring(start, end(input, start));
                    if (word.equals(l.getLiteral())) { reader.setCursor(start + word.length()); hit = c; break; }
                }
            }
            for (ArgumentBuilder<S, ?> c : children) {
                if (hit != null) break;
                reader.setCursor(start);
                if (c instanceof RequiredArgumentBuilder<?, ?> a) {
                    try {
                        Object v = a.getType().parse(reader);
                        if (!reader.canRead() || reader.peek() == ' ') { args.put(a.getName(), v); hit = c; }
                    } catch (CommandSyntaxException ignored) {
                        // this argument does not fit; try the next one
                    }
                }
            }
            if (hit == null)
                throw new CommandSyntaxException(node == null ? "Unknown command" : "Incorrect argument for command", input, start);
            node = hit;
            children = hit.getArguments();
            if (reader.canRead()) reader.skip(); // the separating space
        }
        if (node == null || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private static int end(String s, int from) {
        int i = s.indexOf(' ', from);
        return i < 0 ? s.length() : i;
    }
}
