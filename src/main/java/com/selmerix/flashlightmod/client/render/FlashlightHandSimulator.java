package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.item.FlashlightItem;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure-math reconstruction of the third-person held-item transform of a player's flashlight arm.
 * Returns null if no flashlight is held, the player is sleeping, or the arm is not raised.
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightHandSimulator {

	private static final float ARM_UP = -180f;
	private static final float ARM_UP_POSED = -270f;

	private static final float ARM_FORWARD_TILT = 10f;
	private static final float ARM_OFFSET_DEG = 5f;
	private static final float HEAD_STRENGTH = 1f;

	private static final float DISP_TX_JSON = -0.5f;
	private static final float DISP_TY_JSON = -3.25f;
	private static final float DISP_TZ_JSON = -3.5f;
	private static final float DISP_RX_RAD = (float) Math.toRadians(-88.0);

	private FlashlightHandSimulator() {
	}

	/** Returns simulated flashlight origin in camera-relative space, or {@code null} if none can be simulated. */
	public static Vec3 simulateOrigin(Player player, Vec3 cameraPos, float partialTick) {
		Matrix4f m = simulateMatrix(player, cameraPos, partialTick);
		// The translation column of the matrix is the transformed local origin, which is
		// camera-relative because the first step subtracts cameraPos.
		return m != null ? new Vec3(m.m30(), m.m31(), m.m32()) : null;
	}

	/** Extracts the unit-length world-space forward direction (-Z axis of the hand transform). */
	static Vec3 directionFromMatrix(Matrix4f m) {
		// transformDirection skips translation, so only rotation and scale act; scaling by 0.9375
		// and the sign flips are undone by normalize.
		Vector3f dir = m.transformDirection(new Vector3f(0f, 0f, -1f));
		dir.normalize();
		return new Vec3(dir.x, dir.y, dir.z);
	}

	/**
	 * Builds the full 3P item-render matrix for a player.
	 * Returns {@code null} if no flashlight is held, the player is sleeping, or the arm is lowered.
	 */
	static Matrix4f simulateMatrix(Player player, Vec3 cameraPos, float partialTick) {
		boolean inMainHand = player.m_21205_().m_41720_() instanceof FlashlightItem;
		boolean inOffHand = player.m_21206_().m_41720_() instanceof FlashlightItem;
		if (!inMainHand && !inOffHand) {
			return null;
		}
		// No held pose while sleeping.
		if (player.m_5803_()) {
			return null;
		}

		// At or below 0.0005 the arm counts as lowered; this also avoids building a matrix that is
		// almost at rest.
		float raisedBlend = FlashlightArmBlendManager.getRaisedBlend(player.m_20148_(), partialTick);
		// Arm is at rest; nothing to simulate.
		if (raisedBlend <= 0.0005f) {
			return null;
		}

		// For an off-hand flashlight the arm is the opposite of the main arm, so a right-handed
		// player holds it in the left arm.
		boolean isLeftArm = inMainHand
				? player.m_5737_() == HumanoidArm.LEFT
				: player.m_5737_() == HumanoidArm.RIGHT;

		// Camera-relative player position
		float ex = (float) (Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()) - cameraPos.f_82479_);
		float ey = (float) (Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) - cameraPos.f_82480_);
		float ez = (float) (Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_()) - cameraPos.f_82481_);

		// Crouching lowers the model by 2px = 0.125 world units
		float crouchDeltaY = player.m_6047_() ? -0.125f : 0f;

		// Interpolated body and head angles
		float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
		float headPitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
		// The yaw difference is wrapped to the range -180 to 180 so a head turn across the seam
		// does not spin the arm the long way.
		float netHeadYaw = Mth.m_14177_(headYaw - bodyYaw);

		// Spin/glide/swim pose amount: 0 = upright, 1 = fully posed
		float poseAmount = computePoseAmount(player, partialTick);

		// Base X rotation (radians): lerp between upright and posed arm angles, add forward tilt, add head contribution
		float armUpDeg = Mth.m_14179_(poseAmount, ARM_UP, ARM_UP_POSED);
		// Standing with level pitch: -180 + 10 = -170 degrees. Positive head pitch adds to it one
		// for one because HEAD_STRENGTH is 1.
		float targetXRot = (float) Math.toRadians(armUpDeg + ARM_FORWARD_TILT)
				+ (float) Math.toRadians(headPitch * HEAD_STRENGTH);

		// Y rotation: base angle ± 5°, follow head yaw
		float headYawRad = (float) Math.toRadians(netHeadYaw * HEAD_STRENGTH * -1f);
		float baseArmYRot = (float) Math.toRadians(isLeftArm ? ARM_OFFSET_DEG : -ARM_OFFSET_DEG);
		float targetYRot = baseArmYRot - headYawRad;

		// Blend from rest (0,0) using raisedBlend
		float armXRot = Mth.m_14179_(raisedBlend, 0f, targetXRot);
		// At a blend of 0.5 both angles are half their targets, measured from the arm hanging down
		// at (0, 0).
		float armYRot = Mth.m_14179_(raisedBlend, 0f, targetYRot);

		// Arm pivot in model pixels; positive y = lower. Standing: y=2. Crouching: y=5.2.
		float armTexX = isLeftArm ? 5f : -5f;
		float armTexY = player.m_6047_() ? 5.2f : 2f;

		// Slim model shifts the arm inward by half a texel
		if (isSlimModel(player)) {
			armTexX += isLeftArm ? -0.5f : 0.5f;
		}

		// Steps apply in order from outermost to innermost; changing their order moves the origin.
		Matrix4f m = new Matrix4f();
		m.translate(ex, ey + crouchDeltaY, ez);

		// Face the body yaw
		m.rotateY((float) Math.toRadians(180.0 - bodyYaw));

		// Body pose rotations (rotation + translate only)
		applyBodyPoseRotations(player, m, partialTick, poseAmount);

		// Entity-renderer base transform
		m.scale(-1f, -1f, 1f);
		// 0.9375 is 15/16, and the translate by -1.501 lifts the model by roughly its 24-pixel
		// height after the flip.
		m.scale(0.9375f, 0.9375f, 0.9375f);
		m.translate(0f, -1.501f, 0f);

		// Move to the arm pivot and apply the arm rotation
		m.translate(armTexX / 16f, armTexY / 16f, 0f);
		m.rotate(new Quaternionf().rotationZYX(0f, armYRot, armXRot));

		// Held-item rotation and hand offset
		m.rotateX((float) Math.toRadians(-90.0));
		m.rotateY((float) Math.toRadians(180.0));
		float handOffX = isLeftArm ? -0.0625f : 0.0625f;
		m.translate(handOffX, 0.125f, -0.625f);

		// Flashlight display offset and tilt
		int handSign = isLeftArm ? -1 : 1;
		// The x offset mirrors with the arm through handSign, so left and right hands get
		// mirror-image displays.
		m.translate(handSign * -0.03125f, -0.203125f, -0.21875f);

		m.rotate(new Quaternionf().rotationXYZ(DISP_RX_RAD, 0f, 0f));

		return m;
	}

	/**
	 * Applies the body-level pose rotations (no scale).
	 */
	private static void applyBodyPoseRotations(Player player, Matrix4f m, float partialTick, float poseAmount) {
		if (player.m_21209_()) {
			// The spin attack pitches the body flat along the view and turns it 75 degrees per
			// tick.
			m.rotateX((float) Math.toRadians(-90.0 - player.m_146909_()));
			m.rotateY((float) Math.toRadians((player.f_19797_ + partialTick) * -75f));
		} else if (player.m_21255_()) {
			m.rotateX((float) Math.toRadians(poseAmount * (-90f - player.m_146909_())));
			Vec3 look = player.m_20252_(partialTick);
			Vec3 motion = player instanceof AbstractClientPlayer acp
					? acp.m_272267_(partialTick)
					: player.m_20184_();
			double motionHorizSqr = motion.m_165925_();
			double lookHorizSqr = look.m_165925_();
			// Needs horizontal motion and horizontal look; otherwise the angle between them is
			// undefined and no roll is applied.
			if (motionHorizSqr > 0.0 && lookHorizSqr > 0.0) {
				// The cosine is clamped because rounding can push it a little past ±1, which would
				// make acos return NaN.
				double cos = Mth.m_14008_((motion.f_82479_ * look.f_82479_ + motion.f_82481_ * look.f_82481_) / Math.sqrt(motionHorizSqr * lookHorizSqr), -1.0, 1.0);
				double cross = motion.f_82479_ * look.f_82481_ - motion.f_82481_ * look.f_82479_;
				// The sign of the cross product picks the turn direction; the size comes from
				// acos, from 0 to π.
				m.rotateY((float) (Math.signum(cross) * Math.acos(cos)));
			}
		} else if (poseAmount > 0f) {
			boolean inFluid = player.m_20069_()
					|| player.isInFluidType((fluidType, height) -> player.canSwimInFluidType(fluidType));
			float targetPitch = inFluid ? -90f - player.m_146909_() : -90f;
			float pitch = Mth.m_14179_(poseAmount, 0f, targetPitch);
			m.rotateX((float) Math.toRadians(pitch));
			// Shift the body along with the pose
			m.translate(0f, -poseAmount, 0.3f * poseAmount);
		}
	}

	/** Pose amount for spin attack, gliding or swimming. */
	private static float computePoseAmount(Player player, float partialTick) {
		if (player.m_21209_()) return 1f;
		if (player.m_21255_()) {
			float t = player.m_21256_() + partialTick;
			// Glide ramps in over time: 5 ticks gives 0.25, and the value reaches 1 from 10 ticks
			// on.
			return Mth.m_14036_(t * t / 100f, 0f, 1f);
		}
		return player.m_20998_(partialTick);
	}

	/**
	 * Whether the simulator supports this player; currently always true.
	 */
	public static boolean isSupported(Player player) {
		return true;
	}

	/**
	 * Reflectively reads the player's skin model name and checks for the slim model.
	 */
	private static boolean isSlimModel(Player player) {
		if (!(player instanceof AbstractClientPlayer acp)) return false;
		try {
			// Any reflection failure, a missing method included, is treated as the wide model.
			return "slim".equals(acp.getClass().getMethod("getModelName").invoke(acp));
		} catch (Exception ignored) {
			return false;
		}
	}
}
