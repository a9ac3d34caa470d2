// Stand-in for Minecraft's SectionPos (stubs/): 16-block section coordinates and their packed long form.
package net.minecraft.core;

public final class SectionPos {

    private SectionPos() {}

    /** blockToSectionCoord(block) */
    public static int m_123171_(int block) { return block >> 4; }

    /** sectionToBlockCoord(section) */
    public static int m_123223_(int section) { return section << 4; }

    /** x(packed): bits 42-63. */
    public static int m_123213_(long packed) { return (int) (packed >> 42); }

    /** y(packed): bits 0-19. */
    public static int m_123225_(long packed) { return (int) (packed << 44 >> 44); }

    /** z(packed): bits 20-41. */
    public static int m_123230_(long packed) { return (int) (packed << 22 >> 42); }
}
