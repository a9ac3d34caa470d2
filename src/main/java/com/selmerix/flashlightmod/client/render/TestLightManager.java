/*
 * Keeps a client-only collection of test lights, each a position, direction, cone value, range and
 * intensity, in a concurrent map keyed by random UUIDs. spawn adds one, getAll hands out the map
 * and clear empties it.
 */
package com.selmerix.flashlightmod.client.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TestLightManager {

    public record TestLight(Vec3 worldPos, Vec3 worldDir, float coneAngleCos, float range, float intensity) {}

    private static final Map<UUID, TestLight> lights = new ConcurrentHashMap<>();

    private TestLightManager() {}

    public static void spawn(Vec3 worldPos, Vec3 worldDir, float coneAngleCos, float range, float intensity) {
        // Each spawn gets a fresh random key, so two spawns with equal values are kept as separate
        // entries.
        lights.put(UUID.randomUUID(), new TestLight(worldPos, worldDir, coneAngleCos, range, intensity));
    }

    public static Map<UUID, TestLight> getAll() {
        // Returns the backing map itself, not a copy, so callers see later spawns and clears.
        return lights;
    }

    public static void clear() {
        lights.clear();
    }
}
