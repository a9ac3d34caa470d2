// Stand-in for Minecraft's StringTag (stubs/): a string NBT value.
package net.minecraft.nbt;

public class StringTag implements Tag {

    private final String value;

    StringTag(String value) {
        this.value = value;
    }

    @Override
    public byte m_7060_() { return TAG_STRING; }

    @Override
    public Tag m_6426_() { return this; }

    /** getAsString() */
    public String m_7916_() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * Always uses double quotes, unlike vanilla, which may pick single quotes.
     */
    @Override
    public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
