// Stand-in for Minecraft's Items (stubs/): only AIR, the item of an empty stack.
package net.minecraft.world.item;

public final class Items {

    /** AIR */
    public static final Item f_41852_ = new Item(new Item.Properties());

    private Items() {}
}
