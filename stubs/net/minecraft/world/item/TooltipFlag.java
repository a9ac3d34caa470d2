// Stand-in for Minecraft's TooltipFlag (stubs/): normal or advanced (F3+H) tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {

    /** NORMAL */
    TooltipFlag f_256752_ = () -> false;
    /** ADVANCED */
    TooltipFlag f_256730_ = () -> true;

    /** isAdvanced() */
    boolean m_7050_();
}
