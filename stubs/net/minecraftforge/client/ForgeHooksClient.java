// Stand-in for Forge's ForgeHooksClient (stubs/): posts the render stage events.
package net.minecraftforge.client;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {

    /** The partial tick of the frame being drawn, from the host's last dispatchRenderStage call. */
    private static float framePartialTick;

    /** Host hook: posts one stage on the Forge bus with this frame's partial tick. */
    public static void dispatchRenderStage(RenderLevelStageEvent.Stage stage, LevelRenderer levelRenderer, PoseStack poseStack,
                                           Matrix4f projectionMatrix, int renderTick, float partialTick, Camera camera, Frustum frustum) {
        framePartialTick = partialTick;
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, projectionMatrix,
                renderTick, partialTick, camera, frustum));
    }

    public static void dispatchRenderStage(RenderLevelStageEvent.Stage stage, LevelRenderer levelRenderer, PoseStack poseStack,
                                           Matrix4f projectionMatrix, int renderTick, Camera camera, Frustum frustum) {
        // This reuses the last partial tick passed above, 0 before any call. Forge's reads
        // Minecraft's current partial tick instead.
        dispatchRenderStage(stage, levelRenderer, poseStack, projectionMatrix, renderTick, framePartialTick, camera, frustum);
    }
}
