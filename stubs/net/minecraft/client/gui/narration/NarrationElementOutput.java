// Stand-in for Minecraft's NarrationElementOutput (stubs/): only the members the mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    // add
    void m_169146_(NarratedElementType type, Component contents);
}
