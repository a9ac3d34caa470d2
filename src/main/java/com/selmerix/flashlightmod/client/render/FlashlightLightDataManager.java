package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.event.FlashlightToggleHandler;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Assembles the {@link ActiveFlashlight} list for one frame.
 * <p>
 * The local player's light, other players' lights and test lights, up to 8 in total, are returned
 * in a {@code LinkedHashMap} (insertion-ordered, deterministic).
 * <p>
 * Also owns {@link #computeFlicker} — the near-dead battery shutoff-flicker, shared by both paths.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightLightDataManager {

    /**
     * Local-player first-person emission-point offsets: forward, side, down, in block units.
     * Live-tunable.
     */
    static float FP_FORWARD = 0.18F;
    /**
     * Positive side moves toward the right-hand side of the screen; buildLocalPlayerLight flips
     * the sign when the flashlight is drawn in the left arm.
     */
    static float FP_SIDE = 0.13F;
    static float FP_DOWN = 0.12F;
    /** Third-person offsets, applied in the hand matrix's local space, in block units. Live-tunable. */
    static float TP_FORWARD = -0.22F;
    /**
     * These three are passed to Matrix4f.translate as (side, up, forward), so forward is the local
     * Z axis of the hand matrix.
     */
    static float TP_SIDE = 0.0F;
    static float TP_UP = -0.29F;

    private FlashlightLightDataManager() {}

    private static boolean isFlashlightInHand(Player player) {
        // Either hand counts, so a player holding the flashlight in the off hand still casts a
        // beam.
        return player.m_21205_().m_41720_() instanceof FlashlightItem
                || player.m_21206_().m_41720_() instanceof FlashlightItem;
    }

    /**
     * Builds the per-frame light map.
     *
     * @param camera           current camera
     * @param realProjectionMatrix the game's perspective projection (FOV-corrected local origin)
     * @param modelViewMatrix  the world model-view (its inverse maps hand matrices back to camera-relative world space)
     * @param partialTick      interpolation factor
     */
    public static Map<UUID, ActiveFlashlight> buildFrameLights(Camera camera, Matrix4f realProjectionMatrix,
                                                               Matrix4f modelViewMatrix, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Map<UUID, ActiveFlashlight> result = new LinkedHashMap<>();
        // With no level loaded there are no players or test lights, so an empty map is returned
        // rather than null.
        if (mc.f_91073_ == null) {
            return result;
        }

        // Inverse model-view: eye space back to camera-relative world space.
        Matrix4f invView = new Matrix4f(modelViewMatrix).invert();
        Vec3 cameraPos = camera.m_90583_();

        // Local player. Suppressed when the flashlight is off.
        LocalPlayer localPlayer = mc.f_91074_;
        // Toggle state alone is not enough: a light that is on but no longer held produces no
        // beam.
        if (localPlayer != null && FlashlightToggleHandler.isFlashlightOn(localPlayer.m_20148_())
                && isFlashlightInHand(localPlayer)) {
            ActiveFlashlight fl;
            // First-person camera: the beam is aimed along the camera view, not taken from a hand
            // matrix.
            if (mc.f_91066_.m_92176_().m_90612_()) {
                fl = buildLocalPlayerLight(camera, localPlayer, realProjectionMatrix);
            } else {
                // Third-person: use the hand-matrix path shared with other players.
                fl = buildOtherPlayerLight(localPlayer.m_20148_(), cameraPos, invView, partialTick);
                // Null means neither a fresh tracked hand transform nor a simulated matrix was
                // available this frame.
                if (fl == null) {
                    // Fallback: the camera-aimed first-person light.
                    fl = buildLocalPlayerLight(camera, localPlayer, realProjectionMatrix);
                }
                // The local player's light is always shadowed, also in third person.
                if (fl != null && !fl.isShadowed) {
                    // The fields are copied into a new instance with the shadow flag set, leaving
                    // the hand-matrix result itself unchanged.
                    fl = new ActiveFlashlight(fl.origin, fl.direction, fl.coneAngleCos, fl.range, true,
                            fl.intensity);
                }
            }
            // The local player is inserted first, so it is never pushed out by the cap of eight
            // below.
            if (fl != null) result.put(localPlayer.m_20148_(), fl);
        }

        // Other players (third-person, hand matrix), within render distance and the light cap.
        double renderDistanceBlocks = mc.f_91066_.m_193772_() * 16.0;
        // Compared squared against m_82557_ so that no square root is taken per player; for
        // example 12 chunks gives 192 blocks, or 36864 squared.
        double maxLightDistSqr = renderDistanceBlocks * renderDistanceBlocks;
        for (Player player : mc.f_91073_.m_6907_()) {
            // Hard cap of eight lights per frame, with players taking precedence over test lights.
            if (result.size() >= 8) break;
            // Already handled above with first- or third-person logic of its own.
            if (player == localPlayer) continue;
            UUID uid = player.m_20148_();
            if (!FlashlightToggleHandler.isFlashlightOn(uid)) continue;
            if (!isFlashlightInHand(player)) continue;
            // Distance is measured from the player's position to the camera, not to the beam
            // origin.
            if (player.m_20182_().m_82557_(cameraPos) > maxLightDistSqr) continue;
            ActiveFlashlight fl = buildOtherPlayerLight(uid, cameraPos, invView, partialTick);
            if (fl != null) result.put(uid, fl);
        }

        // Test lights (same capped budget).
        for (var entry : TestLightManager.getAll().entrySet()) {
            if (result.size() >= 8) break;
            TestLightManager.TestLight t = entry.getValue();
            // Test lights are stored in absolute world coordinates and are made camera-relative
            // here, like every other origin.
            if (t.worldPos().m_82557_(cameraPos) > maxLightDistSqr) continue;
            Vec3 origin = t.worldPos().m_82546_(cameraPos);
            // Test lights never cast shadows.
            result.put(entry.getKey(), new ActiveFlashlight(origin, t.worldDir(),
                    t.coneAngleCos(), t.range(), false, t.intensity()));
        }

        return result;
    }

    // ── Local player (first-person, camera-aimed) ─────────────────────────────

    private static ActiveFlashlight buildLocalPlayerLight(Camera camera, LocalPlayer player,
                                                          Matrix4f realProjectionMatrix) {
        // Camera basis from the camera's own forward/up.
        Vector3f lookF = camera.m_253058_();
        Vector3f upF = camera.m_253028_();
        Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        // look × up gives the camera's right axis; it is normalised so that offsets along it keep
        // block units.
        Vec3 right = look.m_82537_(up).m_82541_();

        // A flashlight held in the left arm mirrors the side offset.
        double sideSign = isDisplayedOnLeft(player) ? -1.0 : 1.0;

        // The hand is drawn with a 70-degree projection while the world uses the game FOV, so the
        // camera-space offset is corrected to land on the same screen point under the real projection.
        Matrix4f handProjectionMatrix = Minecraft.m_91087_().f_91063_.m_253088_(70.0D);
        // Forward is clamped to at least 0.02 so that -z is never zero, which
        // fovCorrectedDirection divides by.
        float forwardZ = -Math.max(FP_FORWARD, 0.02F); // keep the point in front of the camera
        Vector3f localOffset = new Vector3f(
                (float) (sideSign * FP_SIDE), -FP_DOWN, forwardZ);
        Vector3f correctedDir = fovCorrectedDirection(localOffset, handProjectionMatrix,
                realProjectionMatrix);
        // Origin: the corrected direction in world axes, scaled to the offset's original distance.
        float dist = localOffset.length();
        // The direction is mapped into world axes; camera space uses -Z as forward, hence
        // -correctedDir.z on look. It is then rescaled to the offset's original length, since the
        // corrected vector has unit length.
        Vec3 origin = right.m_82490_(correctedDir.x).m_82549_(up.m_82490_(correctedDir.y))
                .m_82549_(look.m_82490_(-correctedDir.z)).m_82490_(dist);

        float intensity = computeFlicker(getLocalPlayerBatteryCharge(player))
                * FlashlightArmBlendManager.getIntensityFadeIn(player.m_20148_());
        // The config stores the half angle in degrees; the light takes its cosine, so 30° gives
        // about 0.866.
        float coneAngleCos = (float) Math.cos(Math.toRadians(FlashlightConfig.CONE_HALF_ANGLE_DEG.get()));
        float range = (float) (double) FlashlightConfig.BEAM_RANGE.get();

        // The beam direction is the camera's view direction, not the hand-to-crosshair line.
        return new ActiveFlashlight(origin, look.m_82541_(), coneAngleCos, range,
                true, intensity);
    }

    /**
     * Corrects a camera-space position for the mismatch between the hand projection it was
     * authored in and the real camera projection, so the beam starts where the player sees the
     * torch at any game FOV. A no-op when the matrices match.
     *
     * @param localPos the uncorrected camera-space torch position
     * @return the corrected unit direction towards that position
     */
    private static Vector3f fovCorrectedDirection(Vector3f localPos,
                                                  Matrix4f handProj,
                                                  Matrix4f realProj) {
        // Tangents of the point as seen through the hand projection.
        float tanXHand = localPos.x / -localPos.z;
        // Requires localPos.z < 0, with the point in front of the camera.
        float tanYHand = localPos.y / -localPos.z;

        // Rescale so the point keeps its on-screen position under the real projection.
        float tanXReal = tanXHand * (handProj.m00() / realProj.m00());
        // m00 and m11 are the perspective scale factors (1/tan(fov/2)·aspect terms). For example,
        // a hand projection of 70° against a game FOV of 90° gives a ratio of about 1.43 in y.
        float tanYReal = tanYHand * (handProj.m11() / realProj.m11());

        // Camera-space direction (tanX, tanY, -1), normalised.
        return new Vector3f(tanXReal, tanYReal, -1.0f).normalize();
    }

    private static float getLocalPlayerBatteryCharge(LocalPlayer player) {
        ItemStack held = ItemStack.f_41583_;
        if (player.m_21205_().m_41720_() instanceof FlashlightItem) {
            held = player.m_21205_();
        } else if (player.m_21206_().m_41720_() instanceof FlashlightItem) {
            held = player.m_21206_();
        }
        // No flashlight is held: full intensity, so there is no flicker.
        if (held.m_41619_()) return 1f;

        ItemStack battery = FlashlightItem.getBatteryInSlot(held);
        // A flashlight with no battery counts as 0 % charge, the strongest flicker.
        if (battery.m_41619_()) return 0f;

        // Returns a 0..1 fraction; with an energy value of 0 it is 0, and it exceeds 1 only if
        // stored energy exceeds the maximum.
        return (float) BatteryItem.getEnergyStored(battery) / BatteryItem.getMaxEnergy();
    }

    /** Epoch shared by all flicker computations, so every light on this client flickers in phase. */
    private static final long FLICKER_EPOCH_MS = System.currentTimeMillis();

    /**
     * Near-dead-battery shutoff flicker. Below 15 % charge the beam pseudo-randomly pops OFF,
     * like a dying real-world flashlight: just below the threshold it is mostly on with brief
     * irregular dropouts; at 0 % it is off roughly half the time. Time-driven (system clock).
     * Returns 0 (fully off) or 1 (fully on) — never an in-between — so light and shadow toggle
     * in the same frame.
     */
    public static float computeFlicker(float chargeFraction) {
        if (chargeFraction >= 0.15f) return 1.0f;
        // Relative time keeps the float small; absolute milliseconds in a float would lose all
        // sub-second precision.
        float t = (System.currentTimeMillis() - FLICKER_EPOCH_MS) * 0.001f; // seconds
        // For example, 7.5 % charge gives severity 0.5.
        float severity = 1.0f - (chargeFraction / 0.15f); // 0 at 15 %, 1 at 0 %
        // Five incommensurate sines summed ~pseudo-randomly; normalised to [0,1].
        double raw = Math.sin(t * 9.73) * 0.28 + Math.sin(t * 7.43) * 0.09 + Math.sin(t * 5.17) * 0.18
                + Math.sin(t * 2.39) * 0.30 + Math.sin(t * 0.97) * 0.15;
        // The sine amplitudes sum to 1.0, so raw lies in [-1, 1]; the ±0.9 mapping then clips the
        // extremes to 0 and 1.
        float noise = (float) Math.max(0.0, Math.min(1.0, (raw + 0.90) / 1.80));
        // Probability of being OFF: ~3 % at the charge threshold, ~48 % at 0 %.
        float offFraction = 0.03f + severity * severity * severity * 0.45f;
        return noise < offFraction ? 0.0f : 1.0f;
    }

    /** True if the flashlight is held in the player's left arm. */
    private static boolean isDisplayedOnLeft(LocalPlayer player) {
        // The off hand is checked first, so if both hands hold a flashlight the off-hand side is
        // used here, while charge is read from the main hand.
        boolean inOffHand = player.m_21206_().m_41720_() instanceof FlashlightItem;
        net.minecraft.world.entity.HumanoidArm lightArm =
                inOffHand ? player.m_5737_().m_20828_() : player.m_5737_();
        return lightArm == net.minecraft.world.entity.HumanoidArm.LEFT;
    }

    // ── Other players (third-person, hand matrix) ─────────────────────────────

    /**
     * Third-person beam from the player's hand matrix: uses {@link GlassPositionManager}'s
     * tracked hand transform when a fresh one exists, otherwise the
     * {@link FlashlightHandSimulator} matrix.
     *
     * @param uid         target player UUID
     * @param cameraPos   current camera world position
     * @param invView     inverse of the model-view matrix (eye-relative → camera-relative world)
     * @param partialTick interpolation factor
     * @return the player's light, or {@code null} if no hand matrix is available
     */
    private static ActiveFlashlight buildOtherPlayerLight(UUID uid,
                                                          Vec3 cameraPos,
                                                          Matrix4f invView, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Lookup by UUID, so it also resolves the local player when called for third person.
        Player player = mc.f_91073_ != null ? mc.f_91073_.m_46003_(uid) : null;
        if (player == null) return null;

        Vec3 origin;
        Vec3 direction;

        // Tracked hand transform from the last render.
        GlassPositionManager.HandTransformData real =
                GlassPositionManager.getFreshHandTransform(uid);
        if (real != null) {
            // The order matters: invView × hand matrix takes eye-relative hand space to
            // camera-relative world space.
            Matrix4f worldM = new Matrix4f(invView).mul(real.transformMatrix);
            origin = applyThirdPersonOffsets(worldM);
            direction = FlashlightHandSimulator.directionFromMatrix(worldM);
        } else {
            // Untracked: simulated hand matrix.
            Matrix4f simM = FlashlightHandSimulator.simulateMatrix(player, cameraPos, partialTick);
            // The simulator can return null, and then this player gets no light this frame.
            if (simM == null) return null;
            origin = applyThirdPersonOffsets(simM);
            direction = FlashlightHandSimulator.directionFromMatrix(simM);
        }

        float intensity = 1.0f;
        ItemStack held = ItemStack.f_41583_;
        if (player.m_21205_().m_41720_() instanceof FlashlightItem) {
            held = player.m_21205_();
        } else if (player.m_21206_().m_41720_() instanceof FlashlightItem) {
            held = player.m_21206_();
        }
        if (!held.m_41619_()) {
            ItemStack battery = FlashlightItem.getBatteryInSlot(held);
            // A flashlight with no battery keeps intensity 1 here, whereas the local-player path
            // treats it as 0 % charge.
            if (!battery.m_41619_()) {
                intensity = computeFlicker((float) BatteryItem.getEnergyStored(battery)
                        / BatteryItem.getMaxEnergy());
            }
        }
        // The arm-blend fade-in is applied after flicker, so a flicker-off frame stays at 0.
        intensity *= FlashlightArmBlendManager.getIntensityFadeIn(uid);

        float coneAngleCos = (float) Math.cos(Math.toRadians(FlashlightConfig.CONE_HALF_ANGLE_DEG.get()));
        float range = (float) (double) FlashlightConfig.BEAM_RANGE.get();

        return new ActiveFlashlight(origin, direction, coneAngleCos, range,
                false, intensity);
    }

    /**
     * Camera-relative beam origin for a third-person hand matrix: its translation, shifted by the
     * {@code TP_*} offsets in the matrix's local space.
     *
     * @param m camera-relative world-space hand matrix (not mutated)
     */
    static Vec3 applyThirdPersonOffsets(Matrix4f m) {
        // Shortcut: with all offsets at zero the result is the matrix translation unchanged.
        if (TP_FORWARD == 0.0f && TP_SIDE == 0.0f && TP_UP == 0.0f) {
            return new Vec3(m.m30(), m.m31(), m.m32());
        }
        // translate post-multiplies, so the offsets follow the hand's own axes rather than world
        // axes.
        Matrix4f adj = new Matrix4f(m).translate(TP_SIDE, TP_UP, TP_FORWARD);
        return new Vec3(adj.m30(), adj.m31(), adj.m32());
    }
}
