#version 330 core

// Lens glow extractor (FlashlightBloomRenderer.dispatchLensExtract), paired with flashlight_quad.vsh.
// Draws each visible lens as a glowing disc into the bloom extract target (additive ONE/ONE).
// Unit 0: main framebuffer depth (uDepthTex), unit 1: light cookie (uLightCookie).

in vec2 texCoord;   // flipped screen UV (v = 1 at the bottom), the space of uLensScreenPos
in vec2 screenUV;   // unflipped screen UV, the texture space of uDepthTex

uniform sampler2D uDepthTex;
uniform sampler2D uLightCookie;
uniform vec2 uInvScreenSize;
uniform int uLensCount;
uniform vec3 uLensColor;

// Length 8 matches the Java side's arrays and its loop bound in resolveUniforms.
uniform vec2 uLensScreenPos[8];
uniform float uLensNDCDepth[8];
uniform float uLensRadius[8];
uniform float uLensVisibility[8];
uniform float uLensDepthBias[8];

out vec4 fragColor;

// Fraction of five depth taps around the lens centre where the lens is in front of the scene.
float lensOcclusion(vec2 centerFlipped, float lensDepth, float bias, float radius) {
    vec2 c = vec2(centerFlipped.x, 1.0 - centerFlipped.y);
    vec2 o = vec2(radius * 0.25, radius * 0.25 * uInvScreenSize.y / uInvScreenSize.x);
    vec2 taps[5] = vec2[5](vec2(0.0), vec2(o.x, 0.0), vec2(-o.x, 0.0), vec2(0.0, o.y), vec2(0.0, -o.y));
    float vis = 0.0;
    for (int k = 0; k < 5; k++) {
        float sceneDepth = texture(uDepthTex, c + taps[k]).r;
        vis += (lensDepth <= sceneDepth + bias) ? 1.0 : 0.0;
    }
    return vis / 5.0;
}

void main() {
    // Converts screen-height units to screen-width units, so the discs are round.
    float aspectYtoX = uInvScreenSize.x / uInvScreenSize.y;
    vec3 sum = vec3(0.0);
    int count = min(uLensCount, 8);
    for (int i = 0; i < count; i++) {
        float radius = uLensRadius[i];
        vec2 d = texCoord - uLensScreenPos[i];
        d.y /= aspectYtoX;
        float r = length(d) / radius;
        // Core disc plus a wider, faint halo; nothing beyond 6 radii.
        if (r > 6.0) continue;
        float occl = lensOcclusion(uLensScreenPos[i], uLensNDCDepth[i], uLensDepthBias[i], radius);
        if (occl <= 0.0) continue;
        float core = exp(-r * r * 2.0);
        float halo = 0.12 * exp(-r * 0.9);
        // The lens face shows the light pattern: the cookie spread over the disc.
        vec3 cookie = texture(uLightCookie, clamp(0.5 + 0.5 * vec2(d.x, -d.y) / radius, 0.0, 1.0)).rgb;
        vec3 face = r < 1.0 ? mix(vec3(1.0), cookie, 0.6) : vec3(1.0);
        sum += uLensColor * uLensVisibility[i] * occl * (core * face + halo);
    }
    fragColor = vec4(sum, 1.0);
}
