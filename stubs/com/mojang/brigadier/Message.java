// Stand-in for Brigadier's Message (stubs/): error text.
package com.mojang.brigadier;

public interface Message {

    String getString();
}
