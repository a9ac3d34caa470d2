package com.selmerix.flashlightmod.compat;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Per-frame snapshot of grass {@link VertexBuffer}s so that shadow-pass
 * and albedo-pass renderers can re-issue the same grass geometry.
 */
public final class GrassShadowSnapshot {

    /** Single grass VertexBuffer pair (blade + plant) plus the section
     *  origin/AABB used to translate + frustum-cull it.
     *
     *  {@code irisMode} true if captured in the Iris terrain format →
     *  drawn with the terrain cutout shader and its chunk-offset uniform;
     *  false → drawn with the grass blade/plant shaders and their
     *  SectionOffset uniform. */
    public static final class Entry {
        public final int originX, originY, originZ;
        public final VertexBuffer buffer;
        public final VertexBuffer plantBuffer;
        public final AABB bounds;
        public final boolean irisMode;
        public Entry(int originX, int originY, int originZ,
                     VertexBuffer buffer, VertexBuffer plantBuffer,
                     AABB bounds, boolean irisMode) {
            this.originX = originX; this.originY = originY; this.originZ = originZ;
            this.buffer = buffer; this.plantBuffer = plantBuffer;
            this.bounds = bounds; this.irisMode = irisMode;
        }
    }

    /**
     * Volatile so a list swapped in by publish is seen whole by readers on other threads. The list
     * itself is shared, not copied, so publishers must not mutate it afterwards.
     */
    private static volatile List<Entry> current = Collections.emptyList();
    private GrassShadowSnapshot() {}

    /** Replace the published list. Safe to call from any thread; readers
     *  pick up the new list reference atomically. A null list publishes
     *  an empty one. */
    public static void publish(List<Entry> entries) {
        // A null argument becomes the shared empty list, so current() never returns null and
        // callers can call isEmpty() directly.
        current = entries != null ? entries : Collections.emptyList();
    }

    /** The currently published per-section grass buffer list. */
    public static List<Entry> current() {
        return current;
    }

    /**
     * Trail texture bound on slot 4 while redrawing the snapshot.
     * {@code null} when none has been published.
     */
    private static volatile net.minecraft.resources.ResourceLocation trailTexture;

    /**
     * Null clears the texture; redraws then leave slot 4 as the caller had it.
     */
    public static void publishTrailTexture(
        net.minecraft.resources.ResourceLocation texture) {
        trailTexture = texture;
    }

    public static net.minecraft.resources.ResourceLocation trailTexture() {
        return trailTexture;
    }
}
