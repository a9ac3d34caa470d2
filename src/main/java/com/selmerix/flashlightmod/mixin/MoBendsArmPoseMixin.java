package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.FlashlightArmBlendManager;
import com.selmerix.flashlightmod.client.render.GlassPositionManager;
import com.selmerix.flashlightmod.item.FlashlightItem;

import goblinbob.mobends.core.bender.EntityBender;
import goblinbob.mobends.core.client.model.BendsModelPart;
import goblinbob.mobends.core.mutators.Mutator;
import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides MoBends' arm pose when the player holds a raised flashlight, so the
 * MoBends player model renders the flashlight arm raised forward.
 *
 * <p>The raise amount comes from {@link FlashlightArmBlendManager#getRaisedBlend};
 * the arm and forearm rotations are blended from MoBends' current pose toward the
 * raised pose by that amount.  Hooking at the TAIL of {@code applyMutation} makes
 * the override run after MoBends' own pose logic for the current call.</p>
 */
@Pseudo
@Mixin(targets = "goblinbob.mobends.core.bender.EntityBender", remap = false)
public abstract class MoBendsArmPoseMixin<T extends LivingEntity> {

    // Arm pitch values in degrees
    private static final float FLASHLIGHT_ARM_UP = -180.0f;
    private static final float FLASHLIGHT_ARM_UP_POSED = -270.0f;
    private static final float FLASHLIGHT_FORWARD_TILT = 10.0f;
    private static final float FLASHLIGHT_ARM_OFFSET = 5.0f;

    // Cached reflective access to the Mutator's head yaw/pitch fields, with a
    // failure latch so a missing field disables head tracking instead of crashing.
    private static Field flashlight$headYawField;
    private static Field flashlight$headPitchField;
    private static boolean flashlight$headTrackingUnavailable = false;

    /**
     * Per-part pose override.
     *
     * <p>Blends the flashlight arm's and forearm's rotations directly on the
     * {@link BendsModelPart}s and on the matching {@link BipedEntityData}
     * orientations.</p>
     *
     * <p>Injection is {@code require=0}, so if MoBends' shape differs the
     * injection is skipped and MoBends' normal pose is used.</p>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Inject(method = "applyMutation(Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;Lnet/minecraft/world/entity/LivingEntity;F)Z", at = @At("TAIL"), remap = false, require = 0)
    private void flashlight$poseArmBones(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, float partialTicks, CallbackInfoReturnable<Boolean> cir) {
        // Only poses the model when MoBends reports it applied its own mutation for this call.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }
        if (!(entity instanceof Player player)) {
            return;
        }
        UUID uuid = player.m_20148_();
        InteractionHand flashlightHand = flashlight$getFlashlightHand(player);
        InteractionHand handForPose = FlashlightArmBlendManager.getRenderHand(uuid, flashlightHand);
        // A null render hand means no flashlight pose to blend, so MoBends' pose stays untouched.
        if (handForPose == null) {
            return;
        }
        float renderPartialTick = GlassPositionManager.getCurrentPartialTick();
        float blend = FlashlightArmBlendManager.getRaisedBlend(uuid, renderPartialTick);
        // Below this threshold the blend has no visible effect, so the Euler round trip is
        // skipped.
        if (blend <= 0.0005f) {
            return;
        }

        EntityBender<?> self = (EntityBender<?>) (Object) this;
        Mutator<?, ?, ?> mutator = self.getMutator(renderer);

        if (mutator instanceof BipedMutator<?, ?, ?> biped) {
            // Determine which arm to raise from the render hand and the main arm
            boolean mainHand = (handForPose == InteractionHand.MAIN_HAND);
            // True selects the left model arm: main hand with a left main arm, or off hand with a
            // right main arm.
            boolean focusLeftArm = mainHand
                    ? (player.m_5737_() == HumanoidArm.LEFT)
                    : (player.m_5737_() == HumanoidArm.RIGHT);

            BendsModelPart armPart = focusLeftArm ? biped.getLeftArm() : biped.getRightArm();
            BendsModelPart foreArmPart = focusLeftArm ? biped.getLeftForeArm() : biped.getRightForeArm();
            if (armPart == null || foreArmPart == null) return;

            float poseAmount = flashlight$computePoseAmount(player, renderPartialTick);
            // Lerps pitch from -180 to -270 degrees as poseAmount goes 0 to 1; for example 0.5
            // gives -225, then the 10 degree tilt makes -215.
            float armUp = Mth.m_14179_(poseAmount, FLASHLIGHT_ARM_UP, FLASHLIGHT_ARM_UP_POSED);
            // Build the target Euler angles (arm pitch plus a small sideways offset).
            float armPitchDeg = armUp + FLASHLIGHT_FORWARD_TILT;
            // Sideways offset mirrors per arm: +5 degrees on the left arm, -5 on the right.
            float armYawDeg = focusLeftArm ? FLASHLIGHT_ARM_OFFSET : -FLASHLIGHT_ARM_OFFSET;

            float targetXRot = (float) Math.toRadians(armPitchDeg);
            float targetYRot = (float) Math.toRadians(armYawDeg);
            float targetZRot = 0f;

            // Layer the head rotation stored on the Mutator (in degrees) onto the
            // arm so it follows where the player looks; the yaw is wrapped and
            // negated.  Skipped if the fields can't be read.
            float[] headTracking = flashlight$readHeadTracking(mutator);
            if (headTracking != null) {
                // Yaw is wrapped to -180..180 before negating, so a stored 350 becomes -10 and
                // then +10 degrees.
                float headYawRad = (float) Math.toRadians(Mth.m_14177_(headTracking[0]) * -1.0f);
                float headPitchRad = (float) Math.toRadians(headTracking[1]);
                targetYRot += headYawRad;
                targetXRot += headPitchRad;
            }

            // Blend the arm toward the target and straighten the forearm.
            flashlight$blendTowardEuler(armPart.rotation, targetXRot, targetYRot, targetZRot, blend);
            // The forearm blends toward zero rotation, straightening the elbow by the same amount
            // the arm is raised.
            flashlight$blendTowardEuler(foreArmPart.rotation, 0f, 0f, 0f, blend);

            // Apply the same blend to the entity data's arm orientations so they
            // agree with the model parts.
            Mutator rawMutator = biped;
            // Raw type lets getData accept the player despite the wildcard generics.
            Object rawData = rawMutator.getData(player);
            if (rawData instanceof BipedEntityData<?> bipedData) {
                SmoothOrientation armRot = focusLeftArm
                        ? bipedData.leftArm.rotation
                        : bipedData.rightArm.rotation;
                SmoothOrientation foreArmRot = focusLeftArm
                        ? bipedData.leftForeArm.rotation
                        : bipedData.rightForeArm.rotation;
                // Writing the same targets into the entity data keeps it matching the model parts.
                flashlight$blendTowardEuler(armRot, targetXRot, targetYRot, targetZRot, blend);
                flashlight$blendTowardEuler(foreArmRot, 0f, 0f, 0f, blend);
            }
        }
    }

    /**
     * Reads the head yaw/pitch MoBends keeps on its Mutator.  Returns
     * {@code null} if the fields can't be accessed.
     */
    @Unique
    private static float[] flashlight$readHeadTracking(Mutator<?, ?, ?> mutator) {
        // Once a lookup has failed, head tracking stays off for the rest of the session.
        if (flashlight$headTrackingUnavailable) return null;
        try {
            // Both fields are resolved together, so a non-null yaw field implies the pitch field
            // is set as well.
            if (flashlight$headYawField == null) {
                flashlight$headYawField = Mutator.class.getDeclaredField("headYaw");
                flashlight$headYawField.setAccessible(true);
                flashlight$headPitchField = Mutator.class.getDeclaredField("headPitch");
                flashlight$headPitchField.setAccessible(true);
            }
            return new float[] { flashlight$headYawField.getFloat(mutator), flashlight$headPitchField.getFloat(mutator) };
        } catch (ReflectiveOperationException e) {
            // Latch off so the reflection isn't retried every frame.
            flashlight$headTrackingUnavailable = true;
            return null;
        }
    }

    /**
     * Pose amount from the player's movement state: 1 in the first state, a
     * quadratic ramp over the fall-flying ticks while fall flying, otherwise
     * the swim amount.
     */
    @Unique
    private float flashlight$computePoseAmount(Player player, float partialTicks) {
        // The first state overrides fall flying and swimming and always returns the full pose.
        if (player.m_21209_()) {
            return 1f;
        }
        if (player.m_21255_()) {
            // Quadratic ramp: 5 ticks gives 25/100 = 0.25, and from 10 ticks on it clamps to 1.
            float t = player.m_21256_() + partialTicks;
            return Mth.m_14036_(t * t / 100f, 0f, 1f);
        }
        return player.m_20998_(partialTicks);
    }

    /**
     * Blend a SmoothOrientation toward a target Euler-angle rotation by the
     * given alpha, using linear interpolation in Euler space.  Converts the
     * current quaternion to Euler angles for the lerp, then back to a
     * quaternion for the set.
     */
    @Unique
    private void flashlight$blendTowardEuler(SmoothOrientation rotation, float targetXRad, float targetYRad, float targetZRad, float alpha) {
        // Starts from the smoothed value, so repeated calls compound toward the target rather than
        // replacing it.
        Quaternion currentSmooth = rotation.getSmooth();
        float[] currentEuler = flashlight$quaternionToEulerXYZ(currentSmooth);
        // Euler lerp does not take the shortest path, so angles near ±π can swing the long way
        // round.
        float blendedX = Mth.m_14179_(alpha, currentEuler[0], targetXRad);
        float blendedY = Mth.m_14179_(alpha, currentEuler[1], targetYRad);
        float blendedZ = Mth.m_14179_(alpha, currentEuler[2], targetZRad);
        Quaternion blendedQuat = flashlight$eulerXYZToQuaternion(blendedX, blendedY, blendedZ);
        rotation.set(blendedQuat.x, blendedQuat.y, blendedQuat.z, blendedQuat.w);
    }

    /**
     * Convert a quaternion into XYZ Euler angles (radians), the order that
     * eulerXYZToQuaternion builds, so the round trip returns the same rotation.
     */
    @Unique
    private static float[] flashlight$quaternionToEulerXYZ(Quaternion q) {
        float[] euler = new float[3];
        float sinr_cosp = 2.0f * (q.w * q.x - q.y * q.z);
        float cosr_cosp = 1.0f - 2.0f * (q.x * q.x + q.y * q.y);
        euler[0] = (float) Math.atan2(sinr_cosp, cosr_cosp);
        // sinp = 2*(w*y + x*z), clamped to +-90 degrees at the poles
        float sinp = 2.0f * (q.w * q.y + q.x * q.z);
        // Float rounding can push sinp just past ±1 where asin returns NaN; this clamps to ±90
        // degrees.
        if (Math.abs(sinp) >= 1.0f) {
            euler[1] = (float) Math.copySign(Math.PI / 2.0, sinp);
        } else {
            euler[1] = (float) Math.asin(sinp);
        }
        float siny_cosp = 2.0f * (q.w * q.z - q.x * q.y);
        float cosy_cosp = 1.0f - 2.0f * (q.y * q.y + q.z * q.z);
        euler[2] = (float) Math.atan2(siny_cosp, cosy_cosp);
        return euler;
    }

    /**
     * Convert XYZ Euler angles (radians) to a quaternion.
     */
    @Unique
    private static Quaternion flashlight$eulerXYZToQuaternion(float x, float y, float z) {
        // Half angles, since a quaternion encodes rotation by θ as cos(θ/2) and sin(θ/2) terms.
        float cx = (float) Math.cos(x * 0.5);
        float sx = (float) Math.sin(x * 0.5);
        float cy = (float) Math.cos(y * 0.5);
        float sy = (float) Math.sin(y * 0.5);
        float cz = (float) Math.cos(z * 0.5);
        float sz = (float) Math.sin(z * 0.5);
        float qx = sx * cy * cz + cx * sy * sz;
        float qy = cx * sy * cz - sx * cy * sz;
        float qz = cx * cy * sz + sx * sy * cz;
        float qw = cx * cy * cz - sx * sy * sz;
        return new Quaternion(qx, qy, qz, qw);
    }

    @Unique
    private InteractionHand flashlight$getFlashlightHand(Player player) {
        // The main hand wins when both hands hold a flashlight; null means neither does.
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        if (mainHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (offHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
