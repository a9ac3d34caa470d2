// Stand-in for Minecraft's ClickAction (stubs/): left (PRIMARY) or right (SECONDARY) click.
package net.minecraft.world.inventory;

public enum ClickAction {

    PRIMARY,
    SECONDARY
}
