// Stand-in for MoBends' EntityBender (stubs/): only the members the mod calls. MoBends is not here.
package goblinbob.mobends.core.bender;

import goblinbob.mobends.core.mutators.Mutator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public class EntityBender<T extends LivingEntity> {
    private final Map<LivingEntityRenderer<?, ?>, Mutator<?, ?, ?>> mutators = new HashMap<>();

    public Mutator<?, ?, ?> getMutator(LivingEntityRenderer<?, ?> renderer) {
        return this.mutators.get(renderer);
    }
}
