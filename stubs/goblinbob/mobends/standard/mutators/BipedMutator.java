// Stand-in for MoBends' BipedMutator (stubs/): only the members the mod calls.
package goblinbob.mobends.standard.mutators;

import goblinbob.mobends.core.client.model.BendsModelPart;
import goblinbob.mobends.core.mutators.Mutator;

import net.minecraft.world.entity.LivingEntity;

public class BipedMutator<D, E extends LivingEntity, M> extends Mutator<D, E, M> {
    protected BendsModelPart leftArm;
    protected BendsModelPart rightArm;
    protected BendsModelPart leftForeArm;
    protected BendsModelPart rightForeArm;

    public BendsModelPart getLeftArm() {
        return this.leftArm;
    }

    public BendsModelPart getRightArm() {
        return this.rightArm;
    }

    public BendsModelPart getLeftForeArm() {
        return this.leftForeArm;
    }

    public BendsModelPart getRightForeArm() {
        return this.rightForeArm;
    }
}
