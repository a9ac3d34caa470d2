// Stand-in for Minecraft's KeyMapping (stubs/): a named binding with its key, held state and click count.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
    }

    /** click: a press of the key counts one click on every mapping bound to it */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** set: the key's held state on every mapping bound to it */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) mapping.m_7249_(down);
        }
    }

    /** resetMapping: bindings are looked up on each press, so there is no table to rebuild */
    public static void m_90854_() {
    }

    /** releaseAll */
    public static void m_90865_() {
        for (KeyMapping mapping : ALL.values()) mapping.m_90866_();
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** release */
    private void m_90866_() {
        clickCount = 0;
        isDown = false;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** getCategory */
    public String m_90858_() {
        return category;
    }

    /** getDefaultKey */
    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    /** setKey */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** Forge: the bound key */
    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Here categories sort alphabetically and names by their raw key. Minecraft orders
        // categories by a fixed table and compares the translated names.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
