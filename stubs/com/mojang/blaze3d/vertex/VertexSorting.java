// Stand-in for Minecraft's VertexSorting (stubs/): only the member the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** DISTANCE_TO_ORIGIN */
    VertexSorting f_276450_ = new VertexSorting() { };
}
