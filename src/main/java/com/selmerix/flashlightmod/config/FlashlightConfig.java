/*
 * Declares the gameplay flashlight settings as one Forge config spec: battery capacity, energy
 * drain, beam cone and range, and two usage switches. The static block defines each entry in a
 * single section and builds SPEC, which register() hands to Forge. The DEFAULT_ constants supply
 * the defaults for the numeric entries.
 */
package com.selmerix.flashlightmod.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Common flashlight configuration — battery capacity, energy use, beam shape and usage rules.
 */
public class FlashlightConfig {

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public  static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue    MAX_ENERGY;
    public static final ForgeConfigSpec.IntValue    ENERGY_PER_SECOND;
    public static final ForgeConfigSpec.DoubleValue CONE_HALF_ANGLE_DEG;
    public static final ForgeConfigSpec.DoubleValue  BEAM_RANGE;

    /** Whether the flashlight needs a battery inserted with charge to turn on. */
    public static final ForgeConfigSpec.BooleanValue REQUIRE_BATTERY_TO_FUNCTION;

    /** Automatically turns flashlights off when they are no longer held. */
    public static final ForgeConfigSpec.BooleanValue AUTO_OFF_ON_SLOT_CHANGE;

    /**
     * These defaults feed the defineInRange calls below, so other code can name the same numbers
     * without reading the config.
     */
    public static final int    DEFAULT_MAX_ENERGY        = 10000;
    public static final int    DEFAULT_ENERGY_PER_SECOND = 10;
    public static final double DEFAULT_CONE_HALF_ANGLE   = 25.0;
    public static final double DEFAULT_BEAM_RANGE        = 24.0;

    static {
        BUILDER.push("Flashlight Config");

        MAX_ENERGY = BUILDER
            .comment("Maximum energy capacity of the battery (in FE).",
                     "Changing this affects all batteries. existing batteries store at most the new maximum.")
            .translation("config.flashlightmod.maxEnergy")
            .defineInRange("maxEnergy", DEFAULT_MAX_ENERGY, 1000, 100000);

        // At the defaults, a full battery lasts 10000 / 10 = 1000 seconds of on time. At the
        // maximum drain of 2000, the minimum capacity of 1000 lasts half a second.
        ENERGY_PER_SECOND = BUILDER
            .comment("Energy consumed per second when the flashlight is on (in FE/s).")
            .translation("config.flashlightmod.energyPerSecond")
            .defineInRange("energyPerSecond", DEFAULT_ENERGY_PER_SECOND, 1, 2000);

        // The value is measured from the beam axis to its edge. The default of 25 gives a cone 50
        // degrees wide, and the upper bound of 90 gives a full 180-degree spread.
        CONE_HALF_ANGLE_DEG = BUILDER
            .comment("Half-angle of the flashlight beam cone in degrees.")
            .translation("config.flashlightmod.coneHalfAngleDeg")
            .defineInRange("coneHalfAngleDeg", DEFAULT_CONE_HALF_ANGLE, 1.0, 90.0);

        BEAM_RANGE = BUILDER
            .comment("Maximum distance the flashlight illuminates in blocks.")
            .translation("config.flashlightmod.beamRange")
            .defineInRange("beamRange", DEFAULT_BEAM_RANGE, 5.0, 128.0);

        REQUIRE_BATTERY_TO_FUNCTION = BUILDER
            .comment("Whether the flashlight needs a battery inserted (with charge) to turn on.")
            .translation("config.flashlightmod.requireBatteryToFunction")
            .define("requireBatteryToFunction", true);

        AUTO_OFF_ON_SLOT_CHANGE = BUILDER
            .comment("Automatically turns the flashlight off when it is no longer held.")
            .translation("config.flashlightmod.autoOffOnSlotChange")
            .define("autoOffOnSlotChange", false);

        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    public static void register() {
        // Forge loads COMMON configs on both the client and the server, and does not sync them
        // between the two.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
    }
}
