#version 430 core

// Dust point sprite, drawn additively (ONE/ONE) into the main framebuffer.
// uCircular 1: round sprite with a gaussian falloff, 0: square sprite. uDustTint: light colour.

in vec3 vLight;

uniform int uCircular;
uniform vec3 uDustTint;

out vec4 fragColor;

const float DUST_BRIGHTNESS = 0.35;

void main() {
    float shape = 1.0;
    if (uCircular != 0) {
        vec2 d = gl_PointCoord * 2.0 - 1.0;
        float r2 = dot(d, d);
        if (r2 > 1.0) discard;
        shape = exp(-r2 * 3.0);
    }
    vec3 c = vLight * uDustTint * shape * DUST_BRIGHTNESS;
    if (max(c.r, max(c.g, c.b)) <= 0.0) discard;
    fragColor = vec4(c, 0.0);
}
