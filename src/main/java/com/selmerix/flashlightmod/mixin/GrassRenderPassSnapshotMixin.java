/*
 * After the optional Shortgrass grass pass renders, its section mesh cache is read by reflection
 * and published to GrassShadowSnapshot. Each entry holds the section's block origin, its two
 * vertex buffers, its bounds and an iris flag. Reflection handles are resolved lazily and cached
 * in static fields: the cache method on first use, and the mesh fields from the first cache value
 * seen. While the hook is working, each call publishes a list, which is empty when the cache is
 * missing, of another map type or has no usable meshes. The first failure sets a permanent broken
 * flag and publishes an empty list.
 */
package com.selmerix.flashlightmod.mixin;

import com.selmerix.flashlightmod.compat.GrassShadowSnapshot;
import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional Shortgrass compatibility hook. Snapshots the Shortgrass mesh cache after its
 * grass render pass so flashlight grass shadows can use it.
 */
@Pseudo
@Mixin(targets = "com.leonardoinc22.shortgrass.client.render.GrassRenderPass", remap = false)
public class GrassRenderPassSnapshotMixin {

    /**
     * These reflective handles are static and shared by every call; once set, they are reused
     * instead of being looked up again.
     */
    private static Method flashlight$meshesMethod;
    private static Field flashlight$bufferField;
    private static Field flashlight$plantBufferField;
    private static Field flashlight$boundsField;
    private static Field flashlight$irisModeField;
    private static boolean flashlight$methodReady;
    /**
     * Never reset once set, so one failure disables snapshotting for the rest of the session.
     */
    private static boolean flashlight$broken;

    @Inject(method = "render", at = @At("TAIL"), remap = false, require = 0)
    private static void flashlight$snapshotAfterRender(CallbackInfo ci) {
        try {
            // Once broken, the hook returns without publishing anything further.
            if (flashlight$broken) return;
            if (!flashlight$methodReady) {
                Class<?> cacheClass = Class.forName("com.leonardoinc22.shortgrass.client.render.GrassSectionCache");
                flashlight$meshesMethod = cacheClass.getDeclaredMethod("meshes");
                flashlight$meshesMethod.setAccessible(true);
                flashlight$methodReady = true;
            }

            // A null receiver works because the cache accessor is invoked as a static method; an
            // instance method here would throw and trip the catch.
            Object rawMeshes = flashlight$meshesMethod.invoke(null);
            if (!(rawMeshes instanceof Long2ObjectOpenHashMap<?> cache)) {
                GrassShadowSnapshot.publish(Collections.emptyList());
                return;
            }
            if (cache.isEmpty()) {
                GrassShadowSnapshot.publish(Collections.emptyList());
                return;
            }

            // Field handles come from the first value's class, so every later mesh is assumed to
            // share it. A value of another class makes Field.get throw, which marks the hook
            // broken.
            if (flashlight$bufferField == null) {
                Object sample = cache.values().iterator().next();
                Class<?> meshClass = sample.getClass();
                flashlight$bufferField = meshClass.getDeclaredField("buffer");
                flashlight$plantBufferField = meshClass.getDeclaredField("plantBuffer");
                flashlight$boundsField = meshClass.getDeclaredField("bounds");
                flashlight$irisModeField = meshClass.getDeclaredField("irisMode");
                flashlight$bufferField.setAccessible(true);
                flashlight$plantBufferField.setAccessible(true);
                flashlight$boundsField.setAccessible(true);
                flashlight$irisModeField.setAccessible(true);
            }

            List<GrassShadowSnapshot.Entry> entries = new ArrayList<>(cache.size());
            // The fast iterator may reuse one entry object, so the key and value are read
            // immediately inside each iteration.
            var iterator = Long2ObjectMaps.fastIterator((Long2ObjectMap<Object>) cache);
            while (iterator.hasNext()) {
                var e = iterator.next();
                Object mesh = e.getValue();
                VertexBuffer buffer = (VertexBuffer) flashlight$bufferField.get(mesh);
                VertexBuffer plantBuffer = (VertexBuffer) flashlight$plantBufferField.get(mesh);
                // A mesh with neither buffer has nothing to draw and is left out; a mesh with one
                // null buffer is still published with that null.
                if (buffer == null && plantBuffer == null) {
                    continue;
                }
                AABB bounds = (AABB) flashlight$boundsField.get(mesh);
                if (bounds == null) {
                    continue;
                }
                boolean irisMode = flashlight$irisModeField.getBoolean(mesh);

                long key = e.getLongKey();
                // The packed section key is split into section coordinates, and each is scaled to
                // a block origin. Example: section x 3 gives block x 48, and section x -1 gives
                // -16.
                int originX = SectionPos.m_123223_(SectionPos.m_123213_(key));
                int originY = SectionPos.m_123223_(SectionPos.m_123225_(key));
                int originZ = SectionPos.m_123223_(SectionPos.m_123230_(key));
                entries.add(new GrassShadowSnapshot.Entry(originX, originY, originZ, buffer, plantBuffer, bounds, irisMode));
            }
            GrassShadowSnapshot.publish(entries);
        } catch (Throwable t) {
            flashlight$broken = true;
            GrassShadowSnapshot.publish(Collections.emptyList());
        }
    }
}
