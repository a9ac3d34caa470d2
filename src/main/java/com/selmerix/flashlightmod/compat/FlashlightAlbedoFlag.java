package com.selmerix.flashlightmod.compat;

/**
 * Render-state flags and captured GL ids shared between the albedo-pass
 * compat hooks.
 */
public final class FlashlightAlbedoFlag {
    /**
     * Plain static fields with no volatile or locking, so writes are only guaranteed visible to
     * the same thread, in practice the render thread.
     */
    public static boolean ACTIVE = false;
    public static boolean PACK_TERRAIN_ACTIVE = false;
    public static boolean COMPACT_TERRAIN_ACTIVE = false;

    /** Captured texture id; -1 while nothing has been captured. */
    public static int WHITE_TEX_ID = -1;

    /** Captured shader-pack program id; -1 while nothing has been captured. */
    public static int CAPTURED_PACK_PROGRAM_ID = -1;

    /**
     * Holder of static state only; never instantiated.
     */
    private FlashlightAlbedoFlag() {}
}
