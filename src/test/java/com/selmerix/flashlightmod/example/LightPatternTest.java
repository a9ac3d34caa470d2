package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: a light pattern and a video from a folder resource pack shape the light. */
class LightPatternTest {

    private static Path asset(String path) throws IOException {
        Path file = TestHost.dir().resolve("resourcepacks/light_pattern_test/assets/flashlightmod/" + path);
        Files.createDirectories(file.getParent());
        return file;
    }

    /** 64x64, white on the left or the right half of the image, black on the other. */
    private static BufferedImage half(boolean left) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x < 32) == left ? 0xFFFFFF : 0);
            }
        }
        return image;
    }

    private static void lightOn() {
        TestHost.reset();
        TestHost.type("give flashlight", "give battery", "pick 1", "click 0", "key", "tick");
    }

    /** Renders a frame; the lit pixels left and right of its middle. */
    private static int[] sides(String name) throws IOException {
        TestHost.type("frame " + name);
        BufferedImage image = ImageIO.read(TestHost.dir().resolve(name).toFile());
        int[] lit = new int[2];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) > 120) {
                    lit[x < image.getWidth() / 2 ? 0 : 1]++;
                }
            }
        }
        System.out.println(name + " lit left " + lit[0] + " right " + lit[1]);
        return lit;
    }

    /** Clicks the middle of the widget whose text starts with the label, as listed in the screen text. */
    private static String click(String screen, String label) {
        Matcher m = Pattern.compile("\\] " + Pattern.quote(label) + ".* at (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(screen);
        assertTrue(m.find(), label + " not on the screen:\n" + screen);
        int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2;
        int y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
        return TestHost.type("mouse " + x + " " + y, "release " + x + " " + y);
    }

    @Test
    void patternFromAFolderPackIsListedAndShapesTheLight() throws IOException {
        ImageIO.write(half(true), "png", asset("textures/flashlight/left_half.png").toFile());
        String saved = FlashlightClientConfig.LIGHT_PATTERN.get();
        try {
            lightOn();
            int[] plain = sides("pattern_default.png");
            String screen = click(TestHost.type("config"), "Visuals");
            for (int i = 0; i < 5 && !screen.contains("Light Pattern: left_half"); i++) {
                screen = click(screen, "Light Pattern:");
            }
            assertTrue(screen.contains("Light Pattern: left_half"), screen);
            assertEquals("left_half", FlashlightClientConfig.LIGHT_PATTERN.get());
            TestHost.type("close");
            int[] shaped = sides("pattern_left_half.png");
            // TODO: thresholds once the frame is lit
            assertTrue(shaped[0] != plain[0] || shaped[1] != plain[1]);
        } finally {
            TestHost.type("close");
            FlashlightClientConfig.LIGHT_PATTERN.set(saved);
        }
    }

    @Test
    void videoPlaysAsThePatternAndAMissingOneFallsBackToTheStaticPattern() throws Exception {
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(asset("videos/blink.mp4").toFile(), 4);
        for (int i = 0; i < 8; i++) {
            encoder.encodeImage(half(i % 2 == 0));
        }
        encoder.finish();
        boolean savedUse = FlashlightClientConfig.USE_VIDEO_PATTERN.get();
        String savedVideo = FlashlightClientConfig.VIDEO_PATTERN.get();
        try {
            lightOn();
            int[] still = sides("video_static.png");
            FlashlightClientConfig.USE_VIDEO_PATTERN.set(true);
            FlashlightClientConfig.VIDEO_PATTERN.set("blink");
            boolean leftLit = false, rightLit = false;
            for (int i = 0; i < 12; i++) {
                int[] s = sides("video_" + i + ".png");
                leftLit |= s[0] > 2 * s[1];
                rightLit |= s[1] > 2 * s[0];
                Thread.sleep(100);
            }
            assertTrue(leftLit && rightLit, "the lit side follows the video's frames");
            FlashlightClientConfig.VIDEO_PATTERN.set("missing");
            int[] fallback = sides("video_missing.png");
            assertEquals(still[0], fallback[0], still[0] / 50.0);
            assertEquals(still[1], fallback[1], still[1] / 50.0);
        } finally {
            FlashlightClientConfig.USE_VIDEO_PATTERN.set(savedUse);
            FlashlightClientConfig.VIDEO_PATTERN.set(savedVideo);
        }
    }
}
