/*
 * GameRenderer's static rendertype shader getters are hooked at their start. While the albedo flag
 * is set and the matching albedo shader is loaded, the albedo shader is returned instead. On a
 * cancellable HEAD injection, setting the return value skips the vanilla body. Block getters map
 * to the three block albedo shaders. Every entity, item-entity and armor getter goes through one
 * helper that returns the single entity shader. When the flag is clear or the shader is null,
 * nothing is set and the vanilla shader is returned. The flag is read on every call, so toggling
 * it takes effect at the next shader lookup.
 */
package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.FlashlightAlbedoShaders;
import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Albedo-mode shader passthrough.
 *
 * <p>While albedo mode is active, vanilla block and entity rendertype shaders are
 * replaced by the registered albedo shaders, as long as those are loaded.
 */
@Mixin(GameRenderer.class)
public class GameRendererShaderMixin {

    @Inject(method = "getRendertypeSolidShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoSolid(CallbackInfoReturnable<ShaderInstance> cir) {
        // The null check covers the case where the albedo shader has not loaded; vanilla's solid
        // shader is then used even in albedo mode.
        if (FlashlightAlbedoFlag.ACTIVE && FlashlightAlbedoShaders.blockSolid != null) {
            cir.setReturnValue(FlashlightAlbedoShaders.blockSolid);
        }
    }

    @Inject(method = "getRendertypeCutoutShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoCutout(CallbackInfoReturnable<ShaderInstance> cir) {
        if (FlashlightAlbedoFlag.ACTIVE && FlashlightAlbedoShaders.blockCutout != null) {
            // The cutout getter falls back to vanilla on its own when blockCutout is null,
            // independent of the other block shaders.
            cir.setReturnValue(FlashlightAlbedoShaders.blockCutout);
        }
    }

    @Inject(method = "getRendertypeCutoutMippedShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoCutoutMipped(CallbackInfoReturnable<ShaderInstance> cir) {
        if (FlashlightAlbedoFlag.ACTIVE && FlashlightAlbedoShaders.blockCutoutMipped != null) {
            // Mipped cutout has a dedicated albedo shader and its own null fallback.
            cir.setReturnValue(FlashlightAlbedoShaders.blockCutoutMipped);
        }
    }

    @Inject(method = "getRendertypeTranslucentShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoTranslucent(CallbackInfoReturnable<ShaderInstance> cir) {
        // Translucent terrain receives the solid albedo shader, so its replacement depends on
        // blockSolid being loaded, not on a translucent-specific shader.
        if (FlashlightAlbedoFlag.ACTIVE && FlashlightAlbedoShaders.blockSolid != null) {
            cir.setReturnValue(FlashlightAlbedoShaders.blockSolid);
        }
    }

    // Entity rendertypes all share the single albedo entity shader.
    @Inject(method = "getRendertypeEntitySolidShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntitySolid(CallbackInfoReturnable<ShaderInstance> cir) {
        // The entity, item-entity and armor hooks all delegate here, so changing the helper
        // changes every one of them at once.
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntityCutoutShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntityCutout(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntityCutoutNoCullShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntityCutoutNoCull(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntityCutoutNoCullZOffsetShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntityCutoutNoCullZOffset(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntityTranslucentShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntityTranslucent(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntityTranslucentCullShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntityTranslucentCull(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeItemEntityTranslucentCullShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoItemEntityTranslucentCull(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeArmorCutoutNoCullShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoArmorCutoutNoCull(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    @Inject(method = "getRendertypeEntitySmoothCutoutShader", at = @At("HEAD"), cancellable = true)
    private static void flashlight$albedoEntitySmoothCutout(CallbackInfoReturnable<ShaderInstance> cir) {
        flashlight$entityAlbedo(cir);
    }

    /**
     * One shared helper keeps a single condition and a single shader for all entity-like
     * rendertypes; a separate shader for any one of them needs its own branch.
     */
    private static void flashlight$entityAlbedo(CallbackInfoReturnable<ShaderInstance> cir) {
        // If the entity shader is null, every delegating getter returns its own vanilla shader,
        // not a shared fallback.
        if (FlashlightAlbedoFlag.ACTIVE && FlashlightAlbedoShaders.entity != null) {
            cir.setReturnValue(FlashlightAlbedoShaders.entity);
        }
    }
}
