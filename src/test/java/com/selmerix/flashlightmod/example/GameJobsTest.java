/*
 * Plays jobs 1 to 11 through TestHost's typed command lines, each from a fresh or battery-primed
 * host, and checks the printed output, static flashlight state, files and rendered frames. Each
 * test includes a single step that should fail or do nothing, such as giving an unknown item,
 * toggling without a battery or charging by 0. Where a job depends on a config flag, that flag is
 * restored in finally.
 */
package com.selmerix.flashlightmod.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonFormat;
import com.selmerix.flashlightmod.client.render.TestLightManager;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.event.FlashlightToggleHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 11 of shared/JOBS.md, each played from the start with typed lines, one harmless mistake each. */
class GameJobsTest {

    private static UUID playerId() {
        // Reads the id of the client-side player, which is the key used by
        // FlashlightToggleHandler's state.
        return Minecraft.m_91087_().f_91074_.m_20148_();
    }

    private static Config json(String path) {
        try (InputStream in = GameJobsTest.class.getResourceAsStream(path)) {
            // Reads a classpath resource with night-config's JSON parser, turning I/O failures
            // into an unchecked exception so that tests need no throws clause.
            return JsonFormat.minimalInstance().createParser().parse(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void job1ModLoads() {
        TestHost.reset();
        String out = TestHost.type("give flashlight", "give battery", "give torch");
        assertTrue(out.contains("given 1 flashlight") && out.contains("given 1 battery"), out);
        // torch is the deliberate mistake: give only looks in the creative tab.
        assertTrue(out.contains("no such item in the creative tab: torch"), out);
        Config sounds = json("/assets/flashlightmod/sounds.json");
        for (String sound : List.of("flashlight_toggle", "battery_dead")) {
            assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("flashlightmod", sound)), sound);
            // Passing a one-element list makes night-config treat the sound name as a single key
            // and not split it on dots.
            assertTrue(sounds.contains(List.of(sound)), sound);
        }
        // Both config files are written to the host directory at startup, before any job touches a
        // setting.
        assertTrue(Files.exists(TestHost.dir().resolve("config/flashlightmod-common.toml")));
        assertTrue(Files.exists(TestHost.dir().resolve("config/flashlightmod-client.toml")));
    }

    @Test
    void job2ToggleWithEitherKeyInEitherHand() {
        TestHost.reset();
        String out = TestHost.type("give flashlight", "key");
        // Without a battery the toggle fails with a message but no sound.
        assertTrue(out.contains("[actionbar] The flashlight has no battery") && !out.contains("[sound]"), out);

        TestHost.flashlightWithBattery(10000);
        out = TestHost.type("key", "inv");
        assertTrue(out.contains("[sound] flashlightmod:flashlight_toggle"), out);
        assertTrue(out.contains("[advancement] There Is Light"), out);
        assertTrue(out.contains("[actionbar] Flashlight on") && out.contains("flashlight on (model on=1.0)"), out);

        out = TestHost.type("bind r", "use", "swap", "key");
        // Splitting on the tag and subtracting one counts the messages: exactly one of the rebind,
        // use, swap and key inputs produces a message, and it reports off.
        assertEquals(1, out.split("\\[actionbar]").length - 1, out);
        assertTrue(out.contains("[actionbar] Flashlight off"), out);
        out = TestHost.type("key");
        assertTrue(out.contains("[actionbar] Flashlight on"), out);
        assertTrue(FlashlightToggleHandler.isFlashlightOn(playerId()));
        // The light was turned on again while held in the off hand, so "off" is recorded as the
        // hand side.
        assertEquals("off", FlashlightToggleHandler.getFlashlightHandSide(playerId()));
    }

    @Test
    void job3InsertEjectAndDisplaceBattery() {
        TestHost.reset();
        // The first click 0 uses an empty cursor on a flashlight with no battery, so nothing
        // happens. Then the full battery from slot 2 is inserted, and the 5000 FE battery from
        // slot 1 is clicked in, displacing the full one onto the cursor.
        String out = TestHost.type("give flashlight", "give battery", "energy 1 extract 5000", "give battery",
                "click 0", "pick 2", "click 0", "pick 1", "click 0");
        assertTrue(out.endsWith("""
                  *0: 1 flashlightmod:flashlight off (model on=0.0) battery 5000
                  cursor: 1 flashlightmod:battery energy 10000
                """), out);
        // pick 1 places the full battery into the now-empty slot 1, and clicking with an empty
        // cursor ejects the 5000 FE battery.
        out = TestHost.type("pick 1", "click 0");
        assertTrue(out.endsWith("""
                  *0: 1 flashlightmod:flashlight off (model on=0.0) no battery
                   1: 1 flashlightmod:battery energy 10000
                  cursor: 1 flashlightmod:battery energy 5000
                """), out);
    }

    @Test
    void job4DrainAndDeadBattery() {
        // 15 FE is one and a half seconds at 10 FE per second, so after one second 5 FE remain and
        // the next second empties the battery.
        TestHost.flashlightWithBattery(15);
        String out = TestHost.type("key", "tick 20", "inv");
        // At 5 of 10000 FE the low-battery flicker may blank the model (on=2.0) in this tick.
        assertTrue(out.matches("(?s).*flashlight on \\(model on=[12]\\.0\\) battery 5\\b.*"), out);
        out = TestHost.type("tick 20", "inv");
        assertTrue(out.contains("[sound] flashlightmod:battery_dead"), out);
        assertTrue(out.contains("[actionbar] The battery ran out"), out);
        assertTrue(out.contains("flashlight off (model on=0.0) battery 0"), out);
        // Toggling with an empty but present battery gives its own message, again with no sound.
        out = TestHost.type("key");
        assertTrue(out.contains("[actionbar] The battery is empty") && !out.contains("[sound]"), out);
    }

    @Test
    void job5AutoOffWhenNotHeld() {
        FlashlightConfig.AUTO_OFF_ON_SLOT_CHANGE.set(true);
        try {
            TestHost.flashlightWithBattery(10000);
            TestHost.type("key");
            String out = TestHost.type("slot 3", "tick", "inv");
            // Auto-off is silent: no sound and no action bar message.
            assertFalse(out.contains("[sound]") || out.contains("[actionbar]"), out);
            assertTrue(out.contains("0: 1 flashlightmod:flashlight off"), out);
            assertFalse(FlashlightToggleHandler.isFlashlightOn(playerId()));
        } finally {
            FlashlightConfig.AUTO_OFF_ON_SLOT_CHANGE.set(false);
        }
    }

    @Test
    void job6RejoinRestoresOrTurnsOff() {
        TestHost.flashlightWithBattery(10000);
        TestHost.type("key", "logout");
        // Logging out clears the on-state kept for the player.
        assertFalse(FlashlightToggleHandler.isFlashlightOn(playerId()));
        String out = TestHost.type("login", "inv");
        assertTrue(out.contains("flashlight on (model on=1.0)"), out);
        assertTrue(FlashlightToggleHandler.isFlashlightOn(playerId()));

        // Ejecting the battery before rejoining makes the rejoin turn the light off.
        out = TestHost.type("click 0", "logout", "login", "inv");
        assertTrue(out.contains("flashlight off (model on=0.0) no battery"), out);
        assertFalse(FlashlightToggleHandler.isFlashlightOn(playerId()));
    }

    @Test
    void job7ChargeCommand() {
        TestHost.reset();
        String out = TestHost.type("/chargeflashlight");
        assertTrue(out.contains("[error] You are not holding a flashlight"), out);
        TestHost.flashlightWithBattery(1000);
        // 1000 + 500 = 1500. An amount of 0 is rejected by the argument's lower bound of 1, so the
        // battery stays at 1500.
        out = TestHost.type("/chargeflashlight 500", "/chargeflashlight 0", "inv");
        assertTrue(out.contains("[feedback] Battery charged to 1500 / 10000 FE"), out);
        assertTrue(out.contains("[error] Integer must not be less than 1, found 0"), out);
        assertTrue(out.contains("battery 1500"), out);
        // With no amount given, the battery is charged to full capacity.
        out = TestHost.type("/chargeflashlight");
        assertTrue(out.contains("[feedback] Battery charged to 10000 / 10000 FE"), out);
    }

    @Test
    void job8TestLight() throws IOException {
        TestHost.reset();
        long before = brightness("job8-before.png");
        // "/flashlight" without a subcommand is the deliberate mistake.
        String out = TestHost.type("/flashlight", "/flashlight spawn");
        assertTrue(out.contains("[error] Unknown or incomplete command"), out);
        assertTrue(out.contains("[feedback] Test light spawned"), out);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        TestLightManager.TestLight light = TestLightManager.getAll().values().iterator().next();
        // reset cleared earlier lights, so exactly one must exist after the spawn.
        assertEquals(1, TestLightManager.getAll().size());
        assertEquals(0, light.worldPos().m_82554_(player.m_146892_()), 1e-6);
        assertEquals(0, light.worldDir().m_82554_(player.m_20252_(1.0f)), 1e-6);
        // Integer maths: if the earlier frame sums to 1,000,000, the later one has to exceed
        // 1,100,000.
        assertTrue(brightness("job8-after.png") > before * 11 / 10, "the test light lights the scene");
    }

    /** Sum of the brightness of a frame's pixels. */
    private static long brightness(String name) throws IOException {
        // The frame command writes the PNG into the host directory, and it is read back from
        // there.
        TestHost.type("frame " + name);
        BufferedImage image = ImageIO.read(TestHost.dir().resolve(name).toFile());
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Each pixel adds its R + G + B, from 0 to 765.
                sum += ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
            }
        }
        return sum;
    }

    @Test
    void job9Tooltips() {
        TestHost.reset();
        String out = TestHost.type("give flashlight", "give battery", "tooltip 0", "tooltip 1");
        assertTrue(out.contains("""
                  Flashlight
                  Status: Off (red)
                  No battery (red)
                  Right-click a battery onto it to insert; right-click with an empty cursor to eject (dark_gray)
                  image: FlashlightBatteryClientTooltip 20x26
                  Battery
                  Energy: 10000 / 10000 FE (gold)
                  Charge: 100% (green)
                """), out);
        // A full battery has no bar.
        assertFalse(out.contains("bar:"), out);
        // 10000 - 8200 leaves 1800 FE, or 18%. The battery is then inserted and the light turned
        // on, which empties slot 1.
        out = TestHost.type("energy 1 extract 8200", "tooltip 1", "pick 1", "click 0", "key", "tooltip 0", "tooltip 1");
        // For 18%, 13 × 0.18 = 2.34 gives a bar 2 wide.
        assertTrue(out.contains("""
                  Energy: 1800 / 10000 FE (gold)
                  Charge: 18% (red)
                  bar: width 2 of 13, colour #FF5B00
                """), out);
        assertTrue(out.contains("""
                  Status: On (green)
                  Battery: 18% (1800 FE) (yellow)
                """), out);
        assertTrue(out.endsWith("slot 1 is empty\n"), out);
    }

    @Test
    void job10EnergyStorageForOtherMods() {
        TestHost.reset();
        // The battery gives up 4000, leaving 6000. Of the 99999 offered it only accepts the 4000
        // room left. The 20000 request is capped at the 10000 stored. Slot 0, the flashlight,
        // exposes no energy storage at all.
        String out = TestHost.type("give flashlight", "give battery", "energy 1 extract 4000",
                "energy 1 receive 99999", "energy 1 extract 20000", "energy 0 receive 10", "inv");
        assertTrue(out.contains("""
                extract 4000, stored 6000 of 10000
                receive 4000, stored 10000 of 10000
                extract 10000, stored 0 of 10000
                slot 0 has no energy storage
                """), out);
        assertTrue(out.contains("1: 1 flashlightmod:battery energy 0"), out);
    }

    @Test
    void job11ModelPropertyOn() throws InterruptedException {
        // 100 FE is low enough that the low-battery flicker shows up while the light is on.
        TestHost.flashlightWithBattery(100);
        assertTrue(TestHost.type("inv").contains("(model on=0.0)"));
        TestHost.type("key");
        boolean lit = false, blanked = false;
        // The flicker is random, so the inventory is polled up to 200 times, 50 ms apart (about 10
        // seconds), until both on=1.0 and on=2.0 have been seen.
        for (int i = 0; i < 200 && !(lit && blanked); i++) {
            String out = TestHost.type("inv");
            lit |= out.contains("(model on=1.0)");
            blanked |= out.contains("(model on=2.0)");
            Thread.sleep(50);
        }
        assertTrue(lit && blanked, "the low battery flicker blanks the model now and then");

        List<Config> overrides = json("/assets/flashlightmod/models/item/flashlight.json").get("overrides");
        assertEquals("flashlightmod:item/flashlight_on", model(overrides, 1));
        // At 2.0 the override list falls back to the plain model, which is how the flicker makes
        // the lit model go blank.
        assertEquals("flashlightmod:item/flashlight", model(overrides, 2));
        // At 0.0 no override matches, so the base model in the item file is used.
        assertEquals(null, model(overrides, 0));
        assertNotNull(GameJobsTest.class.getResource("/assets/flashlightmod/models/item/flashlight_on.json"));
    }

    /** The model an item override list picks for a value of `on`, as vanilla does (the last match wins). */
    private static String model(List<Config> overrides, float on) {
        String model = null;
        for (Config override : overrides) {
            // Predicate thresholds are minimums. For example, with thresholds 1 and 2 in that
            // order, a value of 2 matches both and the later one wins, while 1.5 matches only the
            // first.
            if (on >= override.<Number>get("predicate.on").floatValue()) {
                model = override.get("model");
            }
        }
        return model;
    }
}
