/*
 * Exposes private LevelRenderer members through a Mixin interface: an invoker that runs
 * renderChunkLayer for a given render type, pose stack, camera position and projection, and
 * getters for the culling frustum, view area and tick counter.
 */
package com.selmerix.flashlightmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {

    /**
     * Invokes the private method directly, so its own checks and state changes run exactly as in a
     * normal call.
     */
    @Invoker("renderChunkLayer")
    void invokeRenderChunkLayer(RenderType renderType, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projection);

    @Accessor("cullingFrustum")
    Frustum getCullingFrustum();

    @Accessor("viewArea")
    ViewArea getViewArea();

    @Accessor("ticks")
    int getTicks();
}
