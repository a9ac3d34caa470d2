package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.client.render.FlashlightArmBlendManager;
import com.selmerix.flashlightmod.client.render.GlassPositionManager;
import com.selmerix.flashlightmod.event.FlashlightToggleHandler;
import com.selmerix.flashlightmod.item.FlashlightItem;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Corrections to PlayerModel for flashlight rendering.
 * <p>
 * This mixin provides:
 * 1. A raised arm for the hand holding a switched-on flashlight
 * 2. Head tracking for that arm (rotates toward where player is looking)
 * 3. A smooth blend between the vanilla pose and the flashlight pose, with the
 * matching sleeve copying the arm
 */
@Mixin(value = PlayerModel.class, priority = 1100)
public abstract class FlashlightPlayerModelMixin<T extends LivingEntity> extends HumanoidModel<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger("FlashlightMixin");

    // ==================== CONSTANTS ====================

    /**
     * Target X-rotation for flashlight-holding arm (in degrees).
     */
    private static final float FLASHLIGHT_ARM_UP = -180.0f;

    /**
     * Target X-rotation (degrees) used while swimming or fall-flying.
     */
    private static final float FLASHLIGHT_ARM_UP_POSED = -270.0f;

    /**
     * Forward tilt for flashlight-holding arm (degrees)
     */
    private static final float FLASHLIGHT_FORWARD_TILT = 10.0f;

    /**
     * Horizontal offset for flashlight-holding arm
     * away from torso (degrees)
     */
    private static final float FLASHLIGHT_ARM_OFFSET = 5.0f;

    /**
     * How much arm tracks head rotation for flashlight arm.
     * 0.0 = arm ignores head completely
     * 1.0 = arm follows head exactly.
     */
    private static final float HEAD_TRACKING_STRENGTH = 1.0f;

    // ==================== SHADOWED FIELDS ====================
    // These are shadowed fields so we can modify the sleeve parts

    @Shadow
    public final ModelPart f_103374_; // left sleeve

    @Shadow
    public final ModelPart f_103375_; // right sleeve

    // ==================== CONSTRUCTORS ====================

    // Mixin constructor - Mixin handles instantiation, this is a requirement but
    // useless
    public FlashlightPlayerModelMixin(ModelPart root) {
        // The sleeve fields are assigned from the model root here so the final shadowed fields are
        // definitely initialised.
        super(root);
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
    }

    // ==================== INJECTION POINTS ====================

    // Unused; not injected anywhere.
    private void onSetupAnimStart_DEPRECATED(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
    }

    /**
     * RETURN: Apply flashlight arm pose after vanilla setup and copy it to the
     * matching sleeve.
     */
    @Inject(method = "setupAnim", at = @At("RETURN"))
    private void onSetupAnimEnd(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Only players carry flashlight state, so other humanoid entities keep their vanilla pose.
        if (!(entity instanceof Player player)) {
            return;
        }

        UUID uuid = player.m_20148_();
        InteractionHand flashlightHand = flashlightmod$getFlashlightHand(player);
        // The flashlight only counts as on when it is held, toggled on, and the player is not
        // sleeping.
        boolean isOnNow = flashlightHand != null
                && FlashlightToggleHandler.isFlashlightOn(uuid)
                && !player.m_5803_();
        float partialTick = GlassPositionManager.getCurrentPartialTick();
        float raisedBlend = FlashlightArmBlendManager.getRaisedBlend(uuid, partialTick);
        // Once the blend has almost fully decayed and the light is off, cached glass transforms
        // for this player are dropped and the vanilla pose stays.
        if (!isOnNow && raisedBlend <= 0.0005f) {
            GlassPositionManager.removeArmTransform(uuid);
            GlassPositionManager.removeHandTransform(uuid);
            return;
        }

        // The blend manager may keep posing the previous hand while it lowers, so this can differ
        // from flashlightHand.
        InteractionHand handForPose = FlashlightArmBlendManager.getRenderHand(uuid, flashlightHand);
        if (handForPose == null) {
            return;
        }

        boolean inMainHand = handForPose == InteractionHand.MAIN_HAND;
        // The hand is mapped to a model side by main-arm handedness. An off-hand flashlight on a
        // right-handed player poses the left arm.
        boolean isLeft = inMainHand
                ? player.m_5737_() == HumanoidArm.LEFT
                : player.m_5737_() == HumanoidArm.RIGHT;
        ModelPart arm = isLeft ? this.f_102812_ : this.f_102811_;
        ModelPart sleeve = isLeft ? this.f_103374_ : this.f_103375_;

        float poseAmount = flashlightmod$computePoseAmount(player, partialTick);
        // The target moves from -180° upright to -270° as the swim or fall-flight pose takes over.
        float armUp = Mth.m_14179_(poseAmount, FLASHLIGHT_ARM_UP, FLASHLIGHT_ARM_UP_POSED);

        // Blend from the vanilla arm pose toward the raised flashlight arm.
        flashlightmod$setupFlashlightArm(arm, isLeft, headPitch, netHeadYaw, armUp, raisedBlend);
        // The sleeve copies the arm only after the arm is posed, otherwise it would show the
        // pre-blend rotation.
        sleeve.m_104315_(arm);
    }

    @Unique
    private float flashlightmod$computePoseAmount(Player player, float partialTick) {
        if (player.m_21209_()) {
            return 1.0f;
        } else if (player.m_21255_()) {
            float bowDrawTicks = player.m_21256_() + partialTick;
            // Quadratic ramp: it reaches full pose after 10 ticks, so 5 ticks gives 0.25.
            return Mth.m_14036_(bowDrawTicks * bowDrawTicks / 100.0f, 0.0f, 1.0f);
        } else {
            return player.m_20998_(partialTick);
        }
    }

    @Unique
    private void flashlightmod$setupFlashlightArm(ModelPart arm, boolean isLeftArm, float headPitch,
            float netHeadYaw, float armUpDeg, float raisedBlend) {
        // Vanilla's rotations from setupAnim are the blend start point, so they must be read
        // before being overwritten.
        float baseXRot = arm.f_104203_;
        float baseYRot = arm.f_104204_;
        float baseZRot = arm.f_104205_;

        // Base flashlight arm position
        float targetXRot = (float) Math.toRadians(armUpDeg + FLASHLIGHT_FORWARD_TILT);
        float targetYRot = (float) Math.toRadians(isLeftArm ? FLASHLIGHT_ARM_OFFSET : -FLASHLIGHT_ARM_OFFSET);
        float targetZRot = 0;

        // Head tracking: rotate arm to point where player looks
        // Scale head rotation by HEAD_TRACKING_STRENGTH
        float headYawRad = (float) Math.toRadians(Mth.m_14177_(netHeadYaw) * HEAD_TRACKING_STRENGTH * -1.0f);
        float headPitchRad = (float) Math.toRadians(headPitch * HEAD_TRACKING_STRENGTH);

        // Apply head tracking to Y rotation (shake side to side)
        targetYRot -= headYawRad;

        // Apply head tracking to X rotation (nod up/down)
        targetXRot += headPitchRad;

        // Use per-hand raisedness so the incoming hand lags behind raising
        // and the outgoing hand lags behind lowering, with no simultaneous snap.
        arm.f_104203_ = Mth.m_14179_(raisedBlend, baseXRot, targetXRot);
        arm.f_104204_ = Mth.m_14179_(raisedBlend, baseYRot, targetYRot);
        arm.f_104205_ = Mth.m_14179_(raisedBlend, baseZRot, targetZRot);
    }

    @Unique
    private InteractionHand flashlightmod$getFlashlightHand(Player player) {
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();

        // The main hand is checked first, so when both hands hold a flashlight the main hand is
        // the one posed.
        if (mainHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (offHand.m_41720_() instanceof FlashlightItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

}
