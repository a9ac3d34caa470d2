package com.selmerix.flashlightmod.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Debug visualization for flashlight origins (toggle: {@link #ENABLED}).
 *
 * <p>Origin: 3D cross. Yellow cross = real light, cyan cross = simulated 3P hand estimate
 * (other players, or the local player outside first person).
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightDebugRenderer {

	/** Master toggle. Flip to {@code true} to see arrows. */
	public static boolean ENABLED = false;

	/** When {@code true}, draw an extra arrow from the simulated hand matrix, except for the local first-person player. */
	public static boolean SHOW_SIMULATED = false;

	private static final float SHAFT_LENGTH = 2.5f;
	private static final float ORIGIN_CROSS = 0.12f;
	private static final float HEAD_BACK = 0.55f;
	private static final float HEAD_SPREAD = 0.3f;

	/** Per-arrow color set: cross, shaft, arrowhead. */
	private record ArrowColors(
			int cr, int cg, int cb,
			int sr, int sg, int sb,
			int hr, int hg, int hb
	) {
		static final ArrowColors REAL = new ArrowColors(255, 255, 0,  0, 255, 0,  255, 0, 0);
		static final ArrowColors SIM = new ArrowColors(0, 255, 255,  255, 0, 255,  0, 128, 255);
	}

	private FlashlightDebugRenderer() {
	}

	/**
	 * Render debug arrows for all active flashlights.
	 *
	 * <p>Drawn in camera-relative space; vertices are camera-relative world offsets,
	 * not absolute world coordinates.
	 */
	public static void render(Map<UUID, ActiveFlashlight> flashlights, PoseStack poseStack, float partialTick) {
		// Returns before any render state is touched, so the restore block below never runs
		// without a matching push.
		if (!ENABLED || flashlights.isEmpty()) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();
		boolean doSim = SHOW_SIMULATED && mc.f_91073_ != null;
		boolean localFP = mc.f_91066_.m_92176_().m_90612_();

		// Lines carry position and color only, so a position-color shader is bound; depth test is
		// off so arrows show through blocks.
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.lineWidth(3.0f);
		RenderSystem.disableDepthTest();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();

		// Draw with an identity model-view; vertices are transformed by the pose matrix instead.
		RenderSystem.getModelViewStack().m_85836_();
		// Loads identity into the pushed model-view entry, so the camera transform comes only from
		// the pose matrix passed to each vertex.
		RenderSystem.getModelViewStack().m_166856_();
		RenderSystem.applyModelViewMatrix();

		// The finally block pops the model-view entry and resets line width, depth and blend, even
		// if a simulation call throws mid-frame.
		try {
			BufferBuilder buf = Tesselator.m_85913_().m_85915_();
			// DEBUG_LINES pairs consecutive vertices into segments, so every helper must emit an
			// even number of vertices.
			buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

			for (Map.Entry<UUID, ActiveFlashlight> e : flashlights.entrySet()) {
				UUID uid = e.getKey();
				ActiveFlashlight fl = e.getValue();

				// Real light arrow (always)
				drawArrow(buf, matrix, fl.origin, fl.direction, ArrowColors.REAL);

				// Simulated hand arrow (when toggled, skipping the local first-person player)
				if (doSim) {
					// Only the local player in first person is skipped; other players and the
					// local player in third person still get a cyan arrow.
					boolean isLocalFP = mc.f_91074_ != null
							&& mc.f_91074_.m_20148_().equals(uid)
							&& localFP;
					if (!isLocalFP) {
						// A player who is out of the client level yields null and is skipped,
						// while the real arrow is still drawn.
						Player player = mc.f_91073_.m_46003_(uid);
						if (player != null) {
							Matrix4f simM = FlashlightHandSimulator.simulateMatrix(player, cameraPos, partialTick);
							if (simM != null) {
								Vec3 simOrigin = FlashlightLightDataManager.applyThirdPersonOffsets(simM);
								Vec3 simDir = FlashlightHandSimulator.directionFromMatrix(simM);
								drawArrow(buf, matrix, simOrigin, simDir, ArrowColors.SIM);
							}
						}
					}
				}
			}

			// One upload per frame for all arrows; the builder must have been begun above or this
			// call fails.
			BufferUploader.m_231202_(buf.m_231175_());
		} finally {
			RenderSystem.getModelViewStack().m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.enableDepthTest();
			RenderSystem.lineWidth(1.0f);
			RenderSystem.disableBlend();
		}
	}

	/**
	 * Emits 16 vertices (8 segments): 3 cross lines, 1 shaft, 4 arrowhead lines. Origin and
	 * direction are camera-relative.
	 */
	private static void drawArrow(BufferBuilder buf, Matrix4f m, Vec3 origin, Vec3 direction, ArrowColors c) {
		float ox = (float) origin.f_82479_;
		float oy = (float) origin.f_82480_;
		float oz = (float) origin.f_82481_;

		// A zero direction cannot be given unit length; the shaft then collapses onto the origin.
		Vec3 dn = direction.m_82541_();

		float tx = ox + (float) (dn.f_82479_ * SHAFT_LENGTH);
		float ty = oy + (float) (dn.f_82480_ * SHAFT_LENGTH);
		float tz = oz + (float) (dn.f_82481_ * SHAFT_LENGTH);

		// 3D cross at origin (3 lines, one on each axis)
		float s = ORIGIN_CROSS;
		buf.m_252986_(m, ox - s, oy,     oz    ).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();
		buf.m_252986_(m, ox + s, oy,     oz    ).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();
		buf.m_252986_(m, ox,     oy - s, oz    ).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();
		buf.m_252986_(m, ox,     oy + s, oz    ).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();
		buf.m_252986_(m, ox,     oy,     oz - s).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();
		buf.m_252986_(m, ox,     oy,     oz + s).m_6122_(c.cr, c.cg, c.cb, 255).m_5752_();

		// Shaft
		buf.m_252986_(m, ox, oy, oz).m_6122_(c.sr, c.sg, c.sb, 255).m_5752_();
		buf.m_252986_(m, tx, ty, tz).m_6122_(c.sr, c.sg, c.sb, 255).m_5752_();

		// Arrowhead: 4 lines from tip to 4 points on a small circle behind the tip
		Vec3 perp1 = (Math.abs(dn.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0))
				.m_82537_(dn).m_82541_();
		Vec3 perp2 = dn.m_82537_(perp1).m_82541_();

		// With SHAFT_LENGTH 2.5 and HEAD_BACK 0.55, the head base sits 1.95 along the direction
		// from the origin.
		float bx = tx - (float) (dn.f_82479_ * HEAD_BACK);
		float by = ty - (float) (dn.f_82480_ * HEAD_BACK);
		float bz = tz - (float) (dn.f_82481_ * HEAD_BACK);
		for (int i = 0; i < 4; i++) {
			// Angles 0, 90, 180 and 270 degrees put the four head points at plus and minus perp1
			// and perp2, each scaled by HEAD_SPREAD 0.3.
			double angle = Math.PI / 2 * i;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			float px = (float) (perp1.f_82479_ * cos + perp2.f_82479_ * sin) * HEAD_SPREAD;
			float py = (float) (perp1.f_82480_ * cos + perp2.f_82480_ * sin) * HEAD_SPREAD;
			float pz = (float) (perp1.f_82481_ * cos + perp2.f_82481_ * sin) * HEAD_SPREAD;
			buf.m_252986_(m, tx, ty, tz).m_6122_(c.hr, c.hg, c.hb, 255).m_5752_();
			buf.m_252986_(m, bx + px, by + py, bz + pz).m_6122_(c.hr, c.hg, c.hb, 255).m_5752_();
		}
	}
}
