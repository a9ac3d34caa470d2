/*
 * Draws shadow terrain without Sodium: it finds the view-area sections near a light that may fall
 * inside its cone and range, then draws their compiled geometry for each requested layer. A cube
 * of section slots around the light is probed. A hit is kept only if it is the section at that
 * slot and passes a distance test and an angle test, both widened by a section's bounding sphere.
 * Kept sections go into the shared gathered list. The draw loop then sets up each layer and
 * uploads uniforms once per layer, plus a camera-relative chunk offset before each section's draw.
 */
package com.selmerix.flashlightmod.compat;

import com.selmerix.flashlightmod.mixin.LevelRendererAccessor;
import com.selmerix.flashlightmod.mixin.ViewAreaAccessor;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;

/**
 * Vanilla-renderer light-POV terrain. Gathers the sections of the view area that lie inside the
 * light cone and range, and draws them for the given layers into the currently bound shadow map.
 *
 * <p>Any unexpected throw disables the class for the session and returns {@code false}.
 */
@OnlyIn(Dist.CLIENT)
public final class VanillaLightPovTerrain {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightLightPov");

    /** Half-diagonal of a 16 block section, bounding-sphere radius the cones are fattened by. */
    private static final double SECTION_RADIUS = 8.0 * Math.sqrt(3.0);

    /** Maximum number of uncompiled sections compiled synchronously per call. */
    private static final int MAX_FORCED_COMPILES = 16;

    /**
     * Set only by the catch block; once true, every later call returns false before doing any
     * work.
     */
    private static boolean broken = false;

    /**
     * Reused across calls and cleared at the start of each gather and on failure; the same list is
     * drawn for every layer of a call.
     */
    private static final ArrayList<ChunkRenderDispatcher.RenderChunk> gathered = new ArrayList<>(256);

    private VanillaLightPovTerrain() {
    }

    /**
     * Draws the section storage for {@code layers} into the currently bound shadow map.
     * {@code camX..camZ} is the absolute eye (chunk offsets are camera relative),
     * {@code lightWX..lightWZ} / {@code dir} the light position and direction, {@code fovY} the
     * light cone's vertical FOV and {@code shadowFar} the range cutoff. Uncompiled sections are
     * compiled synchronously, up to {@link #MAX_FORCED_COMPILES} per call.
     *
     * @return {@code true} if the layers were drawn by this class; {@code false} if the class is
     *         disabled, there is no level renderer or view area, or the draw failed
     */
    public static boolean drawShadowTerrain(Minecraft mc, RenderType[] layers,
                                            PoseStack shadowPoseStack, Matrix4f lightProj,
                                            double camX, double camY, double camZ,
                                            double lightWX, double lightWY, double lightWZ,
                                            Vec3 dir, float fovY, float shadowFar) {
        if (broken || mc.f_91060_ == null) {
            return false;
        }
        try {
            ViewArea viewArea = ((LevelRendererAccessor) mc.f_91060_).getViewArea();
            if (viewArea == null) {
                return false;
            }
            ViewAreaAccessor viewAccessor = (ViewAreaAccessor) viewArea;
            // Widens the vertical half-angle by sqrt(2), out to the diagonal of a square cone,
            // then adds a 4 degree margin; fovY is used in radians. For fovY = pi/2, atan(1.414)
            // is 54.7 degrees, giving 58.7.
            double coneHalf = Math.atan(Math.tan(fovY * 0.5) * Math.sqrt(2.0)) + Math.toRadians(4.0);
            // Squared range cutoff, grown by one section radius: shadowFar 64 gives (64 +
            // 13.86)^2, about 6062.
            double farMargin = (shadowFar + SECTION_RADIUS) * (shadowFar + SECTION_RADIUS);
            // Half-width of the probed cube in sections: shadowFar 64 gives ceil(72 / 16) = 5, so
            // 11^3 = 1331 slots are probed.
            int sectionRange = (int) Math.ceil((shadowFar + 8.0) / 16.0);
            int lightSectionX = SectionPos.m_123171_((int) Math.floor(lightWX));
            int lightSectionY = SectionPos.m_123171_((int) Math.floor(lightWY));
            int lightSectionZ = SectionPos.m_123171_((int) Math.floor(lightWZ));

            gathered.clear();
            // Created only when a compile is needed, then shared by every compile in this call.
            RenderRegionCache regionCache = null;
            int compileBudget = MAX_FORCED_COMPILES;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (int sx = -sectionRange; sx <= sectionRange; sx++) {
                for (int sy = -sectionRange; sy <= sectionRange; sy++) {
                    for (int sz = -sectionRange; sz <= sectionRange; sz++) {
                        // Probe position is the light's value from SectionPos plus the loop
                        // offset, shifted left by 4.
                        probe.m_122178_(((lightSectionX + sx) << 4), ((lightSectionY + sy) << 4),
                            ((lightSectionZ + sz) << 4));
                        ChunkRenderDispatcher.RenderChunk chunk = viewAccessor.invokeGetRenderChunkAt(probe);
                        if (chunk == null) {
                            continue;
                        }
                        BlockPos origin = chunk.m_112839_();
                        if (origin.m_123341_() != probe.m_123341_() || origin.m_123342_() != probe.m_123342_()
                            || origin.m_123343_() != probe.m_123343_()) {
                            continue;    // slot currently holds a different section
                        }
                        // Vector from the light to the section centre, 8 blocks past its origin on
                        // each axis.
                        double scx = origin.m_123341_() + 8 - lightWX;
                        double scy = origin.m_123342_() + 8 - lightWY;
                        double scz = origin.m_123343_() + 8 - lightWZ;
                        double distSq = scx * scx + scy * scy + scz * scz;
                        if (distSq > farMargin) {
                            continue;
                        }
                        double dist = Math.sqrt(distSq);
                        // A section whose bounding sphere holds the light skips the angle test;
                        // the skip also keeps SECTION_RADIUS / dist at or below 1 for asin.
                        if (dist > SECTION_RADIUS) {
                            // Cosine of the angle between dir and the section centre, valid when
                            // dir has unit length.
                            double centerDot = (scx * dir.f_82479_ + scy * dir.f_82480_ + scz * dir.f_82481_) / dist;
                            // Cone half-angle plus the angle the bounding sphere subtends. At dist
                            // 27.7, asin(13.86 / 27.7) is 30 degrees, so with 58.7 the section is
                            // dropped when centerDot is below cos 88.7, about 0.023. Once allowed
                            // reaches pi, nothing is culled.
                            double allowed = coneHalf + Math.asin(SECTION_RADIUS / dist);
                            if (allowed < Math.PI && centerDot < Math.cos(allowed)) {
                                continue;
                            }
                        }
                        // Compiles synchronously only when the compiled state equals
                        // CompiledChunk.f_112748_ and budget remains; past the budget, sections
                        // are still gathered unchanged.
                        if (compileBudget > 0
                            && chunk.m_112835_() == ChunkRenderDispatcher.CompiledChunk.f_112748_) {
                            if (regionCache == null) {
                                regionCache = new RenderRegionCache();
                            }
                            chunk.m_200439_(regionCache);
                            compileBudget--;
                        }
                        gathered.add(chunk);
                    }
                }
            }

            // With no shader bound after setup, the layer's state is cleared and the layer
            // skipped.
            for (RenderType layer : layers) {
                layer.m_110185_();
                ShaderInstance shader = RenderSystem.getShader();
                if (shader == null) {
                    layer.m_110188_();
                    continue;
                }
                // Binds current texture slots 0 to 11 to the shader's Sampler0 to Sampler11.
                for (int i = 0; i < 12; i++) {
                    shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
                }
                // Model-view comes from the shadow pose stack and projection from lightProj. The
                // remaining uniforms copy current RenderSystem state, each only if the shader
                // declares it.
                if (shader.f_173308_ != null) {
                    shader.f_173308_.m_5679_(shadowPoseStack.m_85850_().m_252922_());
                }
                if (shader.f_173309_ != null) {
                    shader.f_173309_.m_5679_(lightProj);
                }
                if (shader.f_173312_ != null) {
                    shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
                }
                if (shader.f_267422_ != null) {
                    shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
                }
                if (shader.f_173315_ != null) {
                    shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
                }
                if (shader.f_173316_ != null) {
                    shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
                }
                if (shader.f_173317_ != null) {
                    shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
                }
                if (shader.f_202432_ != null) {
                    shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
                }
                if (shader.f_173310_ != null) {
                    shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
                }
                if (shader.f_173319_ != null) {
                    shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
                }
                RenderSystem.setupShaderLights(shader);
                // Applies the uniforms set above, once per layer, before any section draw.
                shader.m_173363_();

                Uniform chunkOffset = shader.f_173320_;
                int gatheredCount = gathered.size();
                for (int index = 0; index < gatheredCount; index++) {
                    ChunkRenderDispatcher.RenderChunk chunk = gathered.get(index);
                    // Drawn in gathered order.
                    if (chunk.m_112835_().m_112758_(layer)) {
                        continue;    // nothing in this layer
                    }
                    BlockPos origin = chunk.m_112839_();
                    // Offset is the section origin minus the absolute eye, uploaded per section
                    // because apply ran once for the layer.
                    if (chunkOffset != null) {
                        chunkOffset.m_5889_((float) (origin.m_123341_() - camX),
                            (float) (origin.m_123342_() - camY),
                            (float) (origin.m_123343_() - camZ));
                        chunkOffset.m_85633_();
                    }
                    VertexBuffer vb = chunk.m_112807_(layer);
                    vb.m_85921_();
                    vb.m_166882_();
                }
                // Reset so the last section's offset does not stay in the shader's uniform for
                // later draws.
                if (chunkOffset != null) {
                    chunkOffset.m_5889_(0f, 0f, 0f);
                }
                // Releases the shader, the vertex buffer binding and the layer state after the
                // layer's draws.
                shader.m_173362_();
                VertexBuffer.m_85931_();
                layer.m_110188_();
            }
            return true;
        } catch (Throwable t) {
            broken = true;
            // Drops the gathered section references so none remain after the failed call.
            gathered.clear();
            LOGGER.warn("[FlashlightLightPov] Vanilla light-POV terrain draw failed, "
                + "falling back to camera-list shadow draws for this session", t);
            return false;
        }
    }
}
