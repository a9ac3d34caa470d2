// Stand-in for MoBends' BipedEntityData (stubs/): only the members the mod calls.
package goblinbob.mobends.standard.data;

import goblinbob.mobends.core.client.model.BendsModelPart;

import net.minecraft.world.entity.LivingEntity;

public class BipedEntityData<E extends LivingEntity> {
    public final BendsModelPart leftArm = new BendsModelPart();
    public final BendsModelPart rightArm = new BendsModelPart();
    public final BendsModelPart leftForeArm = new BendsModelPart();
    public final BendsModelPart rightForeArm = new BendsModelPart();
}
