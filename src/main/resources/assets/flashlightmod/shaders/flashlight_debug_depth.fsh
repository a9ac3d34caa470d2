#version 330 core

// Shadow-map debug tile (FlashlightShadowMapOverlay), paired with flashlight_quad.vsh.
// The overlay switches the depth texture's compare mode to NONE while drawing, so it is read as a
// plain sampler2D on unit 0. uNearFar = (near, far) of the light's perspective projection.

in vec2 screenUV;

uniform sampler2D uDepth;
uniform vec2 uNearFar;

out vec4 fragColor;

void main() {
    float d = texture(uDepth, screenUV).r;
    if (d >= 1.0) {
        // Nothing drawn at this texel: dark blue, to tell it from far geometry.
        fragColor = vec4(0.0, 0.0, 0.25, 1.0);
        return;
    }
    float n = uNearFar.x;
    float f = uNearFar.y;
    float ndc = d * 2.0 - 1.0;
    float linear = 2.0 * n * f / (f + n - ndc * (f - n));
    // Near is white, far is black.
    float g = 1.0 - clamp((linear - n) / max(f - n, 1e-4), 0.0, 1.0);
    fragColor = vec4(vec3(g), 1.0);
}
