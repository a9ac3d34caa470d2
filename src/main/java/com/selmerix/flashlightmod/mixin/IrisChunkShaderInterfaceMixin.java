package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.AlbedoTerrainPrograms;
import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects Iris's chunk shader uniform uploads (setProjectionMatrix,
 * setModelViewMatrix, setRegionOffset) to the albedo terrain programs while
 * the pack terrain albedo pass is active. The projection upload also records
 * the currently bound program.
 *
 * When the flag is off, all calls fall through to the original uploads.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.sodium.impl.shader_overrides.IrisChunkShaderInterface", remap = false)
public class IrisChunkShaderInterfaceMixin {

    /**
     * Runs before Iris uploads anything; when the pack terrain flag is set, the matrix goes to the
     * albedo terrain program at index 0 and the Iris upload is cancelled, so the pack program
     * never receives it.
     */
    @Inject(method = "setProjectionMatrix", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectProjection(Matrix4fc matrix, CallbackInfo ci) {
        if (!FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE) return;
        // Recorded here because the projection upload is where the pack program is bound; the
        // other two redirects do not refresh it.
        FlashlightAlbedoFlag.CAPTURED_PACK_PROGRAM_ID =
                GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        AlbedoTerrainPrograms.setProjectionMatrix(0, matrix);
        ci.cancel();
    }

    /**
     * Same redirect as the projection: flag off falls through unchanged, flag on sends the matrix
     * to albedo program 0 and cancels.
     */
    @Inject(method = "setModelViewMatrix", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectModelView(Matrix4fc matrix, CallbackInfo ci) {
        if (!FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE) return;
        AlbedoTerrainPrograms.setModelViewMatrix(0, matrix);
        ci.cancel();
    }

    /**
     * The region offset follows the same rule, going to albedo program 0 instead of the Iris
     * shader while the flag is set.
     */
    @Inject(method = "setRegionOffset", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void flashlight$redirectRegionOffset(float x, float y, float z, CallbackInfo ci) {
        if (!FlashlightAlbedoFlag.PACK_TERRAIN_ACTIVE) return;
        AlbedoTerrainPrograms.setRegionOffset(0, x, y, z);
        ci.cancel();
    }
}
