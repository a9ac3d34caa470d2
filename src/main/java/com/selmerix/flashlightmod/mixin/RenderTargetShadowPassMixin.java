package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.compat.FlashlightShadowFlag;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses binding Minecraft's main framebuffer for writing while the
 * flashlight shadow pass is active.
 */
@Mixin(RenderTarget.class)
public class RenderTargetShadowPassMixin {

    @Inject(method = "bindWrite(Z)V", at = @At("HEAD"), cancellable = true)
    private void flashlight$suppressDuringShadowPass(boolean setViewport, CallbackInfo ci) {
        if (!FlashlightShadowFlag.ACTIVE) return;
        // Only the main framebuffer is affected; other targets bind normally.
        if ((Object) this == Minecraft.m_91087_().m_91385_()) {
            ci.cancel();
        }
    }
}
