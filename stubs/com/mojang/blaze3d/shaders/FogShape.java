// Stand-in for Minecraft's FogShape (stubs/): only the members the mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    /** getIndex */
    public int m_202324_() {
        return index;
    }
}
