// Stand-in for MoBends' BendsModelPart (stubs/): only the members the mod calls.
package goblinbob.mobends.core.client.model;

import goblinbob.mobends.lib.math.SmoothOrientation;

public class BendsModelPart {
    public final SmoothOrientation rotation = new SmoothOrientation();
}
