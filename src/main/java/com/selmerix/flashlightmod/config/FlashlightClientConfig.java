/*
 * Declares the client-only visual settings for the flashlight beam as one Forge config spec. The
 * static block builds every entry, then freezes the builder into SPEC, and register() hands SPEC
 * to Forge. Rendering code reads the public value holders at runtime. dustCountMultiplier() turns
 * the stored dust step into a density factor, and resetToDefaults() writes each entry back to a
 * hard-coded default. Values can only be read after Forge has loaded the file for SPEC, so
 * register() must run before any entry is read.
 */
package com.selmerix.flashlightmod.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Client-side configuration — everything about how the flashlight beam *looks* but doesn't
 * affect gameplay balance or server behavior.
 */
public class FlashlightClientConfig {

    /**
     * BUILDER is declared above the static block, so it is set up before that block runs. The
     * config file lists entries in the order of the define calls below, not in the order the
     * fields are declared.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Stays unassigned until build() runs at the end of the static block. The spec is immutable
     * after that, so every entry must be defined before that point.
     */
    public  static final ForgeConfigSpec SPEC;

    // ── Shadows ───────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue    SHADOW_MAP_RESOLUTION;
    public static final ForgeConfigSpec.DoubleValue SHADOW_SOFTNESS;
    public static final ForgeConfigSpec.DoubleValue SHADOW_BIAS_NORMAL;
    public static final ForgeConfigSpec.DoubleValue SHADOW_BIAS_SLOPE;
    /**
     * The value fields have no initializers, and Java requires each static final to be assigned
     * exactly once in the static block. A new field therefore needs its own define call there, and
     * usually a matching line in resetToDefaults.
     */
    public static final ForgeConfigSpec.IntValue    MAX_SHADOWED_LIGHTS;
    /** How many of the simultaneous flashlights also capture stained-glass color tint. Clamped to {@link #MAX_SHADOWED_LIGHTS}. */
    public static final ForgeConfigSpec.IntValue    COLOR_SHADOWED_LIGHTS;
    /** Saturation boost applied to colored-shadow tints (stained glass, water). */
    public static final ForgeConfigSpec.DoubleValue COLOR_SHADOW_SATURATION;
    /** When true, translucent terrain (typically stained glass) casts opaque shadows like solid geometry — nothing tints. */
    public static final ForgeConfigSpec.BooleanValue TRANSLUCENT_OPAQUE_SHADOWS;
    /** OFF = square point sprites, ON = circular sprites with a gaussian falloff. */
    public static final ForgeConfigSpec.BooleanValue CIRCULAR_DUST_PARTICLES;
    /** Snaps lighting and shadows to the per-block pixel grid. */
    public static final ForgeConfigSpec.BooleanValue PIXEL_SNAP_LIGHTING;
    // ── Glow + Dust ───────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue BLOOM_ENABLED;
    public static final ForgeConfigSpec.DoubleValue  BLOOM_COMPOSITE_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue DUST_ENABLED;
    public static final ForgeConfigSpec.DoubleValue  DUST_SIZE;
    public static final ForgeConfigSpec.IntValue     DUST_COUNT_MULTIPLIER;

    // ── Volumetric raymarch ───────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue VOLUMETRICS_ENABLED;
    /** Fog sample count per shadow-casting beam (1..64). */
    public static final ForgeConfigSpec.IntValue VOLUMETRIC_STEPS;
    /** Overall brightness of the raymarched volumetric beam's scattered light (0.3 = default). */
    public static final ForgeConfigSpec.DoubleValue VOLUMETRIC_INTENSITY;
    public static final ForgeConfigSpec.DoubleValue VOLUMETRIC_NOISE;
    public static final ForgeConfigSpec.BooleanValue VOLUMETRIC_PIXEL_SNAP;
    // ── Light color + brightness ──────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue LIGHT_COLOR_R;
    public static final ForgeConfigSpec.DoubleValue LIGHT_COLOR_G;
    public static final ForgeConfigSpec.DoubleValue LIGHT_COLOR_B;
    /** Overall brightness multiplier for the beam. */
    public static final ForgeConfigSpec.DoubleValue BRIGHTNESS_MULTIPLIER;

    // ── Light pattern ─────────────────────────────────────────────────────────
    /** Which light-cookie texture the beam projects. Names a file under {@code assets/flashlightmod/textures/flashlight/}. */
    public static final ForgeConfigSpec.ConfigValue<String> LIGHT_PATTERN;
    /**
     * Chooses between LIGHT_PATTERN and VIDEO_PATTERN, as its entry text describes. Both names are
     * stored separately, so switching modes keeps the other mode's name.
     */
    public static final ForgeConfigSpec.BooleanValue USE_VIDEO_PATTERN;
    public static final ForgeConfigSpec.ConfigValue<String> VIDEO_PATTERN;

    // ── Shadow setup + casters ────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue LIGHT_POV_SHADOW_SETUP;
    public static final ForgeConfigSpec.BooleanValue ALBEDO_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue TERRAIN_SHADOWS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue BLOCK_ENTITY_SHADOWS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue ENTITY_SHADOWS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PLAYER_SHADOWS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PARTICLE_SHADOWS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PARTICLE_ALBEDO_ENABLED;

    static {
        // Every entry defined between this push and the pop at the end goes into one section with
        // this name. The translation() keys give each entry its label in a config screen.
        BUILDER.push("Flashlight Client Rendering");

        // defineInRange accepts any integer from 256 to 4096, so a value such as 300 passes
        // validation. Nothing in this class snaps it. The five sizes named in the entry text are
        // kept in SHADOW_MAP_RESOLUTION_OPTIONS at the end of the class.
        SHADOW_MAP_RESOLUTION = BUILDER
            .comment(
                "Resolution of the shadow depth map, in pixels (width = height).",
                "Valid values: 256, 512, 1024, 2048, 4096. Other values snap to the nearest one.",
                "Higher resolutions have a higher GPU memory cost.",
                "1024 = default.")
            .translation("config.flashlightmod.shadowMapResolution")
            .defineInRange("shadowMapResolution", 1024, 256, 4096);

        SHADOW_BIAS_NORMAL = BUILDER
            .comment(
                "Constant anti-acne bias for shadow sampling, in shadow-map pixels.",
                "Default: 1.5.")
            .translation("config.flashlightmod.shadowBiasNormal")
            .defineInRange("shadowBiasNormal", 1.5, 0.0, 4.0);

        SHADOW_BIAS_SLOPE = BUILDER
            .comment(
                "Angle-scaled anti-acne bias for shadow sampling.",
                "Default: 0.0.")
            .translation("config.flashlightmod.shadowBiasSlope")
            .defineInRange("shadowBiasSlope", 0.0, 0.0, 3.0);

        SHADOW_SOFTNESS = BUILDER
            .comment(
                "The light's effective aperture size for soft shadows.",
                "Shadows falling further from their caster get progressively softer edges.",
                "0.3 = default.")
            .translation("config.flashlightmod.shadowSoftness")
            .defineInRange("shadowSoftness", 0.3, 0.0, 3.0);

        // The range includes 0, and its upper bound of 8 is the same as the upper bound of
        // colorShadowedLights.
        MAX_SHADOWED_LIGHTS = BUILDER
            .comment(
                "How many simultaneous flashlights cast real shadow maps.",
                "Higher values cost one extra world geometry pass per light per frame.",
                "2 = default.")
            .translation("config.flashlightmod.maxShadowedLights")
            .defineInRange("maxShadowedLights", 2, 0, 8);

        LIGHT_POV_SHADOW_SETUP = BUILDER
            .comment(
                "Culls shadow terrain from each spotlight's own viewpoint instead of",
                "reusing the camera's occlusion-culled render lists.",
                "On = default.")
            .translation("config.flashlightmod.lightPovShadowSetup")
            .define("lightPovShadowSetup", true);

        ALBEDO_LIGHTING = BUILDER
            .comment(
                "Light surfaces by their true (unlit) colour instead of brightening the already shaded pixel.",
                "On = default.")
            .translation("config.flashlightmod.albedoLighting")
            .define("albedoLighting", true);

        TERRAIN_SHADOWS_ENABLED = BUILDER
            .comment(
                "Whether terrain geometry casts shadows.",
                "On = default.")
            .translation("config.flashlightmod.terrainShadowsEnabled")
            .define("terrainShadowsEnabled", true);

        BLOCK_ENTITY_SHADOWS_ENABLED = BUILDER
            .comment(
                "Whether block entities (chests, signs, beds, etc) cast shadows.",
                "On = default.")
            .translation("config.flashlightmod.blockEntityShadowsEnabled")
            .define("blockEntityShadowsEnabled", true);

        ENTITY_SHADOWS_ENABLED = BUILDER
            .comment(
                "Whether non-player entities (mobs, item frames, boats, etc) cast shadows.",
                "On = default.")
            .translation("config.flashlightmod.entityShadowsEnabled")
            .define("entityShadowsEnabled", true);

        PLAYER_SHADOWS_ENABLED = BUILDER
            .comment(
                "Whether players cast shadows.",
                "On = default.")
            .translation("config.flashlightmod.playerShadowsEnabled")
            .define("playerShadowsEnabled", true);

        PARTICLE_SHADOWS_ENABLED = BUILDER
            .comment(
                "Whether particles cast shadows.",
                "Off = default.")
            .translation("config.flashlightmod.particleShadowsEnabled")
            .define("particleShadowsEnabled", false);

        PARTICLE_ALBEDO_ENABLED = BUILDER
            .comment(
                "Whether lit particles are lit by their true colour. ",
                "Same as albedoLighting does for terrain/entities.",
                "Off = default.")
            .translation("config.flashlightmod.particleAlbedoEnabled")
            .define("particleAlbedoEnabled", false);

        // The range is checked for this entry alone. For example, 5 is accepted here even when
        // maxShadowedLights is 2, and nothing in this class ties the two values together.
        COLOR_SHADOWED_LIGHTS = BUILDER
            .comment(
                "Experimental, use at your own risk.",
                "How many shadow-casting flashlights also pick up colour from blocks",
                "like stained glass. Clamped to maxShadowedLights above.",
                "Each coloured slot adds an extra translucent render pass and two extra textures.",
                "0 = default.")
            .translation("config.flashlightmod.colorShadowedLights")
            .defineInRange("colorShadowedLights", 0, 0, 8);

        COLOR_SHADOW_SATURATION = BUILDER
            .comment(
                "Saturation boost applied to coloured-shadow tints (stained glass, water).",
                "1.7 = default.")
            .translation("config.flashlightmod.colorShadowSaturation")
            .defineInRange("colorShadowSaturation", 1.7, 0.0, 5.0);

        // Its entry text says it disables colorShadowedLights, but both are stored separately.
        // Setting one here changes neither the other's stored value nor its range.
        TRANSLUCENT_OPAQUE_SHADOWS = BUILDER
            .comment(
                "Makes translucent terrain fully block the beam like solid geometry, applies to every translucent block.",
                "Disables colorShadowedLights.",
                "Off = default.")
            .translation("config.flashlightmod.translucentOpaqueShadows")
            .define("translucentOpaqueShadows", false);

        CIRCULAR_DUST_PARTICLES = BUILDER
            .comment(
                "OFF: square point sprites.",
                "ON: circular sprites with a gaussian falloff.",
                "OFF = default.")
            .translation("config.flashlightmod.circularDustParticles")
            .define("circularDustParticles", false);

        PIXEL_SNAP_LIGHTING = BUILDER
            .comment(
                "Snap lighting and shadows to the block pixel grid (16 pixels per block).",
                "Off = default.")
            .translation("config.flashlightmod.pixelSnapLighting")
            .define("pixelSnapLighting", false);

        BLOOM_ENABLED = BUILDER
            .comment(
                "Enable the lens glow and dust glow effects.",
                "On = default.")
            .translation("config.flashlightmod.bloomEnabled")
            .define("bloomEnabled", true);

        BLOOM_COMPOSITE_STRENGTH = BUILDER
            .comment(
                "Brightness of the bloom.",
                "0.10 = default.")
            .translation("config.flashlightmod.bloomCompositeStrength")
            .defineInRange("bloomCompositeStrength", 0.10, 0.0, 1.0);

        DUST_ENABLED = BUILDER
            .comment(
                "Show dust particles floating inside the flashlight beam.",
                "On = default.")
            .translation("config.flashlightmod.dustEnabled")
            .define("dustEnabled", true);

        DUST_SIZE = BUILDER
            .comment(
                "World-space radius of each dust particle.",
                "0.02 = default.")
            .translation("config.flashlightmod.dustSize")
            .defineInRange("dustSize", 0.02, 0.005, 0.1);

        // Stores an integer step, not a factor. Through dustCountMultiplier(), the range -15..63
        // maps to densities from 1/16 up to 64 times the default.
        DUST_COUNT_MULTIPLIER = BUILDER
            .comment(
                "Dust particle density relative to default.",
                "0 = default, positive = denser (e.g. 1 = double), negative = sparser (e.g. -1 = half).")
            .translation("config.flashlightmod.dustCountMultiplier")
            .defineInRange("dustCountMultiplier", 0, -15, 63);

        VOLUMETRICS_ENABLED = BUILDER
            .comment(
                "Raymarched volumetrics for shadow-casting flashlights.",
                "A real per-pixel raymarch which is noticeably more expensive than the other effects here.",
                "Off = default.")
            .translation("config.flashlightmod.volumetricsEnabled")
            .define("volumetricsEnabled", false);

        VOLUMETRIC_STEPS = BUILDER
            .comment(
                "Fog sample count per beam. Low values already look smooth enough (8 looks close to 32 in practice).",
                "Higher values cost more GPU time.",
                "8 = default.")
            .translation("config.flashlightmod.volumetricSteps")
            .defineInRange("volumetricSteps", 8, 1, 64);

        VOLUMETRIC_INTENSITY = BUILDER
            .comment(
                "Overall brightness of the volumetric beam's scattered light.",
                "0.3 = default.")
            .translation("config.flashlightmod.volumetricIntensity")
            .defineInRange("volumetricIntensity", 0.3, 0.0, 3.0);

        VOLUMETRIC_NOISE = BUILDER
            .comment(
                "Procedural noise strength inside the volumetric beam.",
                "0.0 = smooth (cheapest, but looks worse).",
                "1.0 = default.")
            .translation("config.flashlightmod.volumetricNoise")
            .defineInRange("volumetricNoise", 1.0, 0.0, 2.0);

        VOLUMETRIC_PIXEL_SNAP = BUILDER
            .comment(
                "Snaps the volumetric beam's fog samples to the block pixel grid too,",
                "independent of Pixel Snap Lighting.",
                "Off = default.")
            .translation("config.flashlightmod.volumetricPixelSnap")
            .define("volumetricPixelSnap", false);

        // Each of the three colour channels is limited to 0..1. The defaults are 1.0, 0.95 and
        // 0.75, so blue is lowest and green sits just below red.
        LIGHT_COLOR_R = BUILDER
            .comment(
                "Red channel of the flashlight beam colour.",
                "1.0 = default.")
            .translation("config.flashlightmod.lightColorR")
            .defineInRange("lightColorR", 1.0, 0.0, 1.0);

        LIGHT_COLOR_G = BUILDER
            .comment(
                "Green channel of the flashlight beam colour.",
                "0.95 = default.")
            .translation("config.flashlightmod.lightColorG")
            .defineInRange("lightColorG", 0.95, 0.0, 1.0);

        LIGHT_COLOR_B = BUILDER
            .comment(
                "Blue channel of the flashlight beam colour.",
                "0.75 = default.")
            .translation("config.flashlightmod.lightColorB")
            .defineInRange("lightColorB", 0.75, 0.0, 1.0);

        // The range starts at 0.1, so a value of 0 fails validation for this entry.
        BRIGHTNESS_MULTIPLIER = BUILDER
            .comment(
                "Overall brightness multiplier for the beam. Also brightens the volumetrics.",
                "2 = default.")
            .translation("config.flashlightmod.brightnessMultiplier")
            .defineInRange("brightnessMultiplier", 2.0, 0.1, 50.0);

        // A plain define with a String default only checks that the value is a string. This class
        // never checks whether the named texture file exists.
        LIGHT_PATTERN = BUILDER
            .comment(
                "Which light-cookie texture the flashlight projects.",
                "Names a file (without \".png\") under assets/flashlightmod/textures/flashlight/.",
                "This also includes ones added by a resource pack.",
                "\"default\" = the mod's built-in pattern.")
            .translation("config.flashlightmod.lightPattern")
            .define("lightPattern", "default");

        // ── Video pattern ─────────────────────────────────────────────────────────
        USE_VIDEO_PATTERN = BUILDER
            .comment(
                "Static Texture = the PNG pattern above (default).",
                "Video Texture = project a looping video as the beam pattern.")
            .translation("config.flashlightmod.useVideoPattern")
            .define("useVideoPattern", false);

        // Same as lightPattern: any string passes validation. The format and size limits in the
        // entry text are not checked here.
        VIDEO_PATTERN = BUILDER
            .comment(
                "Which video the flashlight projects when Texture Mode is Video Texture.",
                "Names a file (without \".mp4\") under assets/flashlightmod/videos/.",
                "This also includes ones added by a resource pack.",
                "Videos must use H.264 format (Constrained Baseline).",
                "Keep them small (512x512 30fps is more than enough).")
            .translation("config.flashlightmod.videoPattern")
            .define("videoPattern", "");

        // Closes the section opened at the top of the block. The push and pop must pair up before
        // build().
        BUILDER.pop();

        // Builds the spec after the last define. Entries cannot be added after this line.
        SPEC = BUILDER.build();
    }

    /**
     * An array initializer is not a compile-time constant, so this runs after the static block
     * above. Nothing in that block reads it, so the order is harmless. It holds the five sizes
     * listed in the shadowMapResolution entry text.
     */
    public static final int[] SHADOW_MAP_RESOLUTION_OPTIONS = { 256, 512, 1024, 2048, 4096 };



    /**
     * Converts the {@link #DUST_COUNT_MULTIPLIER} step into a density factor:
     * {@code step + 1} for non-negative steps, {@code 1 / (1 - step)} for negative ones.
     */
    public static double dustCountMultiplier() {
        // Reads the current config value, so the spec must already be loaded. Non-negative
        // examples: step 0 gives 1.0, step 1 gives 2.0, step 63 gives 64.0.
        int step = DUST_COUNT_MULTIPLIER.get();
        // The 1.0 literal makes the division floating point. For a negative step, 1 - step is at
        // least 2, so it never divides by zero. For example, step -1 gives 1 / (1 - (-1)) = 0.5,
        // and step -15 gives 1 / 16 = 0.0625.
        return step >= 0 ? step + 1.0 : 1.0 / (1 - step);
    }

    /** Reset all client-side visual settings to their defaults. */
    public static void resetToDefaults() {
        // These literals repeat the defaults passed to define in the static block. If a default
        // changes in only one place, a reset and a freshly created file will disagree.
        SHADOW_MAP_RESOLUTION.set(1024);
        SHADOW_BIAS_NORMAL.set(1.5);
        SHADOW_BIAS_SLOPE.set(0.0);
        SHADOW_SOFTNESS.set(0.3);
        MAX_SHADOWED_LIGHTS.set(2);
        LIGHT_POV_SHADOW_SETUP.set(true);
        ALBEDO_LIGHTING.set(true);
        TERRAIN_SHADOWS_ENABLED.set(true);
        BLOCK_ENTITY_SHADOWS_ENABLED.set(true);
        ENTITY_SHADOWS_ENABLED.set(true);
        PLAYER_SHADOWS_ENABLED.set(true);
        PARTICLE_SHADOWS_ENABLED.set(false);
        PARTICLE_ALBEDO_ENABLED.set(false);
        COLOR_SHADOWED_LIGHTS.set(0);
        COLOR_SHADOW_SATURATION.set(1.7);
        TRANSLUCENT_OPAQUE_SHADOWS.set(false);
        CIRCULAR_DUST_PARTICLES.set(false);
        PIXEL_SNAP_LIGHTING.set(false);
        BLOOM_ENABLED.set(true);
        BLOOM_COMPOSITE_STRENGTH.set(0.10);
        DUST_ENABLED.set(true);
        DUST_SIZE.set(0.02);
        DUST_COUNT_MULTIPLIER.set(0);
        VOLUMETRICS_ENABLED.set(false);
        VOLUMETRIC_STEPS.set(8);
        VOLUMETRIC_INTENSITY.set(0.3);
        VOLUMETRIC_NOISE.set(1.0);
        VOLUMETRIC_PIXEL_SNAP.set(false);
        LIGHT_COLOR_R.set(1.0);
        LIGHT_COLOR_G.set(0.95);
        LIGHT_COLOR_B.set(0.75);
        BRIGHTNESS_MULTIPLIER.set(2.0);
        LIGHT_PATTERN.set("default");
        USE_VIDEO_PATTERN.set(false);
        VIDEO_PATTERN.set("");
    }

    public static void register() {
        // Forge loads CLIENT configs only on the physical client and never syncs them from a
        // server, so each player's visual settings are their own. ModLoadingContext.get() resolves
        // the mod currently being loaded, so this call belongs in the mod's construction phase.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC);
    }
}
