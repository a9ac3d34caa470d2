package com.selmerix.flashlightmod.compat;

/**
 * Set true while a shadow pass renders so compat code can re-issue
 * geometry into the shadow framebuffer.
 */
public final class FlashlightShadowFlag {
    /**
     * Not volatile; set and read on the render thread. Left true after a failed pass, it keeps
     * redirecting geometry.
     */
    public static boolean ACTIVE = false;
    private FlashlightShadowFlag() {}
}
