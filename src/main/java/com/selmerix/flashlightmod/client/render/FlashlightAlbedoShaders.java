package com.selmerix.flashlightmod.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the albedo-capture core shaders used in place of the stock block and entity
 * shaders during the albedo pass. Each field stays {@code null} until its shader has loaded.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightAlbedoShaders {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightAlbedoShaders");

    public static ShaderInstance blockSolid;
    public static ShaderInstance blockCutout;
    public static ShaderInstance blockCutoutMipped;

    /** Albedo shader for entity geometry. */
    public static ShaderInstance entity;

    private FlashlightAlbedoShaders() {}

    public static void register(RegisterShadersEvent event) {
        // Drop stale references first so a failed reload never leaves old shaders in the albedo pass; the callbacks below set them on success.
        entity = null;
        blockCutoutMipped = null;
        blockCutout = null;
        blockSolid = null;
        try {
            // The first three are block shaders on one vertex format, and the entity shader uses a
            // separate format.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("flashlightmod", "flashlight_albedo_block_solid"), DefaultVertexFormat.f_85811_),
                    (s) -> blockSolid = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("flashlightmod", "flashlight_albedo_block_cutout"), DefaultVertexFormat.f_85811_),
                    (s) -> blockCutout = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("flashlightmod", "flashlight_albedo_block_cutout_mipped"), DefaultVertexFormat.f_85811_),
                    (s) -> blockCutoutMipped = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("flashlightmod", "flashlight_albedo_entity"), DefaultVertexFormat.f_85812_),
                    (s) -> entity = s);
        } catch (Throwable t) {
            // Degrade to the stock core shaders rather than crash resource (re)loads.
            LOGGER.error("[FlashlightAlbedoShaders] Albedo core shader registration failed; the albedo pass"
                    + " falls back to the stock core shaders (a shader-modifying mod may then tint the capture).", t);
        }
    }
}
