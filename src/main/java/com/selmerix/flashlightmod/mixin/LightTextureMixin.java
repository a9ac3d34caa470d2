package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds a white texture to lightmap unit 2 instead of the real lightmap
 * while the albedo pass is active, so surfaces are captured full-bright.
 */
@Mixin(LightTexture.class)
public class LightTextureMixin {

    /**
     * Cancelling at HEAD skips the normal lightmap bind entirely; without the white texture
     * surfaces would be captured with world lighting.
     */
    @Inject(method = "turnOnLightLayer", at = @At("HEAD"), cancellable = true)
    private void flashlight$whiteLightmapDuringAlbedoPass(CallbackInfo ci) {
        if (!FlashlightAlbedoFlag.ACTIVE) return;
        // A non-positive id means no white texture exists yet, so the real lightmap is bound
        // instead of texture 0.
        if (FlashlightAlbedoFlag.WHITE_TEX_ID <= 0) return;

        // Bind white texture to lightmap unit 2 — terrain shaders sample this
        // as the lightmap.
        RenderSystem.setShaderTexture(2, FlashlightAlbedoFlag.WHITE_TEX_ID);
        ci.cancel();
    }
}
