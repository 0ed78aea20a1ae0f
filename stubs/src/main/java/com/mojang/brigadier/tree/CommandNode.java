// Stand-in for Mojang's com.mojang.brigadier.tree.CommandNode, not the real one.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.*;
import java.util.function.Predicate;

/**
 * Concrete here, so the dispatcher uses it directly as its root; brigadier's CommandNode is
 * abstract and has a separate root node class.
 */
public class CommandNode<S> {
    private final String name;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    public CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name; this.command = command; this.requirement = requirement;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }


    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String childName) { return children.get(childName); }

    /** Merges a same-named child into the existing one (as brigadier does; the first requirement stays). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) { children.put(node.name, node); return; }
        if (node.command != null) old.command = node.command;
        node.children.values().forEach(old::addChild);
    }
}
