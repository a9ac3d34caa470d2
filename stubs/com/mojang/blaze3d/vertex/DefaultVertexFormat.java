// Stand-in for Minecraft's DefaultVertexFormat (stubs/): only the formats the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /** BLOCK */
    public static final VertexFormat f_85811_ = new VertexFormat(
            List.of("Position", "Color", "UV0", "UV2", "Normal"), new int[] {3, 4, 2, 2, 3});
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat(
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"), new int[] {3, 4, 2, 2, 2, 3});
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat(
            List.of("Position", "Color"), new int[] {3, 4});
}
