// Stand-in for Forge's ForgeCapabilities (stubs/): the capabilities the mod uses.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;

public class ForgeCapabilities {

    public static final Capability<IEnergyStorage> ENERGY = new Capability<>("IEnergyStorage");
}
