// Stand-in for Minecraft's VertexFormat (stubs/): attribute names and sizes, used to bind shader attributes.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.lwjgl.opengl.GL11;

public class VertexFormat {
    private final List<String> attributeNames;
    private final int[] componentCounts;

    /** names[i] has counts[i] components (e.g. Position 3, Color 4, UV0 2). */
    public VertexFormat(List<String> attributeNames, int[] componentCounts) {
        this.attributeNames = List.copyOf(attributeNames);
        this.componentCounts = componentCounts.clone();
    }

    public List<String> attributeNames() {
        return attributeNames;
    }

    public int componentCount(int index) {
        return componentCounts[index];
    }

    public enum Mode {
        /**
         * These are GL lines here, while Minecraft's LINES and LINE_STRIP draw as triangles.
         */
        LINES(GL11.GL_LINES),
        LINE_STRIP(GL11.GL_LINE_STRIP),
        DEBUG_LINES(GL11.GL_LINES),
        DEBUG_LINE_STRIP(GL11.GL_LINE_STRIP),
        TRIANGLES(GL11.GL_TRIANGLES),
        TRIANGLE_STRIP(GL11.GL_TRIANGLE_STRIP),
        TRIANGLE_FAN(GL11.GL_TRIANGLE_FAN),
        QUADS(GL11.GL_TRIANGLES);

        /** asGLMode */
        public final int f_166946_;

        Mode(int glMode) {
            this.f_166946_ = glMode;
        }
    }
}
