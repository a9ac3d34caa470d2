/*
 * Opens the mod's config screen through TestHost, acts on it by clicking widgets by label,
 * dragging sliders and scrolling, and reads back the screen dump. It then checks both the live
 * FlashlightClientConfig values and the saved flashlightmod-client.toml. Every test starts and
 * ends with the client config reset to its defaults and the screen closed, so presets are always
 * judged from the same starting point.
 */
package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 12: the config screen from the Mods list. The host starts with the default client config
 * (which matches no preset); each test goes back to it.
 */
class ConfigScreenTest {

    @BeforeEach
    void start() {
        // Resets the host before the config, so no screen or state from an earlier test is still
        // open.
        TestHost.reset();
        FlashlightClientConfig.resetToDefaults();
    }

    @AfterEach
    void restore() {
        // Closes any screen still open, even when the test fails partway.
        TestHost.type("close");
        FlashlightClientConfig.resetToDefaults();
    }

    /** Drags the slider's knob from its left end to the given fraction of its track. */
    private static String drag(String screen, String label, double fraction) {
        // widget gives {x, y, width, height}. The press is 4 px in from the left edge at
        // mid-height, and the release moves along the track, minus 4 px at each end.
        int[] w = TestHost.widget(screen, label);
        int y = w[1] + w[3] / 2;
        // Example: for a track 150 wide and fraction 5/8, 0.625 × 142 = 88.75 rounds to 89, so the
        // release lands at x + 93.
        return TestHost.lastScreen(TestHost.type("mouse " + (w[0] + 4) + " " + y,
                "release " + (w[0] + 4 + (int) Math.round(fraction * (w[2] - 8))) + " " + y));
    }


    @Test
    void tabSliderAndCycleButtonReachTheClientConfig() throws IOException {
        String screen = TestHost.type("config");
        assertTrue(screen.contains("[TransparentCycleButton] Albedo Lighting: ON"), screen);
        assertTrue(screen.contains("[slider] Shadowed Lights: 2"), screen);

        // Tabs replace the widget list: the Albedo Lighting button from the first tab is gone on
        // Experimental.
        screen = TestHost.click(screen, "Experimental");
        assertTrue(screen.contains("Coloured Shadow Lights: 0") && !screen.contains("Albedo Lighting"), screen);
        // 0 to 8: five eighths of the track is 5
        screen = drag(screen, "Coloured Shadow Lights", 5 / 8.0);
        assertTrue(screen.contains("[slider] Coloured Shadow Lights: 5"), screen);
        screen = TestHost.click(screen, "Opaque Translucent Shadows");
        assertTrue(screen.contains("Opaque Translucent Shadows: ON"), screen);

        // Only after Done are the new values checked, both in memory and in the TOML file the host
        // wrote.
        assertTrue(TestHost.click(screen, "Done").contains("screen closed"));
        assertEquals(5, FlashlightClientConfig.COLOR_SHADOWED_LIGHTS.get());
        assertEquals(true, FlashlightClientConfig.TRANSLUCENT_OPAQUE_SHADOWS.get());
        String file = Files.readString(TestHost.dir().resolve("config/flashlightmod-client.toml"));
        assertTrue(file.contains("colorShadowedLights = 5") && file.contains("translucentOpaqueShadows = true"), file);
    }

    @Test
    void aSliderWithItsOwnLabelShowsItFromTheStart() {
        TestHost.click(TestHost.type("config"), "Visuals");
        // Scrolls the list at screen point (427, 300) by -20, bringing the Dust Density slider
        // into view.
        String screen = TestHost.lastScreen(TestHost.type("scroll 427 300 -20"));
        assertTrue(screen.contains("[slider] Dust Density: Default"), screen);
    }

    @Test
    void presetsApplyTheirValuesAndOtherValuesShowCustom() {
        String screen = TestHost.type("config");
        assertTrue(screen.contains("Preset: Custom"), screen);

        // From Custom the button stands on Medium: a click goes on to High, a right-click back.
        screen = TestHost.click(screen, "Preset:");
        // Applying a preset updates both the config and the labels of the widgets already shown.
        assertTrue(screen.contains("Preset: High") && screen.contains("Shadowed Lights: 3"), screen);
        assertEquals(3, FlashlightClientConfig.MAX_SHADOWED_LIGHTS.get());
        assertEquals(true, FlashlightClientConfig.VOLUMETRICS_ENABLED.get());
        screen = TestHost.click(screen, "Preset:", "right");
        // Right-clicking steps back to Medium, which turns volumetrics off and sets 6 steps.
        assertTrue(screen.contains("Preset: Medium") && screen.contains("Shadowed Lights: 2"), screen);
        assertEquals(false, FlashlightClientConfig.VOLUMETRICS_ENABLED.get());
        assertEquals(6, FlashlightClientConfig.VOLUMETRIC_STEPS.get());

        // Softness 1.5 is in no preset
        screen = drag(screen, "Shadow Softness", 0.5);
        assertTrue(screen.contains("Shadow Softness: 1.5") && screen.contains("Preset: Custom"), screen);
        // A slider moving to a value that no preset has makes the preset label switch to Custom.
        assertEquals(1.5, FlashlightClientConfig.SHADOW_SOFTNESS.get());
    }

    @Test
    void resetRestoresTheDefaultsWithMediumOnTop() {
        // High is applied first so that the reset has visible changes to undo.
        String screen = TestHost.click(TestHost.type("config"), "Preset:");
        screen = TestHost.click(screen, "Albedo Lighting");
        // Toggling Albedo Lighting leaves the label on High.
        assertTrue(screen.contains("Preset: High") && screen.contains("Albedo Lighting: OFF"), screen);

        // Reset puts the defaults back and shows Medium, even though the defaults on their own
        // match no preset.
        screen = TestHost.click(screen, "Reset");
        assertTrue(screen.contains("Preset: Medium") && screen.contains("Albedo Lighting: ON")
                && screen.contains("Shadowed Lights: 2"), screen);
        assertEquals(true, FlashlightClientConfig.ALBEDO_LIGHTING.get());
        // Medium's values where they differ from the defaults
        assertEquals(true, FlashlightClientConfig.PARTICLE_ALBEDO_ENABLED.get());
        assertEquals(6, FlashlightClientConfig.VOLUMETRIC_STEPS.get());
    }
}
