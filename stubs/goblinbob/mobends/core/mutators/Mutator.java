// Stand-in for MoBends' Mutator (stubs/): only the members the mod calls or reads by reflection.
package goblinbob.mobends.core.mutators;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public class Mutator<D, E extends LivingEntity, M> {
    // Read by reflection (MoBendsArmPoseMixin), in degrees.
    protected float headYaw;
    protected float headPitch;
    private final Map<E, D> data = new HashMap<>();

    public D getData(E entity) {
        return this.data.get(entity);
    }
}
