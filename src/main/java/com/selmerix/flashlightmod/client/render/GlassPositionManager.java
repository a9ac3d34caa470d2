package com.selmerix.flashlightmod.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class GlassPositionManager {
    /**
     * Plain HashMaps with no locking: all access is expected on one thread.
     */
    private static final Map<UUID, DirectArmTransformData> directArmTransforms = new HashMap<>();
    private static final Map<UUID, HandTransformData> handTransforms = new HashMap<>();
    private static UUID currentRenderingPlayerUUID = null;
    // incremented once per render frame (see beginFrame()); hand transforms are only valid
    // to read back if their stored frame id matches the current one -- a mismatch means this
    // slot wasn't written during the current frame.
    private static long currentFrame = 0L;
    // the partial tick passed to the most recent beginFrame(); 1.0f until the first frame.
    private static float currentPartialTick = 1.0f;

    public static UUID getCurrentRenderingPlayerUUID() {
        return currentRenderingPlayerUUID;
    }

    public static void setCurrentRenderingPlayerUUID(UUID uuid) {
        currentRenderingPlayerUUID = uuid;
    }

    // call once per render frame; advances the frame counter used for hand-transform
    // freshness and stores the frame's partial tick.
    public static void beginFrame(float partialTick) {
        // A frame counter so getFreshHandTransform can reject data left from an earlier frame
        // without clearing the map.
        currentFrame++;
        currentPartialTick = partialTick;
    }

    public static float getCurrentPartialTick() {
        return currentPartialTick;
    }

    public static void updateDirectArmTransform(UUID playerUUID, float x, float y, float z,
                                               float xRot, float yRot, float zRot, boolean isLeftArm) {
        DirectArmTransformData data = new DirectArmTransformData(x, y, z, xRot, yRot, zRot, isLeftArm);
        // One entry per player; a new call replaces the old arm data, left or right.
        directArmTransforms.put(playerUUID, data);
    }

    public static DirectArmTransformData getDirectArmTransform(UUID playerUUID) {
        return directArmTransforms.get(playerUUID);
    }

    public static boolean hasDirectArmTransform(UUID playerUUID) {
        return directArmTransforms.containsKey(playerUUID);
    }

    public static void removeArmTransform(UUID playerUUID) {
        directArmTransforms.remove(playerUUID);
    }

    public static void clearAllTransforms() {
        directArmTransforms.clear();
        handTransforms.clear();
    }

    public static void updateHandTransform(UUID playerUUID, Matrix4f transformMatrix, boolean isLeftHand) {
        // The matrix is copied so later changes to the caller's matrix do not alter stored data.
        HandTransformData data = new HandTransformData(new Matrix4f(transformMatrix), isLeftHand, currentFrame);
        handTransforms.put(playerUUID, data);
    }

    // returns the slot's data only if it was captured during the current frame, otherwise null.
    public static HandTransformData getFreshHandTransform(UUID playerUUID) {
        HandTransformData data = handTransforms.get(playerUUID);
        // Before the first beginFrame(), data stored in frame 0 still counts as fresh.
        return (data != null && data.capturedAtFrame == currentFrame) ? data : null;
    }

    // raw existence check, regardless of the frame the data was captured in.
    public static boolean hasHandTransform(UUID playerUUID) {
        // Can be true while getFreshHandTransform returns null, for data from an older frame.
        return handTransforms.containsKey(playerUUID);
    }

    public static void removeHandTransform(UUID playerUUID) {
        handTransforms.remove(playerUUID);
    }

    public static class DirectArmTransformData {
        public final float x, y, z;
        public final float xRot, yRot, zRot;
        public final boolean isLeftArm;

        public DirectArmTransformData(float x, float y, float z, float xRot, float yRot, float zRot, boolean isLeftArm) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.isLeftArm = isLeftArm;
        }
    }

    public static class HandTransformData {
        public final Matrix4f transformMatrix;
        public final boolean isLeftHand;
        public final long capturedAtFrame;

        public HandTransformData(Matrix4f transformMatrix, boolean isLeftHand, long capturedAtFrame) {
            this.transformMatrix = transformMatrix;
            this.isLeftHand = isLeftHand;
            this.capturedAtFrame = capturedAtFrame;
        }
    }
}
