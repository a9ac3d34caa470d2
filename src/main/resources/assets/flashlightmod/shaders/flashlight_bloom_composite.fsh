#version 330 core

// Bloom composite (FlashlightBloomRenderer step 4), paired with flashlight_quad.vsh.
// Adds mip 0 of the bloom chain (unit 0) onto the main framebuffer with ONE/ONE blending.

in vec2 screenUV;

uniform sampler2D uBloomTex;
uniform float uBloomStrength;

out vec4 fragColor;

void main() {
    vec3 bloom = texture(uBloomTex, screenUV).rgb * uBloomStrength;
    // Alpha 0: the additive blend leaves the main target's alpha unchanged.
    fragColor = vec4(max(bloom, vec3(0.0)), 0.0);
}
