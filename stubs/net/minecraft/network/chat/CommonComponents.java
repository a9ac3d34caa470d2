// Stand-in for Minecraft's CommonComponents (stubs/): only the members the mod calls.
package net.minecraft.network.chat;

public final class CommonComponents {

    /** OPTION_ON */
    public static final Component f_130653_ = Component.m_237115_("options.on");
    /** OPTION_OFF */
    public static final Component f_130654_ = Component.m_237115_("options.off");
    /** GUI_DONE */
    public static final Component f_130655_ = Component.m_237115_("gui.done");
    /** EMPTY */
    public static final Component f_237098_ = Component.m_237119_();

    private CommonComponents() {}

    /** optionStatus(boolean) */
    public static Component m_130666_(boolean on) {
        return on ? f_130653_ : f_130654_;
    }

    /** optionNameValue(name, value) */
    public static MutableComponent m_178393_(Component name, Component value) {
        return Component.m_237110_("options.generic_value", name, value);
    }
}
