// Stand-in for Minecraft's Options (stubs/): only the options the mod reads.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    /** keyUse: right mouse button */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** renderDebug (F3 screen open) */
    public boolean f_92063_;
    /** keyMappings: vanilla's and those mods registered */
    public final List<KeyMapping> f_92059_ = new ArrayList<>(List.of(f_92095_));
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int renderDistance = 12;

    /** Forge's RegisterKeyMappingsEvent result: the mods' mappings join the options' list. */
    public void addKeyMappings(List<KeyMapping> mappings) {
        for (KeyMapping mapping : mappings) {
            if (!f_92059_.contains(mapping)) f_92059_.add(mapping);
        }
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /** getEffectiveRenderDistance (chunks) */
    public int m_193772_() {
        return renderDistance;
    }

    public void setRenderDistance(int chunks) {
        this.renderDistance = chunks;
    }
}
