// Small working replacement for Mojang Brigadier (outside library, not served here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.getFirst();
            throw (parse.context.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(parse.reader);
        }
        CommandContext<S> context = parse.context.build();
        while (context.getChild() != null) context = context.getChild();
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(parse.reader);
        return context.getCommand().run(context);
    }

    private record Parse<S>(CommandContextBuilder<S> context, StringReader reader, List<CommandSyntaxException> errors) {
        // A fully consumed input beats a partial one; at equal reach an error-free parse wins; otherwise the earlier one.
        boolean beats(Parse<S> other) {
            if (reader.canRead() != other.reader.canRead()) return !reader.canRead();
            return errors.isEmpty() && !other.errors.isEmpty();
        }
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // Brigadier turns a RuntimeException thrown while parsing a node into a syntax
                // error and tries the next child; this stub lets it escape from execute.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            context.withCommand(child.getCommand()).withNode(child);
            Parse<S> parse;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    Parse<S> redirected = parseNodes(child.getRedirect(), reader, new CommandContextBuilder<>(source));
                    parse = new Parse<>(context.withChild(redirected.context), redirected.reader, redirected.errors);
                } else {
                    parse = parseNodes(child, reader, context);
                }
            } else {
                parse = new Parse<>(context, reader, List.of());
            }
            if (best == null || parse.beats(best)) best = parse;
        }
        return best != null ? best : new Parse<>(contextSoFar, original, errors);
    }
}
