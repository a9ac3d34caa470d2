// Stand-in for Minecraft's Camera (stubs/): position, rotation and look/up vectors, set by the host each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0f, 0.0f, 1.0f);
    private final Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
    private final Vector3f left = new Vector3f(1.0f, 0.0f, 0.0f);
    private Entity entity;
    private boolean detached;
    private boolean initialized;

    /** The host's setup for a frame: eye position, yaw/pitch in degrees, the viewing entity, third person or not. */
    public void setup(Entity entity, Vec3 eyePosition, float yaw, float pitch, boolean detached) {
        this.entity = entity;
        this.detached = detached;
        this.initialized = true;
        m_90572_(yaw, pitch);
        // Here a detached camera stays at the given eye position. Minecraft's own setup moves a
        // third-person camera back from the entity, up to 4 blocks.
        m_90581_(eyePosition);
    }

    /** setRotation: yaw 0 looks to +Z, positive pitch looks down */
    protected void m_90572_(float yaw, float pitch) {
        this.xRot = pitch;
        this.yRot = yaw;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180.0f), pitch * ((float) Math.PI / 180.0f), 0.0f);
        forwards.set(0.0f, 0.0f, 1.0f).rotate(rotation);
        up.set(0.0f, 1.0f, 0.0f).rotate(rotation);
        left.set(1.0f, 0.0f, 0.0f).rotate(rotation);
    }

    /** setPosition */
    protected void m_90584_(double x, double y, double z) {
        m_90581_(new Vec3(x, y, z));
    }

    /** setPosition */
    protected void m_90581_(Vec3 pos) {
        this.position = pos;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getXRot (pitch) */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot (yaw) */
    public float m_90590_() {
        return yRot;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }

    /** getLookVector */
    public Vector3f m_253058_() {
        return forwards;
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return up;
    }

    /** getLeftVector */
    public Vector3f m_253059_() {
        return left;
    }

    /** getEntity */
    public Entity m_90592_() {
        return entity;
    }

    /** isDetached (third person) */
    public boolean m_90594_() {
        return detached;
    }

    /** isInitialized */
    public boolean m_90593_() {
        return initialized;
    }
}
