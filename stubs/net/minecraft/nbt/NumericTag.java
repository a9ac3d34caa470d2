// Stand-in for Minecraft's NumericTag (stubs/): a number NBT value of one of the numeric types.
package net.minecraft.nbt;

/**
 * One class with a type id replaces vanilla's abstract NumericTag and its ByteTag-style
 * subclasses.
 */
public class NumericTag implements Tag {

    private final byte type;
    private final Number value;

    NumericTag(byte type, Number value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public byte m_7060_() { return type; }

    @Override
    public Tag m_6426_() { return this; }

    public int m_7047_() { return value.intValue(); }
    public byte m_7063_() { return value.byteValue(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.type == type && n.value.equals(value);
    }

    @Override
    public int hashCode() { return value.hashCode() * 31 + type; }

    @Override
    public String toString() {
        String suffix = switch (type) {
            case TAG_BYTE -> "b";
            case TAG_SHORT -> "s";
            case TAG_LONG -> "L";
            case TAG_FLOAT -> "f";
            case TAG_DOUBLE -> "d";
            default -> "";
        };
        return value + suffix;
    }
}
