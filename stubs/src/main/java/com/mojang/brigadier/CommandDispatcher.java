// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher, not the real one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, which after a merge is the earlier same-named node;
        // brigadier returns the freshly built one.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    private static CommandSyntaxException unknown(String input) {
        return new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command: " + input)).create();
    }

    public CommandNode<S> getRoot() { return root; }

    /** Runs a typed line (literal words separated by spaces) for the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) throw unknown(input);
            node = child;
        }
        if (node == root || node.getCommand() == null) throw unknown(input);
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
