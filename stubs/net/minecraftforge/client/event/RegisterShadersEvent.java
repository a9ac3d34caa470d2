// Stand-in for Forge's RegisterShadersEvent (stubs/): posted on the mod bus on each resource load.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {

    private final ResourceManager resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    /** Keeps the shader and hands it to onLoaded right away. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        // Forge runs onLoaded only after every shader in the reload has loaded.
        onLoaded.accept(shader);
    }

    /** The shaders registered, so the host can close them on the next reload. */
    public List<ShaderInstance> getShaders() {
        return Collections.unmodifiableList(shaders);
    }
}
