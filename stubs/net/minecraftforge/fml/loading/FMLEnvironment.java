// Stand-in for Forge's FMLEnvironment (stubs/): this program is the physical client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

    /**
     * Fixed to CLIENT here; Forge sets it from how the game was launched.
     */
    public static final Dist dist = Dist.CLIENT;
}
