// Stand-in for Minecraft's NarratableEntry (stubs/): a screen element that can be narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    // updateNarration
    void m_142291_(NarrationElementOutput output);
}
