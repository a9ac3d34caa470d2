#version 430 core

// Dust point sprites (FlashlightDustRenderer.draw / drawBloomExtract), shared by
// flashlight_dust.fsh and flashlight_dust_bloom.fsh. No vertex attributes: vertex gl_VertexID
// reads particle gl_VertexID from the buffer at binding 0 (layout as in flashlight_dust_update.glsl).
// Unit 0: the slot's shadow map (depth compare on, so sampler2DShadow), unit 1: light cookie.

struct Particle {
    float px, py, pz;
    float vx, vy, vz;
    float ox, oy, oz;
    float age;
    float life;
    uint seed;
};

layout(std430, binding = 0) readonly buffer DustParticles {
    Particle particles[];
};

uniform mat4 uModelViewMat;
uniform mat4 uProjMat;
uniform float uScreenH;
uniform mat4 uLightViewProj;
uniform sampler2DShadow uShadowMap;
uniform sampler2D uLightCookie;
uniform vec3 uLightOriginCR;
uniform vec3 uLightDir;
uniform float uConeAngleCos;
uniform float uRange;
uniform int uHasShadow;
uniform float uDustSize;

// Light reaching the particle (cone, distance, shadow, cookie, life fade); zero hides it.
out vec3 vLight;

const float SENTINEL = 1e9;

void hide() {
    vLight = vec3(0.0);
    gl_PointSize = 1.0;
    // Outside the clip volume, so the point is dropped.
    gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
}

void main() {
    if (gl_VertexID >= particles.length()) { hide(); return; }
    Particle p = particles[gl_VertexID];
    if (p.px >= SENTINEL || p.life <= 0.0) { hide(); return; }
    vec3 pos = vec3(p.px, p.py, p.pz);

    vec3 dir = normalize(uLightDir);
    vec3 rel = pos - uLightOriginCR;
    float t = dot(rel, dir);
    float len = length(rel);
    if (t <= 0.0 || t > uRange || len < 1e-4) { hide(); return; }

    float cosAng = t / len;
    float edge = smoothstep(uConeAngleCos, mix(uConeAngleCos, 1.0, 0.2), cosAng);
    float dist = 1.0 - clamp(t / uRange, 0.0, 1.0);
    float atten = edge * dist * dist;

    // Fade in over the first 0.8 s of life and out over the last 1.5 s.
    float fade = clamp(p.age / 0.8, 0.0, 1.0) * clamp((p.life - p.age) / 1.5, 0.0, 1.0);

    float shadow = 1.0;
    if (uHasShadow != 0) {
        vec4 lc = uLightViewProj * vec4(pos, 1.0);
        if (lc.w > 0.0) {
            vec3 ndc = lc.xyz / lc.w;
            vec3 s = ndc * 0.5 + 0.5;
            if (all(greaterThanEqual(s.xy, vec2(0.0))) && all(lessThanEqual(s.xy, vec2(1.0))))
                shadow = texture(uShadowMap, vec3(s.xy, s.z - 0.0005));
        }
    }

    // Cookie coordinates across the cone, with the same up vector as the shadow view.
    vec3 up = abs(dir.y) > 0.999 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 1.0, 0.0);
    vec3 right = normalize(cross(dir, up));
    vec3 upv = cross(right, dir);
    float cosA = clamp(uConeAngleCos, 0.0, 0.9999);
    float tanA = sqrt(1.0 - cosA * cosA) / cosA;
    vec2 local = vec2(dot(rel, right), dot(rel, upv)) / (t * tanA);
    vec3 cookie = texture(uLightCookie, clamp(local * 0.5 + 0.5, 0.0, 1.0)).rgb;

    // Per-particle brightness variation from its random bits.
    float vary = 0.6 + 0.4 * float(p.seed & 255u) / 255.0;
    vLight = cookie * (atten * fade * shadow * vary);

    vec4 view = uModelViewMat * vec4(pos, 1.0);
    gl_Position = uProjMat * view;
    // uDustSize is the world-space radius: diameter in pixels at this distance.
    float w = max(gl_Position.w, 0.05);
    gl_PointSize = clamp(2.0 * uDustSize * uProjMat[1][1] * 0.5 * uScreenH / w, 1.0, 64.0);
}
