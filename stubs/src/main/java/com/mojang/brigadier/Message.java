// Stand-in for Mojang's com.mojang.brigadier.Message, not the real one.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
