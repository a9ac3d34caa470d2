package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The one example host of the test JVM (the mod's state is static, as in the game): started once
 * in a temporary folder, then driven by typed lines as a player would.
 */
public final class TestHost {

    private static Host host;
    private static Path dir;

    private TestHost() {
    }

    /**
     * Synchronized, so tests running at once still share one host and one folder.
     */
    public static synchronized Host host() {
        if (host == null) {
            try {
                dir = Files.createTempDirectory("flashlight-host");
                host = new Host(dir);
                // What start() prints goes through capture, so it still reaches the original
                // System.out.
                capture(() -> {
                    try {
                        host.start();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** The host's working folder (config/, resourcepacks/, frames). */
    public static Path dir() {
        // host() runs first so that dir is set.
        host();
        return dir;
    }

    /** Types the lines and returns what the player saw and heard. */
    public static String type(String... lines) {
        Host h = host();
        return capture(() -> {
            for (String line : lines) {
                h.handle(line);
            }
        });
    }

    /**
     * A fresh start for a test: out of the world and back, with an empty inventory and cursor, no
     * advancements, on a whole second of server time.
     */
    public static void reset() {
        type("close", "logout");
        Inventory inv = Minecraft.m_91087_().f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            inv.m_6836_(i, ItemStack.f_41583_);
        }
        inv.f_35977_ = 0;
        host.clearCursor();
        host.server().m_6846_().clearAdvancements();
        type("login", "bind use", "look 0 20");
        // Starts on a whole second of server time, so each "tick 20" holds exactly one battery drain.
        host.tick((20 - host.server().m_129921_() % 20) % 20);
    }

    /** reset(), then a flashlight in slot 0 holding a battery of the given energy; the cursor is empty. */
    public static void flashlightWithBattery(int energy) {
        reset();
        // Extracting 10000 - energy leaves the battery at the given energy: 5000 extracts 5000.
        type("give flashlight", "give battery", "energy 1 extract " + (10000 - energy), "pick 1", "click 0");
    }

    /** reset(), then a flashlight with a full battery in hand, switched on, past its 0.1 s fade-in. */
    public static void lightOn() throws InterruptedException {
        flashlightWithBattery(10000);
        type("key");
        // 200 ms is twice the 0.1 s fade-in.
        Thread.sleep(200);
    }

    /** Renders a frame into the host's folder and reads it back. */
    public static BufferedImage frame(String name) throws IOException {
        type("frame " + name);
        return ImageIO.read(dir().resolve(name).toFile());
    }

    /** The widget whose text starts with the label, as the open screen lists it: x, y, width, height. */
    public static int[] widget(String screen, String label) {
        // The pattern has no flag for multiline text, so .* stops at the end of a line. The greedy
        // .* takes the last " at x,y wxh" on the first line that matches.
        Matcher m = Pattern.compile("\\] " + Pattern.quote(label) + ".* at (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(screen);
        assertTrue(m.find(), label + " not on the screen:\n" + screen);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
    }

    /** Clicks the middle of the widget (press and release, "right" for the right button); the screen after. */
    public static String click(String screen, String label, String... button) {
        int[] w = widget(screen, label);
        // For a widget at 10,20 of 100x20, this is "60 30".
        String at = (w[0] + w[2] / 2) + " " + (w[1] + w[3] / 2);
        return lastScreen(type("mouse " + at + (button.length > 0 ? " " + button[0] : ""), "release " + at));
    }

    /** The last listing of the open screen in the output of several lines (all of it if none). */
    public static String lastScreen(String out) {
        // With no listing, lastIndexOf gives -1 and max turns it into 0, so the whole output is
        // returned.
        return out.substring(Math.max(0, out.lastIndexOf("screen: ")));
    }

    /** Runs the work and returns what it printed (what the player saw and heard). */
    public static String capture(Runnable work) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The original stream is put back in finally even if the work throws; its printed text is
        // then neither echoed nor returned.
        System.setOut(new PrintStream(out, true));
        try {
            work.run();
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        old.print(text);
        return text;
    }
}
