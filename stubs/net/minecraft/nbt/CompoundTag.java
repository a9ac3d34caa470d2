// Stand-in for Minecraft's CompoundTag (stubs/): only the members the mod and the stand-ins call.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {

    /**
     * Tags keep their insertion order here, so toString follows put order, while vanilla keeps
     * them in a plain HashMap.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    @Override
    public byte m_7060_() { return TAG_COMPOUND; }

    /** copy(): deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    /** isEmpty() */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains(key, type): 99 matches any numeric type. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.m_7060_();
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    /** put(key, tag) */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** remove(key) */
    public void m_128473_(String key) { tags.remove(key); }

    public void m_128344_(String key, byte v)    { tags.put(key, new NumericTag(TAG_BYTE, v)); }
    public void m_128405_(String key, int v)     { tags.put(key, new NumericTag(TAG_INT, v)); }
    public void m_128359_(String key, String v)  { tags.put(key, new StringTag(v)); }
    /** putBoolean: stored as a byte 0/1. */
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte m_128445_(String key)   { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }
    public int m_128451_(String key)    { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }
    /** getBoolean: a non-zero byte. */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getString: "" when absent or not a string. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }
    /** getCompound: a new empty (detached) tag when absent, as vanilla does. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are always written unquoted here, even where vanilla's SNBT output would quote
            // them.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
