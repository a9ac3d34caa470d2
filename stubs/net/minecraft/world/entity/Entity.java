// Stand-in for Minecraft's Entity (stubs/): only the members the mod calls; position, rotation,
// previous-tick values, and the level it is in.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.FluidType;

public abstract class Entity {

    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    /** xo, yo, zo: position at the previous tick */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** xOld, yOld, zOld */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** yRotO, xRotO */
    public float f_19859_;
    public float f_19860_;
    /** tickCount */
    public int f_19797_;

    protected Entity(Level level) {
        this.level = level;
    }

    /** level() */
    public Level m_9236_() { return level; }

    /** Host: moves the entity to another level (e.g. on rejoin). */
    public void setLevel(Level level) { this.level = level; }

    /** getServer() */
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getUUID() */
    public UUID m_20148_() { return uuid; }

    /** setUUID(uuid) */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** position() */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** setPos(x, y, z) */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getYRot() */
    public float m_146908_() { return yRot; }

    /** getXRot() */
    public float m_146909_() { return xRot; }

    /** setYRot(deg) */
    public void m_146922_(float deg) { this.yRot = deg; }

    /** setXRot(deg): pitch, clamped to [-90, 90]. */
    public void m_146926_(float deg) { this.xRot = Mth.m_14036_(deg, -90f, 90f); }

    /** getEyeHeight() */
    public float m_20192_() { return 0.0f; }

    /** getEyePosition() */
    public Vec3 m_146892_() { return new Vec3(x, y + m_20192_(), z); }

    /** getEyePosition(partialTick) */
    public Vec3 m_20299_(float pt) {
        return new Vec3(Mth.m_14139_(pt, f_19854_, x), Mth.m_14139_(pt, f_19855_, y) + m_20192_(), Mth.m_14139_(pt, f_19856_, z));
    }

    /** getViewVector(partialTick) */
    public Vec3 m_20252_(float pt) {
        float pitch = pt == 1.0f ? xRot : Mth.m_14179_(pt, f_19860_, xRot);
        float yaw = pt == 1.0f ? yRot : Mth.m_14179_(pt, f_19859_, yRot);
        return Vec3.m_82498_(pitch, yaw);
    }

    /** getDeltaMovement() */
    public Vec3 m_20184_() { return Vec3.f_82478_; }

    /** Width and height of the entity's box. */
    protected float width() { return 0.6f; }
    protected float height() { return 1.8f; }

    /** getBoundingBox() */
    public AABB m_20191_() {
        // Every entity here is 0.6 wide and 1.8 high whatever its kind; in Minecraft the box comes
        // from the entity type's dimensions.
        double w = width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + height(), z + w);
    }

    /** getBoundingBoxForCulling() */
    public AABB m_6921_() { return m_20191_(); }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isInvisible() */
    public boolean m_20145_() { return false; }

    /** isInWater() */
    public boolean m_20069_() { return false; }

    /** Forge: whether the entity is in a fluid type passing the test (fluid type, height); no fluids here. */
    public boolean isInFluidType(BiPredicate<FluidType, Double> predicate) { return false; }

    /** Forge: whether the entity can swim in the fluid type. */
    public boolean canSwimInFluidType(FluidType type) { return false; }

    /** isCrouching() */
    public boolean m_6047_() { return false; }

    /** isSpectator() */
    public boolean m_5833_() { return false; }

    /** sendSystemMessage(text): entities other than players ignore it. */
    public void m_213846_(Component text) {}

    /** getName() */
    public Component m_7755_() { return Component.m_237113_(getClass().getSimpleName()); }

    /** createCommandSourceStack(): permission level 0. */
    public CommandSourceStack m_20203_() {
        // Always level 0, even for players; Minecraft uses the entity's permission level, so an
        // operator's source ranks higher.
        return new CommandSourceStack(this, 0);
    }

    /** tick(): remembers the previous position and rotation, counts ticks. */
    public void m_8119_() {
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
    }
}
