// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants, not the real one.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();

        // getOrCreate: one shared Key per (type, value), so keys compare by identity
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    public static final class Key {
        private final String name;

        Key(Type type, int value) {
            this.name = nameOf(type, value);
        }

        public String m_84874_() { return name; }

        private static String nameOf(Type type, int v) {
            if (type == Type.MOUSE) return "key.mouse." + (v == 0 ? "left" : v == 1 ? "right" : v == 2 ? "middle" : String.valueOf(v + 1));
            if (v == -1) return "key.keyboard.unknown";
            if ((v >= 'A' && v <= 'Z') || (v >= '0' && v <= '9')) return "key.keyboard." + Character.toLowerCase((char) v);
            // Only a few keys get names here; others, such as 265, give "key.keyboard.265",
            // whereas Minecraft names them, for example "key.keyboard.up".
            return switch (v) {
                case 32 -> "key.keyboard.space";
                case 256 -> "key.keyboard.escape";
                case 257 -> "key.keyboard.enter";
                case 258 -> "key.keyboard.tab";
                case 340 -> "key.keyboard.left.shift";
                case 341 -> "key.keyboard.left.control";
                case 342 -> "key.keyboard.left.alt";
                default -> "key.keyboard." + v;
            };
        }

        @Override public String toString() { return name; }
    }
}
