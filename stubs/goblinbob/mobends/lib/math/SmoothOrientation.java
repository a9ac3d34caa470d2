// Stand-in for MoBends' SmoothOrientation (stubs/): only the members the mod calls.
package goblinbob.mobends.lib.math;

public class SmoothOrientation {
    private final Quaternion smooth = new Quaternion(0f, 0f, 0f, 1f);

    public Quaternion getSmooth() {
        return this.smooth;
    }

    public void set(float x, float y, float z, float w) {
        this.smooth.x = x;
        this.smooth.y = y;
        this.smooth.z = z;
        this.smooth.w = w;
    }
}
