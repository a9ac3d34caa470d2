// Stand-in for Minecraft's BufferBuilder (stubs/): collects position + colour vertices for one draw.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class BufferBuilder implements VertexConsumer {
    private float[] data = new float[7 * 64];
    private int vertexCount;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private final float[] current = {0, 0, 0, 1, 1, 1, 1};

    /**
     * The capacity is ignored: storage starts at 64 vertices and doubles as needed, unlike
     * Minecraft, which allocates a buffer of that size.
     */
    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertexCount = 0;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        current[0] = (float) x;
        current[1] = (float) y;
        current[2] = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current[3] = r / 255.0f;
        current[4] = g / 255.0f;
        current[5] = b / 255.0f;
        current[6] = a / 255.0f;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        if ((vertexCount + 1) * 7 > data.length) data = Arrays.copyOf(data, data.length * 2);
        // Each vertex is kept as 7 floats, position then colour, whatever format begin was given;
        // Minecraft lays vertices out by the format.
        System.arraycopy(current, 0, data, vertexCount * 7, 7);
        vertexCount++;
        current[3] = current[4] = current[5] = current[6] = 1.0f;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, Arrays.copyOf(data, vertexCount * 7), vertexCount);
    }

    /** A finished batch: interleaved x, y, z, r, g, b, a per vertex. */
    public static final class RenderedBuffer {
        final VertexFormat.Mode mode;
        final VertexFormat format;
        final float[] vertices;
        final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, float[] vertices, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
        }

        public int vertexCount() {
            return vertexCount;
        }
    }
}
