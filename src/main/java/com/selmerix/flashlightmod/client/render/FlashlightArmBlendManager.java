package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.event.FlashlightToggleHandler;
import com.selmerix.flashlightmod.item.FlashlightItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;

@OnlyIn(Dist.CLIENT)
public final class FlashlightArmBlendManager {

    /**
     * Time constant for the raise/lower blend, in seconds.
     * Used for both raising and lowering.
     */
    private static final float RAISED_TIME_CONSTANT = 0.15f;

    /** Duration of one tick, in seconds. */
    private static final float TICK_SECONDS = 0.05f;

    /**
     * Intensity fades from 0 to 1 over this many seconds after the flashlight
     * first turns on.
     */
    private static final float INTENSITY_FADE_IN_SECONDS = 0.1f;

    /**
     * Keyed by player UUID. It is only touched from the client tick and render calls, and it is
     * not synchronized.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    private FlashlightArmBlendManager() {}

    private static final class State {
        /** 0.0 = not raised, 1.0 = fully raised (blends arm toward flashlight pose). */
        float raised;
        /** Previous tick's 'raised' — interpolated across partial ticks for smooth rendering. */
        float raisedO;
        /** Last hand confirmed to contain a flashlight, kept for safe rendering fallback. */
        InteractionHand lastHand;
        /**
         * When the flashlight first turned on (nanoTime), or -1 if it is currently off.
         * Reset to -1 whenever the arm is no longer meant to be raised.
         */
        long fadeInStartNanos = -1L;
    }

    /**
     * Raised blend factor for the given player.
     * Interpolated between ticks using partialTick for smooth per-frame values.
     * 0 = arm free, 1 = arm fully in flashlight-holding pose.
     */
    public static float getRaisedBlend(UUID uuid, float partialTick) {
        State s = states.get(uuid);
        // A player with no entry is treated as fully lowered.
        return s != null ? Mth.m_14179_(partialTick, s.raisedO, s.raised) : 0f;
    }

    /**
     * Intensity fade-in factor: 0 at the moment the flashlight turns on,
     * ramping to 1 over {@value #INTENSITY_FADE_IN_SECONDS} seconds.
     * Returns 0 when the flashlight is off — use as: {@code intensity * fadeIn}.
     */
    public static float getIntensityFadeIn(UUID uuid) {
        State s = states.get(uuid);
        if (s == null || s.fadeInStartNanos < 0L) return 0f;
        // Nanoseconds to seconds; 50,000,000 ns elapsed gives 0.05 s, which is a fade-in factor of
        // 0.5.
        float elapsedSeconds = (System.nanoTime() - s.fadeInStartNanos) / 1_000_000_000f;
        return Mth.m_14036_(elapsedSeconds / INTENSITY_FADE_IN_SECONDS, 0f, 1f);
    }

    /**
     * Returns the hand to use for arm rendering, falling back to the last confirmed
     * flashlight hand if {@code current} is null (e.g. one frame after an item swap).
     */
    public static InteractionHand getRenderHand(UUID uuid, InteractionHand current) {
        if (current != null) return current;
        State s = states.get(uuid);
        return s != null ? s.lastHand : null;
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase means the update happens once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no client level, no players can be looked up, so all tracked state is dropped.
        if (mc.f_91073_ == null) {
            states.clear();
            return;
        }

        for (Player player : mc.f_91073_.m_6907_()) {
            UUID uuid = player.m_20148_();
            InteractionHand hand = getFlashlightHand(player);
            boolean wantRaised = hand != null
                    && FlashlightToggleHandler.isFlashlightOn(uuid)
                    && !player.m_5803_();   // sleeping prevents arm raising

            // Read or create state.
            State s = states.get(uuid);
            if (s == null) {
                // A player with no entry and no wish to raise is skipped, so the map only holds
                // players who are blending or were raised.
                if (!wantRaised) continue;  // nothing to track yet
                s = new State();
                states.put(uuid, s);
            }

            // ── Raised blend ─────────────────────────────────────────────────
            s.raisedO = s.raised;
            s.raised  = approach(s.raised, wantRaised ? 1f : 0f, RAISED_TIME_CONSTANT);

            // Track the hand we last confirmed has a flashlight.
            if (hand != null) s.lastHand = hand;

            // ── Intensity fade-in timestamp ───────────────────────────────────
            if (wantRaised) {
                // The timestamp is set only on the first tick of a raised run, so the fade-in
                // starts once and is not restarted every tick.
                if (s.fadeInStartNanos < 0L) {
                    s.fadeInStartNanos = System.nanoTime(); // just turned on
                }
            } else {
                s.fadeInStartNanos = -1L;
            }

            // Clean up entry when arm is fully lowered and flashlight is off.
            if (!wantRaised && s.raised <= 0.0005f) {
                states.remove(uuid);
            }
        }

        // Purge players who have left the world.
        states.keySet().removeIf(uuid -> mc.f_91073_.m_46003_(uuid) == null);
    }

    /** Exponential approach toward {@code target} by one tick. */
    private static float approach(float current, float target, float timeConstant) {
        float alpha = 1f - (float) Math.exp(-TICK_SECONDS / timeConstant);
        return Mth.m_14179_(alpha, current, target);
    }

    /**
     * Main hand is checked first, so a flashlight in both hands reports MAIN_HAND.
     */
    private static InteractionHand getFlashlightHand(Player player) {
        if (player.m_21205_().m_41720_() instanceof FlashlightItem) return InteractionHand.MAIN_HAND;
        if (player.m_21206_().m_41720_() instanceof FlashlightItem) return InteractionHand.OFF_HAND;
        return null;
    }
}
