// Stand-in for Minecraft's TextureManager (stubs/): loads and caches textures from the resource manager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextureManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;
    private MissingTextureAtlasSprite missing;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** getTexture: loads a PNG on first use; a missing or unreadable file gives the missing texture. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            SimpleTexture simple = new SimpleTexture(location);
            try {
                simple.m_6704_(resourceManager);
                texture = simple;
            } catch (Exception e) {
                LOGGER.warn("Failed to load texture: {} ({})", location, e.toString());
                simple.close();
                if (missing == null) missing = new MissingTextureAtlasSprite();
                texture = missing;
            }
            byPath.put(location, texture);
        }
        return texture;
    }

    /** release */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null && old != missing) old.close();
    }
}
