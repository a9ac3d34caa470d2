// Stand-in for Minecraft's LevelRenderer (stubs/): holds what the mod's accessor reads; chunk drawing is not rebuilt.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selmerix.flashlightmod.mixin.LevelRendererAccessor;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

public class LevelRenderer implements LevelRendererAccessor {
    private final ViewArea viewArea = new ViewArea();
    private Frustum cullingFrustum;
    private int ticks;

    /** Host: the frame's culling frustum (vanilla builds it in prepareCullFrustum). */
    public void setCullingFrustum(Frustum frustum) {
        this.cullingFrustum = frustum;
    }

    /** Host: one client tick passed. */
    public void tick() {
        ticks++;
    }

    /** hasRenderedAllSections: nothing waits for compilation here */
    public boolean m_109825_() {
        return true;
    }

    /** renderChunkLayer: there are no chunk sections to draw in the stand-in */
    @Override
    public void invokeRenderChunkLayer(RenderType renderType, PoseStack poseStack, double camX, double camY,
                                       double camZ, Matrix4f projection) {
    }

    @Override
    public Frustum getCullingFrustum() {
        return cullingFrustum;
    }

    @Override
    public ViewArea getViewArea() {
        return viewArea;
    }

    @Override
    public int getTicks() {
        return ticks;
    }
}
