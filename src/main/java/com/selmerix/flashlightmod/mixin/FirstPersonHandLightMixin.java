/*
 * After the renderer computes the packed light for the local player, the block-light part may be
 * raised when flashlights from the last rendered frame reach the player's eye. Each light yields a
 * factor. The player's own light gives a soft radial glow within three blocks. Any other light
 * counts only if the eye is inside its cone with clear line of sight, scaled by range falloff and,
 * when player shadows are enabled, by whether the player faces the beam. The largest factor maps
 * to at most 12 block-light levels. It replaces the block light only when brighter, and sky light
 * is kept.
 */
package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.ActiveFlashlight;
import com.selmerix.flashlightmod.client.render.FlashlightRenderManager;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brightens the local first-person hand where flashlights touch it.
 */
@Mixin(EntityRenderer.class)
public class FirstPersonHandLightMixin {
    private static final double PERSONAL_GLOW_RADIUS = 3.0;
    private static final double FACING_FLOOR = 0.35;
    private static final int MAX_BOOST = 12; // block-light levels

    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void flashlight$boostOwnHandLight(Entity entity, float partialTick,
                                              CallbackInfoReturnable<Integer> cir) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own entity is boosted, and the level must exist because the
        // later ray clip needs it.
        if (mc.f_91074_ == null || entity != mc.f_91074_ || mc.f_91073_ == null) {
            return;
        }
        // An options camera-type check gates the boost; when it fails, the vanilla value stays.
        if (!mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        Map<UUID, ActiveFlashlight> lights = FlashlightRenderManager.getLastFrameLights();
        if (lights.isEmpty()) {
            return;
        }

        Vec3 camWorld = mc.f_91063_.m_109153_().m_90583_();
        Vec3 playerEye = mc.f_91074_.m_20299_(partialTick);
        UUID localUUID = mc.f_91074_.m_20148_();
        boolean playerShadowsEnabled = FlashlightClientConfig.PLAYER_SHADOWS_ENABLED.get();
        // The view vector is only needed for the facing factor, so it stays null when player
        // shadows are off and is read only under that same condition.
        Vec3 viewVec = playerShadowsEnabled ? mc.f_91074_.m_20252_(partialTick) : null;

        float bestFactor = 0.0f;
        for (Map.Entry<UUID, ActiveFlashlight> entry : lights.entrySet()) {
            ActiveFlashlight fl = entry.getValue();
            // Lights with zero or negative intensity can never raise the factor above zero, so
            // they are skipped before the costlier math.
            if (fl.intensity <= 0.0f) continue;
            // Light origins are camera-relative, so adding the camera position gives world space
            // for the distance and the ray clip.
            Vec3 lightWorldPos = camWorld.m_82549_(fl.origin);
            double dist = lightWorldPos.m_82554_(playerEye);

            float factor;
            if (entry.getKey().equals(localUUID)) {
                // Personal glow for your own flashlight: not a cone, just a soft radius around you.
                double falloff = Math.max(0.0, 1.0 - dist / PERSONAL_GLOW_RADIUS);
                // Example: intensity 0.8 at 1.5 blocks gives falloff 1 - 1.5/3 = 0.5 and factor
                // 0.4; at 3 blocks or more the factor is 0.
                factor = (float) (falloff * fl.intensity);
            } else {
                // In front of the flashlight cone?
                Vec3 dirToPlayer = playerEye.m_82546_(lightWorldPos).m_82541_();
                double coneDot = dirToPlayer.m_82526_(fl.direction);
                // The eye must lie within the cone: a dot product below the cone's cosine means
                // the angle from the beam axis is too wide.
                if (coneDot < fl.coneAngleCos) continue;
                // Line of sight: skip lights whose beam is blocked before reaching the player's eye.
                BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lightWorldPos, playerEye,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
                // Any solid collider between the light and the eye blocks the light; fluids are
                // ignored by the clip.
                if (hit.m_6662_() != HitResult.Type.MISS) continue;
                // A range below 1 is treated as 1 to avoid dividing by tiny values. Example: range
                // 20 at distance 5 gives 0.75.
                double rangeFalloff = Math.max(0.0, 1.0 - dist / Math.max(1.0, fl.range));
                double facingFactor = 1.0;
                if (playerShadowsEnabled) {
                    double frontness = Mth.m_14008_(-fl.direction.m_82526_(viewVec), 0.0, 1.0);
                    // Facing straight into the beam makes the view vector opposite the beam
                    // direction, so frontness is 1 and the factor is 1. Facing away gives
                    // frontness 0, leaving the 0.35 floor.
                    facingFactor = FACING_FLOOR + (1.0 - FACING_FLOOR) * frontness;
                }
                factor = (float) (fl.intensity * rangeFalloff * facingFactor);
            }
            if (factor > bestFactor) bestFactor = factor;
        }
        if (bestFactor <= 0.0f) return;
        int packed = cir.getReturnValue();
        int blockLight = LightTexture.m_109883_(packed);
        // The factor is capped at 1, so the boost tops out at 12. Example: 0.4 rounds to 12 × 0.4
        // = 4.8, which becomes 5.
        int boosted = Math.round(MAX_BOOST * Math.min(bestFactor, 1.0f));
        // The boost only ever raises block light; an already brighter value, and the sky-light
        // part, are kept.
        if (boosted > blockLight) {
            cir.setReturnValue(LightTexture.m_109885_(boosted, LightTexture.m_109894_(packed)));
        }
    }
}
