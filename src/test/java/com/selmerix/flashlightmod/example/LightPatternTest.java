/*
 * Writes a half-white image and an eight-frame video into a folder resource pack in the shared
 * host's folder, then renders frames and counts bright pixels on each side of the middle to check
 * that the chosen light pattern or video shapes the lit cone. Each test first renders a frame with
 * the default or static pattern as the full cone, and judges later frames against that frame's
 * per-side counts. Config values are saved first and restored in finally, since the host's state
 * is static and shared by every test in the JVM.
 */
package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: a light pattern and a video from a folder resource pack shape the light. */
class LightPatternTest {

    private static Path asset(String path) throws IOException {
        // Creates the parent folders so that ImageIO and the video encoder can write straight into
        // the pack's assets.
        Path file = TestHost.dir().resolve("resourcepacks/light_pattern_test/assets/flashlightmod/" + path);
        Files.createDirectories(file.getParent());
        return file;
    }

    /** 64x64, white on the left or the right half of the image, black on the other. */
    private static BufferedImage half(boolean left) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // With left true, columns 0 to 31 are white; with left false, x=10 gives
                // (true)==false, so it is black and only columns 32 to 63 are white.
                image.setRGB(x, y, (x < 32) == left ? 0xFFFFFF : 0);
            }
        }
        return image;
    }

    /** Renders a frame; the lit pixels left and right of its middle. */
    private static int[] sides(String name) throws IOException {
        BufferedImage image = TestHost.frame(name);
        int[] lit = new int[2];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // A pixel counts as lit when its three channels sum above 120: (50,40,31) counts,
                // while (40,40,40) does not.
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) > 120) {
                    // For an odd width, the middle column is counted on the right.
                    lit[x < image.getWidth() / 2 ? 0 : 1]++;
                }
            }
        }
        return lit;
    }

    /** Whether only the given side (0 left, 1 right) of the full cone is lit. */
    private static boolean only(int side, int[] lit, int[] full) {
        // Integer division on both sides: with full {1000,1000}, lit {600,150} passes (600>500,
        // 150<200), but lit {600,200} fails.
        return lit[side] > full[side] / 2 && lit[1 - side] < full[1 - side] / 5;
    }

    @Test
    void patternFromAFolderPackIsListedAndShapesTheLight() throws Exception {
        // The config value asserted below is this file name without .png.
        ImageIO.write(half(true), "png", asset("textures/flashlight/left_half.png").toFile());
        String saved = FlashlightClientConfig.LIGHT_PATTERN.get();
        try {
            TestHost.lightOn();
            int[] full = sides("pattern_default.png");
            String screen = TestHost.click(TestHost.type("config"), "Visuals");
            // Each click returns the screen listing after that click, so the loop cycles the
            // button at most five times and stops as soon as left_half is shown.
            for (int i = 0; i < 5 && !screen.contains("Light Pattern: left_half"); i++) {
                screen = TestHost.click(screen, "Light Pattern:");
            }
            assertTrue(screen.contains("Light Pattern: left_half"), screen);
            assertEquals("left_half", FlashlightClientConfig.LIGHT_PATTERN.get());
            TestHost.type("close");
            assertTrue(only(0, sides("pattern_left_half.png"), full), "only the left half is lit");
        } finally {
            // Runs even when an assertion fails, so the screen is closed and the pattern restored
            // before the next test.
            TestHost.type("close");
            FlashlightClientConfig.LIGHT_PATTERN.set(saved);
        }
    }

    @Test
    void videoPlaysAsThePatternAndAMissingOneFallsBackToTheStaticPattern() throws Exception {
        // At 4 frames per second, the 8 frames alternate left half (even i) and right half, about
        // 2 seconds in all.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(asset("videos/blink.mp4").toFile(), 4);
        for (int i = 0; i < 8; i++) {
            encoder.encodeImage(half(i % 2 == 0));
        }
        encoder.finish();
        boolean savedUse = FlashlightClientConfig.USE_VIDEO_PATTERN.get();
        String savedVideo = FlashlightClientConfig.VIDEO_PATTERN.get();
        try {
            TestHost.lightOn();
            int[] full = sides("video_static.png");
            FlashlightClientConfig.USE_VIDEO_PATTERN.set(true);
            FlashlightClientConfig.VIDEO_PATTERN.set("blink");
            boolean left = false, right = false;
            // Up to 30 renders about 100 ms apart, stopping early once each half has been seen lit
            // on its own.
            for (int i = 0; i < 30 && !(left && right); i++) {
                int[] lit = sides("video.png");
                left |= only(0, lit, full);
                right |= only(1, lit, full);
                Thread.sleep(100);
            }
            assertTrue(left && right, "the lit half follows the video's frames");
            FlashlightClientConfig.VIDEO_PATTERN.set("missing");
            int[] fallback = sides("video_missing.png");
            // A missing video must give the static pattern's cone within a fiftieth: full[0]=1000
            // allows 980 to 1020.
            assertEquals(full[0], fallback[0], full[0] / 50.0);
            assertEquals(full[1], fallback[1], full[1] / 50.0);
        } finally {
            FlashlightClientConfig.USE_VIDEO_PATTERN.set(savedUse);
            FlashlightClientConfig.VIDEO_PATTERN.set(savedVideo);
        }
    }
}
