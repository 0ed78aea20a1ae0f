// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandExceptionType, not the real one.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
