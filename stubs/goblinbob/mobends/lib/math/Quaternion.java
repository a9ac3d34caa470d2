// Stand-in for MoBends' Quaternion (stubs/): only the members the mod calls.
package goblinbob.mobends.lib.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
