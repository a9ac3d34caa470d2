// Stand-in for Minecraft's InputConstants (stubs/): only the members the mod calls, plus key lookup by name for the host.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    /** getKey(keyCode, scanCode): a key code of -1 means the key is known by its scan code only */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /** Looks a key up by its translation name, e.g. "key.keyboard.r" or "key.mouse.right". */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) return key;
        if (name.startsWith("key.mouse.")) {
            String rest = name.substring("key.mouse.".length());
            int button = switch (rest) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> Integer.parseInt(rest) - 1;
            };
            return Type.MOUSE.m_84895_(button);
        }
        if (name.startsWith("key.keyboard.")) {
            String rest = name.substring("key.keyboard.".length());
            if (rest.length() == 1) {
                char c = Character.toUpperCase(rest.charAt(0));
                if (c >= 'A' && c <= 'Z') return Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_A + (c - 'A'));
                if (c >= '0' && c <= '9') return Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_0 + (c - '0'));
            }
        }
        // Only single letters, digits and mouse buttons are built from the name; any other key not
        // yet created, such as "key.keyboard.space", throws here, whereas Minecraft registers such
        // named keys up front.
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> {
                Key key = new Key(prefix + "." + nameOf(v), this, v);
                BY_NAME.put(key.getName(), key);
                return key;
            });
        }

        private String nameOf(int v) {
            if (this == MOUSE) {
                return switch (v) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(v + 1);
                };
            }
            if (this == KEYSYM) {
                if (v >= GLFW.GLFW_KEY_A && v <= GLFW.GLFW_KEY_Z) return String.valueOf((char) ('a' + v - GLFW.GLFW_KEY_A));
                if (v >= GLFW.GLFW_KEY_0 && v <= GLFW.GLFW_KEY_9) return String.valueOf((char) ('0' + v - GLFW.GLFW_KEY_0));
                if (v == GLFW.GLFW_KEY_UNKNOWN) return "unknown";
            }
            // Other keys are named by their number here, so keysym 32 becomes "key.keyboard.32",
            // whereas Minecraft names it "key.keyboard.space".
            return String.valueOf(v);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
