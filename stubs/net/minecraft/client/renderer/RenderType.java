// Stand-in for Minecraft's RenderType (stubs/): the chunk layers the mod names; their render state is not rebuilt.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** cutoutMipped */
    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    /** cutout */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** setupRenderState: vanilla sets shader, textures and GL state here; nothing is set in this stand-in */
    public void m_110185_() {
    }

    /** clearRenderState */
    public void m_110188_() {
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
