// Stand-in for Minecraft's CommonInputs (stubs/): only the members the mod calls.
package net.minecraft.client.gui.navigation;

public final class CommonInputs {
    private static final int KEY_SPACE = 32;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    private CommonInputs() {
    }

    // selected: the keys that activate a focused widget (Enter, Space, keypad Enter)
    public static boolean m_278691_(int keyCode) {
        return keyCode == KEY_ENTER || keyCode == KEY_SPACE || keyCode == KEY_KP_ENTER;
    }
}
