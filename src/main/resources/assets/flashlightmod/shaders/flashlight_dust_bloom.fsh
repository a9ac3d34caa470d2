#version 430 core

// Dust bloom extract: the same points as flashlight_dust.fsh, drawn additively into the bloom
// extract target, so bright motes get a soft glow after the blur.

in vec3 vLight;

uniform int uCircular;
uniform vec3 uDustTint;

out vec4 fragColor;

const float DUST_BLOOM_BRIGHTNESS = 0.6;

void main() {
    float shape = 1.0;
    if (uCircular != 0) {
        vec2 d = gl_PointCoord * 2.0 - 1.0;
        float r2 = dot(d, d);
        if (r2 > 1.0) discard;
        shape = exp(-r2 * 2.0);
    }
    vec3 c = vLight * uDustTint * shape * DUST_BLOOM_BRIGHTNESS;
    if (max(c.r, max(c.g, c.b)) <= 0.0) discard;
    fragColor = vec4(c, 1.0);
}
