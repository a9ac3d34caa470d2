// Stand-in for Minecraft's CommonComponents (stubs/): only the members the mod calls.
package net.minecraft.network.chat;

public final class CommonComponents {

    /** OPTION_ON */
    public static final Component f_130653_ = Component.m_237115_("options.on");
    /** OPTION_OFF */
    public static final Component f_130654_ = Component.m_237115_("options.off");

    private CommonComponents() {}

    /** optionStatus(boolean) */
    public static Component m_130666_(boolean on) {
        return on ? f_130653_ : f_130654_;
    }

}
