package com.selmerix.flashlightmod.client.render;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A single active flashlight for rendering.
 */
@OnlyIn(Dist.CLIENT)
public final class ActiveFlashlight {

    /** Position of the light source. */
    public final Vec3  origin;

    /** Forward direction of the light. */
    public final Vec3  direction;

    /** cos(halfAngle); a fragment is inside the cone when {@code dot(L, dir) >= coneAngleCos}. */
    public final float coneAngleCos;

    /** Maximum illuminated distance. */
    public final float range;

    /** Whether this light should cast shadows. */
    public final boolean isShadowed;

    /** Flashlight intensity; the five-argument constructor uses {@code 1.0}. */
    public final float intensity;

    public ActiveFlashlight(Vec3 origin, Vec3 direction, float coneAngleCos, float range, boolean isShadowed) {
        // Lights built without an explicit intensity get full strength 1.0, so callers that only
        // need a cone and range can skip the last argument.
        this(origin, direction, coneAngleCos, range, isShadowed, 1.0f);
    }

    /**
     * Fields are stored as given with no normalisation or clamping; the cone test expects
     * direction to be unit length and coneAngleCos in [-1, 1], e.g. a 30° half-angle gives about
     * 0.866.
     */
    public ActiveFlashlight(Vec3 origin, Vec3 direction,
                            float coneAngleCos, float range, boolean isShadowed, float intensity) {
        this.origin      = origin;
        this.direction   = direction;
        this.coneAngleCos = coneAngleCos;
        this.range       = range;
        this.isShadowed  = isShadowed;
        this.intensity   = intensity;
    }
}
