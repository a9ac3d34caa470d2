// Stand-in for Minecraft's Uniform (stubs/): a real GL uniform of a ShaderInstance, uploaded on apply.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

public class Uniform {
    private final String name;
    private final String type;
    private final int count;
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;
    private int location = -1;
    private boolean dirty = true;

    /** type is "int", "float" or "matrix2x2"/"matrix3x3"/"matrix4x4"; count the number of components. */
    public Uniform(String name, String type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
        if (type.equals("int")) {
            intValues = BufferUtils.createIntBuffer(count);
            floatValues = null;
        } else {
            intValues = null;
            floatValues = BufferUtils.createFloatBuffer(count);
        }
    }

    public String getName() {
        return name;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /** set(float) */
    public void m_5985_(float x) {
        if (floatValues == null) {
            // An int uniform given a float gets it truncated here, e.g. 2.7f sets 2; Minecraft's
            // set(float) writes only to the float buffer.
            m_142617_((int) x);
            return;
        }
        floatValues.put(0, x);
        dirty = true;
    }

    /** set(float, float, float) */
    public void m_5889_(float x, float y, float z) {
        m_5941_(new float[] {x, y, z});
    }

    /** set(float[]) */
    public void m_5941_(float[] values) {
        if (floatValues == null) {
            for (int i = 0; i < Math.min(values.length, count); i++) intValues.put(i, (int) values[i]);
        } else {
            for (int i = 0; i < Math.min(values.length, count); i++) floatValues.put(i, values[i]);
        }
        dirty = true;
    }

    /** set(int) */
    public void m_142617_(int x) {
        if (intValues == null) {
            // Likewise a float uniform takes an int here, e.g. 3 uploads as 3.0f, whereas
            // Minecraft's set(int) writes only to the int buffer.
            floatValues.put(0, x);
        } else {
            intValues.put(0, x);
        }
        dirty = true;
    }

    /** set(Matrix4f) */
    public void m_5679_(Matrix4f matrix) {
        matrix.get(floatValues);
        dirty = true;
    }

    /** upload: writes the value to the program in use, if it changed */
    public void m_85633_() {
        if (!dirty || location < 0) return;
        dirty = false;
        if (intValues != null) {
            switch (count) {
                case 1 -> GL20.glUniform1iv(location, intValues);
                case 2 -> GL20.glUniform2iv(location, intValues);
                case 3 -> GL20.glUniform3iv(location, intValues);
                default -> GL20.glUniform4iv(location, intValues);
            }
        } else if (type.startsWith("matrix")) {
            switch (type) {
                case "matrix2x2" -> GL20.glUniformMatrix2fv(location, false, floatValues);
                case "matrix3x3" -> GL20.glUniformMatrix3fv(location, false, floatValues);
                default -> GL20.glUniformMatrix4fv(location, false, floatValues);
            }
        } else {
            switch (count) {
                case 1 -> GL20.glUniform1fv(location, floatValues);
                case 2 -> GL20.glUniform2fv(location, floatValues);
                case 3 -> GL20.glUniform3fv(location, floatValues);
                default -> GL20.glUniform4fv(location, floatValues);
            }
        }
    }
}
