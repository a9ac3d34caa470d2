package com.selmerix.flashlightmod.mixin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;

import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/**
 * Job 20: every mixin of the mod is joined through the mixin config that the jar's manifest names,
 * and the MoBends arm pose keeps its rotations through its Euler-angle blend.
 */
class MixinConfigTest {

    @Test
    void mixinConfigListsEveryMixinClass() throws IOException {
        Config config;
        try (Reader in = new InputStreamReader(
                getClass().getResourceAsStream("/flashlightmod.mixins.json"), StandardCharsets.UTF_8)) {
            config = new JsonParser().parse(in);
        }
        String pkg = config.get("package");
        List<String> listed = config.get("client");
        Set<String> sources = new TreeSet<>();
        // The path is relative, so the test must run from the project root. Every file in the
        // package folder counts, minus its ".java".
        try (Stream<Path> files = Files.list(Path.of("src/main/java", pkg.replace('.', '/')))) {
            files.forEach(f -> sources.add(f.getFileName().toString().replace(".java", "")));
        }
        // Both sides are sets, so order and repeats in the "client" list do not matter.
        assertEquals(sources, new TreeSet<>(listed));
        for (String name : listed) {
            // false loads each class without running its static initialisers.
            assertDoesNotThrow(() -> Class.forName(pkg + "." + name, false, getClass().getClassLoader()), name);
        }
    }

    /** The MoBends arm blend goes through Euler angles and back; a blend of 0 must leave a turned arm as it was. */
    @Test
    void moBendsArmBlendOfZeroKeepsAnArmTurnedInPitchAndYaw() throws ReflectiveOperationException {
        Method blend = MoBendsArmPoseMixin.class.getDeclaredMethod("flashlight$blendTowardEuler",
                SmoothOrientation.class, float.class, float.class, float.class, float.class);
        blend.setAccessible(true);
        SmoothOrientation arm = new SmoothOrientation();
        // 60 degrees about y after 40 degrees about x
        float c1 = (float) Math.cos(Math.toRadians(20)), s1 = (float) Math.sin(Math.toRadians(20));
        float c2 = (float) Math.cos(Math.toRadians(30)), s2 = (float) Math.sin(Math.toRadians(30));
        // x, y, z, w of the y rotation times the x rotation, (0, s2, 0, c2) * (s1, 0, 0, c1).
        arm.set(c2 * s1, s2 * c1, -s2 * s1, c2 * c1);
        // The last argument is the blend of 0, and the anonymous subclass gives an instance to
        // invoke on.
        blend.invoke(new MoBendsArmPoseMixin<LivingEntity>() { }, arm, 1f, 1f, 1f, 0f);
        Quaternion q = arm.getSmooth();
        // abs, because q and -q are the same rotation. A dot above 0.9999 allows about 1.6 degrees
        // of drift, since cos(0.81 degrees) = 0.9999.
        float dot = Math.abs(q.x * c2 * s1 + q.y * s2 * c1 - q.z * s2 * s1 + q.w * c2 * c1);
        assertTrue(dot > 0.9999f, q.x + " " + q.y + " " + q.z + " " + q.w);
    }
}
