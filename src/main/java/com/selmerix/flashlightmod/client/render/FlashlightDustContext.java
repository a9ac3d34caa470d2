package com.selmerix.flashlightmod.client.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Computes the dust target for an active flashlight from the dimension and environment
 * around the light's world position, using client-side state only.
 *
 * <p>Overworld precedence (most specific wins):
 * underwater → sheltered-from-sky → thunder → rain → day/night (by level time-of-day).
 */
@OnlyIn(Dist.CLIENT)
public final class FlashlightDustContext {

	private FlashlightDustContext() {
	}

	public static int computeTarget(Vec3 lightWorldPos, ClientLevel level) {
		ResourceKey<Level> dim = level.m_46472_();
		// Floors each coordinate to the block that holds the light; biome, fluid and skylight are
		// all sampled there.
		BlockPos pos = BlockPos.m_274446_(lightWorldPos);

		if (dim.equals(Level.f_46429_)) {
			// Null when the biome holder has no registry key; the biome checks below then return
			// false and the Nether default of 64 applies.
			ResourceLocation biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_()).orElse(null);
			if (isAshNetherBiome(biome)) return 256;
			if (isSporeNetherBiome(biome)) return 128;
			return 64;
		}
		if (dim.equals(Level.f_46430_)) {
			return 32;
		}
		if (dim.equals(Level.f_46428_)) {
			// Water is checked before skylight, so a light underwater returns 128 even when it is
			// open to the sky.
			if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return 128;
			// Zero skylight means the block is sheltered from the sky; weather and time are then
			// ignored.
			if (level.m_45517_(LightLayer.SKY, pos) == 0) return 128;
			boolean night = isNightTime(level);
			boolean thunder = level.m_46470_();
			boolean rain = level.m_46471_();
			// Thunder is checked before rain because rain is also reported during a thunderstorm.
			if (thunder) return night ? 80 : 48;
			if (rain) return night ? 64 : 32;
			return night ? 48 : 16;
		}
		// Other dimensions use the Nether default.
		return 64;
	}

	/** Night window: 12300–23850 in the 24000-tick day cycle. */
	private static boolean isNightTime(ClientLevel level) {
		// Day time keeps counting past one day, so the modulo folds it into one cycle; for example
		// 36500 becomes 12500, which is night.
		long t = level.m_46468_() % 24000L;
		return t >= 12300L && t < 23850L;
	}

	private static boolean isAshNetherBiome(ResourceLocation biome) {
		// Only vanilla-namespace biomes match, so a modded biome with the same path falls to the
		// default.
		if (biome == null || !"minecraft".equals(biome.m_135827_())) return false;
		String p = biome.m_135815_();
		return p.equals("basalt_deltas") || p.equals("soul_sand_valley");
	}

	private static boolean isSporeNetherBiome(ResourceLocation biome) {
		if (biome == null || !"minecraft".equals(biome.m_135827_())) return false;
		String p = biome.m_135815_();
		return p.equals("crimson_forest") || p.equals("warped_forest");
	}
}
