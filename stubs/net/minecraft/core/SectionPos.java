// Stand-in for Minecraft's SectionPos (stubs/): 16-block section coordinates and their packed long form.
package net.minecraft.core;

public class SectionPos extends Vec3i {

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(x, y, z) */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** blockToSectionCoord(block) */
    public static int m_123171_(int block) { return block >> 4; }

    /** sectionToBlockCoord(section) */
    public static int m_123223_(int section) { return section << 4; }

    /** asLong(x, y, z): 22 bits x, 22 bits z, 20 bits y. */
    public static long m_123209_(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & 4194303L) << 42;
        l |= ((long) y & 1048575L);
        l |= ((long) z & 4194303L) << 20;
        return l;
    }

    /** x(packed) */
    public static int m_123213_(long packed) { return (int) (packed << 0 >> 42); }

    /** y(packed) */
    public static int m_123225_(long packed) { return (int) (packed << 44 >> 44); }

    /** z(packed) */
    public static int m_123230_(long packed) { return (int) (packed << 22 >> 42); }

    /** asLong() */
    public long m_123252_() { return m_123209_(x, y, z); }
}
