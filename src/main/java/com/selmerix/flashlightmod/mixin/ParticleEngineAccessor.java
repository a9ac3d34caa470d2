package com.selmerix.flashlightmod.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for ParticleEngine's private particle map, so particles near a light can be drawn
 * into the shadow and albedo passes.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    /**
     * The target field is named by this string and not by the method name, so it must match
     * ParticleEngine's field.
     */
    @Accessor("particles")
    Map<ParticleRenderType, Queue<Particle>> getParticles();
}
