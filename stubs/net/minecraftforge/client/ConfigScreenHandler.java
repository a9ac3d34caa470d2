// Stand-in for Forge's ConfigScreenHandler (stubs/): the mod's config screen factory for the Mods list.
package net.minecraftforge.client;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModLoadingContext;

public class ConfigScreenHandler {

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {}

    /** Host hook: the factory the mod registered through ModLoadingContext.registerExtensionPoint, if any. */
    public static Optional<BiFunction<Minecraft, Screen, Screen>> getScreenFactory() {
        return ModLoadingContext.get().getExtensionPoint(ConfigScreenFactory.class).map(ConfigScreenFactory::screenFunction);
    }
}
