// Stand-in for Forge's FluidType (stubs/): a type token only; no fluids are simulated here.
package net.minecraftforge.fluids;

/**
 * Empty here; Forge's FluidType carries the fluid's properties.
 */
public class FluidType {
}
