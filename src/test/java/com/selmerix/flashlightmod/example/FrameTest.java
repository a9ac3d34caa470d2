package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.client.render.FlashlightAlbedoOverlay;
import com.selmerix.flashlightmod.client.render.FlashlightDebugRenderer;
import com.selmerix.flashlightmod.client.render.FlashlightRenderManager;
import com.selmerix.flashlightmod.client.render.FlashlightShadowMapOverlay;
import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Job 13 (the light in a frame), jobs 14 and 15 (bloom and dust in the beam), job 19 (debug views). */
class FrameTest {

    /** A floor point in the middle of the cone when looking 20 degrees down, and one far left of it. */
    private static final int CX = Host.WIDTH / 2, CY = Host.HEIGHT * 5 / 8, OUTSIDE_X = Host.WIDTH / 8;

    @Test
    void heldLightLightsItsConeOnTheFloor() throws Exception {
        TestHost.lightOn();
        BufferedImage frame = TestHost.frame("lit.png");
        int unlit = rgb(frame, OUTSIDE_X, CY);
        // Values are sums of three channels, from 0 to 765; under 70 is near black.
        assertTrue(unlit < 70, "floor outside the cone is unlit: " + unlit);
        // Lit means more than 100 above the unlit floor, not some absolute level.
        assertTrue(rgb(frame, CX, CY) > unlit + 100, "floor in the cone is lit: " + rgb(frame, CX, CY));
    }

    @Test
    void lightTurnedOffLightsNothing() throws Exception {
        TestHost.lightOn();
        TestHost.type("key");
        BufferedImage frame = TestHost.frame("off.png");
        int unlitFloor = rgb(frame, OUTSIDE_X, CY);
        // Every pixel of the frame, not only the floor, must be no brighter than the floor outside
        // the cone.
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                assertTrue(rgb(frame, x, y) <= unlitFloor, "lit pixel at " + x + "," + y);
            }
        }
    }

    @Test
    void bloomAndDustAddLightToTheBeam() throws Exception {
        TestHost.lightOn();
        TestHost.type("look 0 5");
        // The flags are shared static config, so they are saved here and put back in the finally
        // block.
        boolean bloom = FlashlightClientConfig.BLOOM_ENABLED.get(), dust = FlashlightClientConfig.DUST_ENABLED.get();
        int dustStep = FlashlightClientConfig.DUST_COUNT_MULTIPLIER.get();
        try {
            FlashlightClientConfig.BLOOM_ENABLED.set(true);
            FlashlightClientConfig.DUST_ENABLED.set(true);
            // This frame is discarded; only the later two are compared.
            TestHost.frame("dust-warmup.png");
            // A changed count step snaps the mote count at once (64 times the default here).
            FlashlightClientConfig.DUST_COUNT_MULTIPLIER.set(63);
            BufferedImage with = TestHost.frame("dust-on.png");
            FlashlightClientConfig.BLOOM_ENABLED.set(false);
            FlashlightClientConfig.DUST_ENABLED.set(false);
            BufferedImage without = TestHost.frame("dust-off.png");
            int brighter = 0;
            for (int y = 0; y < with.getHeight(); y++) {
                for (int x = 0; x < with.getWidth(); x++) {
                    int added = rgb(with, x, y) - rgb(without, x, y);
                    assertTrue(added >= 0, "bloom and dust only add light, at " + x + "," + y);
                    brighter += added > 0 ? 1 : 0;
                }
            }
            // More than 50 brighter pixels counts as visible motes and glow.
            assertTrue(brighter > 50, "pixels lit by motes and glow: " + brighter);
        } finally {
            FlashlightClientConfig.BLOOM_ENABLED.set(bloom);
            FlashlightClientConfig.DUST_ENABLED.set(dust);
            FlashlightClientConfig.DUST_COUNT_MULTIPLIER.set(dustStep);
        }
    }

    @Test
    void eachDebugViewDrawsBehindItsOwnFlag() throws Exception {
        TestHost.lightOn();
        // The test light stays where the player looked; turned away, its arrow head shows on the
        // left, and the held light's arrow runs from the lower right.
        TestHost.type("/flashlight spawn", "look 40 30");
        Minecraft.m_91087_().f_91066_.f_92063_ = true; // the debug screen (F3), which the overlays need
        boolean dust = FlashlightClientConfig.DUST_ENABLED.get();
        FlashlightClientConfig.DUST_ENABLED.set(false); // moving motes would change every frame
        try {
            BufferedImage plain = TestHost.frame("debug-off.png");
            // As after a resource reload, the arrows' frame rebuilds and allocates every GL target,
            // and no allocation may leave the arrows drawing outside the frame.
            FlashlightRenderManager.scheduleRecompile();
            BufferedImage arrows = shownWith(on -> FlashlightDebugRenderer.ENABLED = on);
            // The left third holds the test light's arrow head, and the rest holds the held
            // light's arrow.
            assertTrue(arrowPixels(plain, arrows, 0, Host.WIDTH / 3) > 20, "the test light's arrow");
            assertTrue(arrowPixels(plain, arrows, Host.WIDTH / 3, Host.WIDTH) > 20, "the held light's arrow");
            assertChanges(plain, on -> FlashlightShadowMapOverlay.ENABLED = on, "shadow-map overlay");
            assertChanges(plain, on -> FlashlightAlbedoOverlay.ENABLED = on, "albedo overlay");
        } finally {
            Minecraft.m_91087_().f_91066_.f_92063_ = false;
            FlashlightClientConfig.DUST_ENABLED.set(dust);
        }
    }

    /**
     * The flag is turned off even when the frame throws, so no view leaks into later frames.
     */
    private static BufferedImage shownWith(Consumer<Boolean> flag) throws Exception {
        flag.accept(true);
        try {
            return TestHost.frame("debug-on.png");
        } finally {
            flag.accept(false);
        }
    }

    /** Pixels in the columns that turned to an arrow's own colour: pure red, green or yellow. */
    private static int arrowPixels(BufferedImage plain, BufferedImage shown, int fromX, int toX) {
        int count = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = fromX; x < toX; x++) {
                int p = shown.getRGB(x, y) & 0xFFFFFF;
                // Only exact red, green or yellow counts, and only where the plain frame differed,
                // so those colours already in the scene add nothing.
                boolean pure = p == 0xFF0000 || p == 0x00FF00 || p == 0xFFFF00;
                count += pure && p != (plain.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
            }
        }
        return count;
    }

    private static void assertChanges(BufferedImage plain, Consumer<Boolean> flag, String view) throws Exception {
        BufferedImage shown = shownWith(flag);
        int changed = 0;
        for (int y = 0; y < plain.getHeight(); y++) {
            for (int x = 0; x < plain.getWidth(); x++) {
                // Pixels are compared by brightness sum, so a change of colour at equal brightness
                // is not counted.
                changed += rgb(shown, x, y) != rgb(plain, x, y) ? 1 : 0;
            }
        }
        assertTrue(changed > 20, view + " drawn over " + changed + " pixels");
    }

    private static int rgb(BufferedImage image, int x, int y) {
        int p = image.getRGB(x, y);
        // Alpha is ignored. For example, 0x336699 gives 51 + 102 + 153 = 306.
        return (p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF);
    }
}
