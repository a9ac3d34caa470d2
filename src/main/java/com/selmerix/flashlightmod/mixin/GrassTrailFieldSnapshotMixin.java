/*
 * When Shortgrass's trail field returns its texture location, the returned value is forwarded
 * unchanged to GrassShadowSnapshot so flashlight grass shadows can sample the trail texture. The
 * injection reads the result without altering it, and is skipped entirely when the target class is
 * absent.
 */
package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.compat.GrassShadowSnapshot;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.leonardoinc22.shortgrass.client.render.GrassTrailField", remap = false)
public class GrassTrailFieldSnapshotMixin {

    @Inject(method = "textureLocation", at = @At("RETURN"), remap = false, require = 0)
    private static void flashlight$publishTrailTexture(CallbackInfoReturnable<ResourceLocation> cir) {
        // This runs on every call of the getter, so the snapshot reflects the most recently
        // returned location, whatever its value.
        GrassShadowSnapshot.publishTrailTexture(cir.getReturnValue());
    }
}
