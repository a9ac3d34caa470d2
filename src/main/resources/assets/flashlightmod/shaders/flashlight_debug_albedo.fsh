#version 330 core

// Albedo capture debug panel (FlashlightAlbedoOverlay), paired with flashlight_quad.vsh.
// The capture target is cleared to alpha 0, so alpha 0 means no albedo was captured there;
// those texels are shown magenta, as the overlay's label says.

in vec2 screenUV;

uniform sampler2D uAlbedo;

out vec4 fragColor;

void main() {
    vec4 a = texture(uAlbedo, screenUV);
    fragColor = a.a > 0.0 ? vec4(a.rgb, 1.0) : vec4(1.0, 0.0, 1.0, 1.0);
}
