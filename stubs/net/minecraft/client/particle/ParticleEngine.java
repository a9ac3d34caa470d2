// Stand-in for Minecraft's ParticleEngine (stubs/): the particles by render type, read through the mod's accessor.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;

import com.selmerix.flashlightmod.mixin.ParticleEngineAccessor;

public class ParticleEngine implements ParticleEngineAccessor {
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();

    /** add */
    public void m_107344_(Particle particle) {
        // The particle is added at once with no cap; Minecraft queues new particles until its next
        // tick.
        particles.computeIfAbsent(particle.m_7556_(), k -> new ArrayDeque<>()).add(particle);
    }

    /** The accessor mixin's target: the private particles map. */
    @Override
    public Map<ParticleRenderType, Queue<Particle>> getParticles() {
        return particles;
    }
}
