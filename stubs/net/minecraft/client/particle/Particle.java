// Stand-in for Minecraft's Particle (stubs/): position and box; vanilla particle types are not rebuilt.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        // Minecraft's default 0.2 by 0.2 box at the position; nothing here moves it when the
        // position changes.
        this.bb = new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
    }

    /** render */
    public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTick);

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** getBoundingBox */
    public AABB m_107277_() {
        return bb;
    }

    /** Forge: getPos */
    public Vec3 getPos() {
        return new Vec3(f_107212_, f_107213_, f_107214_);
    }

    /** Forge: shouldCull */
    public boolean shouldCull() {
        return true;
    }
}
