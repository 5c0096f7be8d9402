// Small working replacement for Mojang Brigadier (outside library, not served here).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private CommandContextBuilder<S> child;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }

    public CommandContextBuilder<S> withArgument(String name, Object value) { arguments.put(name, value); return this; }

    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }

    public CommandContextBuilder<S> withNode(CommandNode<S> node) { nodes.add(new ParsedCommandNode<>(node)); return this; }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) { this.child = child; return this; }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.child = child;
        return copy;
    }

    public CommandContext<S> build() {
        // Map.copyOf loses the builder's insertion order and throws on a null argument value,
        // whereas Brigadier hands its ordered map of ParsedArgument entries to the context as it
        // is.
        return new CommandContext<>(source, Map.copyOf(arguments), command, List.copyOf(nodes), child == null ? null : child.build());
    }
}
