/*
 * While the compact-terrain albedo flag is set, Embeddium's chunk shader setters for projection,
 * model-view and region offset are intercepted at their start. Their values are passed to
 * AlbedoTerrainPrograms with 1 as the first argument, and the original call is cancelled. When the
 * flag is clear, each setter runs unchanged. The flag is read on every call, so it must already be
 * set when Embeddium starts uploading uniforms for the pass, and cleared before normal terrain
 * uploads resume.
 */
package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.AlbedoTerrainPrograms;
import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects Embeddium's {@code ChunkShaderInterface} matrix and region-offset uploads
 * to the compact albedo terrain program while that pass is active. @Pseudo
 * + require=0.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.shader.ChunkShaderInterface", remap = false)
public class ChunkShaderInterfaceEmbeddiumMixin {
    @Inject(method = "setProjectionMatrix", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectProjection(Matrix4fc matrix, CallbackInfo ci) {
        // Only the static flag decides the redirect; no per-instance state is kept, so every
        // ChunkShaderInterface instance is redirected alike.
        if (FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE) {
            AlbedoTerrainPrograms.setProjectionMatrix(1, matrix);
            // Cancelling at HEAD skips Embeddium's own uniform write, so during the pass the
            // matrix reaches only the albedo program.
            ci.cancel();
        }
    }

    @Inject(method = "setModelViewMatrix", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectModelView(Matrix4fc matrix, CallbackInfo ci) {
        if (FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE) {
            AlbedoTerrainPrograms.setModelViewMatrix(1, matrix);
            ci.cancel();
        }
    }

    @Inject(method = "setRegionOffset", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectRegionOffset(float x, float y, float z, CallbackInfo ci) {
        if (FlashlightAlbedoFlag.COMPACT_TERRAIN_ACTIVE) {
            // The offset components pass through unchanged; no scaling or rebasing happens here.
            AlbedoTerrainPrograms.setRegionOffset(1, x, y, z);
            ci.cancel();
        }
    }
}
