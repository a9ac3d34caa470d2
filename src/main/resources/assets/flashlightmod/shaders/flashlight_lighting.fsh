#version 430 core

// Deferred flashlight lighting pass (FlashlightRenderManager.dispatchLightingPass).
// Drawn as the fullscreen quad into the main framebuffer, blending off, scissored to the cones:
// every pixel written is scene colour + lit albedo + volumetric scatter.
// All positions are camera-relative world space (camera at the origin): uInvMVP is
// inverse(projection * view rotation), light origins and uLightViewProj are camera-relative too.

#define MAX_LIGHTS       8
#define MAX_SHADOW_SLOTS 8
#define PCSS_RAW_SLOTS   4

in vec2 texCoord;
in vec2 screenUV;
out vec4 fragColor;

// ---- Textures. Bindings are the units the Java side uses, so a slot that is not uploaded this
// frame still points at a unit of its own sampler type (4-11 depth-compare, everything else plain).
layout(binding = 0)  uniform sampler2D       uAlbedoSampler;                          // unit 0
layout(binding = 1)  uniform sampler2D       uDepthSampler;                           // unit 1
layout(binding = 2)  uniform sampler2D       uLightCookie;                            // unit 2
layout(binding = 3)  uniform sampler2D       uSceneSampler;                           // unit 3
layout(binding = 4)  uniform sampler2DShadow uShadowMap[MAX_SHADOW_SLOTS];            // units 4-11
layout(binding = 12) uniform sampler2D       uColorShadowDepthMap[MAX_SHADOW_SLOTS];  // units 12-19
layout(binding = 20) uniform sampler2D       uColorShadowColorMap[MAX_SHADOW_SLOTS];  // units 20-27
layout(binding = 28) uniform sampler2D       uShadowMapRaw[PCSS_RAW_SLOTS];           // units 28-31

// ---- Camera.
uniform mat4  uInvMVP;
uniform float uMcNear;
uniform float uMcFar;
uniform vec2  uInvScreenSize;

// ---- Light colour and brightness.
uniform vec3  uLightColor;
uniform float uBrightnessMultiplier;
uniform int   uAlbedoValid;

// ---- Per light.
uniform int   uLightCount;
uniform vec3  uLightOrigin[MAX_LIGHTS];
uniform vec3  uLightDir[MAX_LIGHTS];
uniform float uConeAngleCos[MAX_LIGHTS];
uniform float uRange[MAX_LIGHTS];
uniform int   uLightShadowSlot[MAX_LIGHTS];   // -1 = unshadowed
uniform float uIntensity[MAX_LIGHTS];         // includes the low-battery flicker and fade-in

// ---- Per shadow slot.
uniform int   uShadowSlotCount;
uniform int   uPcssSlotCount;
uniform mat4  uLightViewProj[MAX_SHADOW_SLOTS];
uniform float uShadowTanHalfFov[MAX_SHADOW_SLOTS];
uniform int   uSlotColorEnabled[MAX_SHADOW_SLOTS];
uniform float uShadowTexelSize;
uniform float uShadowProjA;      // linear depth = A / (B - d)
uniform float uShadowProjB;
uniform float uShadowSoftness;   // light aperture, blocks
uniform float uShadowBiasNormal; // shadow-map texels
uniform float uShadowBiasSlope;
uniform float uColorShadowSaturation;

// ---- Pixel snapping.
uniform int   uPixelSnapLighting;
uniform vec3  uCamSubTexel;      // camera position modulo 1/16 block

// ---- Volumetrics.
uniform int   uVolumetricsEnabled;
uniform int   uVolumetricSteps;
uniform float uVolumetricIntensity;
uniform float uVolumetricNoise;
uniform int   uVolumetricPixelSnap;
uniform float uGameTime;
uniform vec3  uCamWorldMod;      // camera position modulo 4096

const float PI = 3.14159265;
const float VOLUME_DENSITY = 0.08;

const vec2 POISSON[16] = vec2[](
    vec2(-0.94201624, -0.39906216), vec2( 0.94558609, -0.76890725),
    vec2(-0.09418410, -0.92938870), vec2( 0.34495938,  0.29387760),
    vec2(-0.91588581,  0.45771432), vec2(-0.81544232, -0.87912464),
    vec2(-0.38277543,  0.27676845), vec2( 0.97484398,  0.75648379),
    vec2( 0.44323325, -0.97511554), vec2( 0.53742981, -0.47373420),
    vec2(-0.26496911, -0.41893023), vec2( 0.79197514,  0.19090188),
    vec2(-0.24188840,  0.99706507), vec2(-0.81409955,  0.91437590),
    vec2( 0.19984126,  0.78641367), vec2( 0.14383161, -0.14100790));

// ---------------------------------------------------------------------------------------------
// Helpers

float ign(vec2 p) {
    return fract(52.9829189 * fract(dot(p, vec2(0.06711056, 0.00583715))));
}

vec3 worldFromDepth(ivec2 px, float depth) {
    vec2 uv = (vec2(px) + 0.5) * uInvScreenSize;
    vec4 w = uInvMVP * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return w.xyz / w.w;
}

float fetchDepth(ivec2 px) {
    ivec2 size = textureSize(uDepthSampler, 0);
    return texelFetch(uDepthSampler, clamp(px, ivec2(0), size - 1), 0).r;
}

// Snaps a point to the centre of its 1/16-block texel in absolute world space.
vec3 snapToTexel(vec3 p) {
    return (floor((p + uCamSubTexel) * 16.0) + 0.5) / 16.0 - uCamSubTexel;
}

// Same orientation as the Java lookAt / cone scissor: right = dir x up, up' = right x dir.
void coneBasis(vec3 dir, out vec3 right, out vec3 up) {
    vec3 worldUp = abs(dir.y) > 0.999 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 1.0, 0.0);
    right = normalize(cross(dir, worldUp));
    up = cross(right, dir);
}

// Light pattern: the cone's cross-section mapped onto the whole cookie, top of the image up.
vec3 cookie(vec3 dir, float coneCos, vec3 L, float cosA) {
    vec3 right, up;
    coneBasis(dir, right, up);
    float c = clamp(coneCos, 0.174, 0.99999); // half angle at most 80 degrees, as the scissor
    float tanHalf = sqrt(1.0 - c * c) / c;
    vec2 p = vec2(dot(L, right), dot(L, up)) / (max(cosA, 1e-4) * tanHalf);
    vec2 uv = vec2(0.5 + 0.5 * p.x, 0.5 - 0.5 * p.y);
    return textureLod(uLightCookie, uv, 0.0).rgb;
}

float spotFactor(float coneCos, float cosA) {
    float halfAngle = acos(clamp(coneCos, -1.0, 1.0));
    float inner = cos(halfAngle * 0.8);
    return smoothstep(coneCos, inner, cosA);
}

float distanceFactor(float dist, float range) {
    float r = clamp(dist / max(range, 1e-3), 0.0, 1.0);
    float window = 1.0 - r * r;
    return window * window / (1.0 + 0.02 * dist * dist);
}

float linearShadowDepth(float d) {
    return uShadowProjA / max(uShadowProjB - d, 1e-6);
}

// ---------------------------------------------------------------------------------------------
// Shadows. Sampler arrays are only indexed with constants (switch), which every driver accepts.

float shadowTap(int s, vec3 c) {
    switch (s) {
        case 0: return textureLod(uShadowMap[0], c, 0.0);
        case 1: return textureLod(uShadowMap[1], c, 0.0);
        case 2: return textureLod(uShadowMap[2], c, 0.0);
        case 3: return textureLod(uShadowMap[3], c, 0.0);
        case 4: return textureLod(uShadowMap[4], c, 0.0);
        case 5: return textureLod(uShadowMap[5], c, 0.0);
        case 6: return textureLod(uShadowMap[6], c, 0.0);
        case 7: return textureLod(uShadowMap[7], c, 0.0);
    }
    return 1.0;
}

// grad = d(depth)/d(uv) of the receiver's plane, so each tap compares against the plane's own
// depth at its offset (no self-shadowing of sloped receivers under wide kernels).
float pcf(sampler2DShadow sm, vec3 c, vec2 grad, float radiusUV, vec2 rot) {
    if (radiusUV <= 0.0) return textureLod(sm, c, 0.0);
    mat2 r = mat2(rot.x, rot.y, -rot.y, rot.x);
    float sum = 0.0;
    for (int k = 0; k < 16; k++) {
        vec2 off = r * POISSON[k] * radiusUV;
        sum += textureLod(sm, vec3(c.xy + off, min(c.z + dot(grad, off), c.z + 0.002)), 0.0);
    }
    return sum / 16.0;
}

// Average linear depth of the blockers around c (closer to the light than the receiver),
// or -1 when there are none.
float blockerDepth(sampler2D raw, vec3 c, vec2 grad, float zr, float radiusUV, vec2 rot) {
    mat2 r = mat2(rot.x, rot.y, -rot.y, rot.x);
    float sum = 0.0;
    float n = 0.0;
    for (int k = 0; k < 16; k++) {
        vec2 off = r * POISSON[k] * radiusUV;
        float zPlane = linearShadowDepth(min(c.z + dot(grad, off), c.z + 0.002));
        float z = linearShadowDepth(textureLod(raw, c.xy + off, 0.0).r);
        if (z < min(zPlane, zr) * 0.99) {
            sum += z;
            n += 1.0;
        }
    }
    return n > 0.0 ? sum / n : -1.0;
}

// Visibility 0..1 of receiver c (shadow UV + compare depth) in slot s.
float slotShadow(int s, vec3 c, vec2 grad, vec2 rot) {
    float texel = uShadowTexelSize > 0.0 ? uShadowTexelSize : 1.0 / 1024.0;
    float tanHalf = max(uShadowTanHalfFov[s], 1e-3);
    float zr = linearShadowDepth(c.z);
    // World size of the whole map at the receiver's depth.
    float mapWorld = 2.0 * zr * tanHalf;
    float radiusUV = uShadowSoftness > 0.0 ? texel * (1.0 + 2.0 * uShadowSoftness) : 0.0;

    if (s < uPcssSlotCount && uShadowSoftness > 0.0) {
        float searchUV = clamp(uShadowSoftness / mapWorld, 2.0 * texel, 32.0 * texel);
        float zb = -1.0;
        switch (s) {
            case 0: zb = blockerDepth(uShadowMapRaw[0], c, grad, zr, searchUV, rot); break;
            case 1: zb = blockerDepth(uShadowMapRaw[1], c, grad, zr, searchUV, rot); break;
            case 2: zb = blockerDepth(uShadowMapRaw[2], c, grad, zr, searchUV, rot); break;
            case 3: zb = blockerDepth(uShadowMapRaw[3], c, grad, zr, searchUV, rot); break;
        }
        // No clear blocker (none, or only ones touching the receiver): keep the base kernel.
        if (zb > 0.0) {
            // Penumbra width at the receiver for a light aperture of uShadowSoftness blocks.
            float penumbraWorld = uShadowSoftness * (zr - zb) / max(zb, 1e-3);
            radiusUV = clamp(0.5 * penumbraWorld / mapWorld, texel, 48.0 * texel);
        }
    }

    switch (s) {
        case 0: return pcf(uShadowMap[0], c, grad, radiusUV, rot);
        case 1: return pcf(uShadowMap[1], c, grad, radiusUV, rot);
        case 2: return pcf(uShadowMap[2], c, grad, radiusUV, rot);
        case 3: return pcf(uShadowMap[3], c, grad, radiusUV, rot);
        case 4: return pcf(uShadowMap[4], c, grad, radiusUV, rot);
        case 5: return pcf(uShadowMap[5], c, grad, radiusUV, rot);
        case 6: return pcf(uShadowMap[6], c, grad, radiusUV, rot);
        case 7: return pcf(uShadowMap[7], c, grad, radiusUV, rot);
    }
    return 1.0;
}

// Tint from translucent surfaces (stained glass, water) between the light and the receiver.
vec3 colorShadowTint(int s, vec3 c) {
    float d = 1.0;
    vec3 col = vec3(1.0);
    switch (s) {
        case 0: d = textureLod(uColorShadowDepthMap[0], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[0], c.xy, 0.0).rgb; break;
        case 1: d = textureLod(uColorShadowDepthMap[1], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[1], c.xy, 0.0).rgb; break;
        case 2: d = textureLod(uColorShadowDepthMap[2], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[2], c.xy, 0.0).rgb; break;
        case 3: d = textureLod(uColorShadowDepthMap[3], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[3], c.xy, 0.0).rgb; break;
        case 4: d = textureLod(uColorShadowDepthMap[4], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[4], c.xy, 0.0).rgb; break;
        case 5: d = textureLod(uColorShadowDepthMap[5], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[5], c.xy, 0.0).rgb; break;
        case 6: d = textureLod(uColorShadowDepthMap[6], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[6], c.xy, 0.0).rgb; break;
        case 7: d = textureLod(uColorShadowDepthMap[7], c.xy, 0.0).r; col = textureLod(uColorShadowColorMap[7], c.xy, 0.0).rgb; break;
    }
    // Receiver in front of (or on) the translucent surface: untinted.
    if (c.z <= d) return vec3(1.0);
    float luma = dot(col, vec3(0.299, 0.587, 0.114));
    return clamp(mix(vec3(luma), col, uColorShadowSaturation), 0.0, 1.0);
}

// Projects p into slot s: xy = shadow UV, z = depth to compare. False when behind the light.
bool shadowCoord(int s, vec3 p, out vec3 c) {
    vec4 lc = uLightViewProj[s] * vec4(p, 1.0);
    c = vec3(0.5, 0.5, 0.0);
    if (lc.w <= 1e-4) return false;
    c = lc.xyz / lc.w * 0.5 + 0.5;
    return true;
}

// Depth gradient over shadow UV of the plane through p with normal N, as seen from slot s.
vec2 receiverPlaneGrad(int s, vec3 p, vec3 N, vec3 c) {
    vec3 t1 = normalize(cross(N, abs(N.y) < 0.99 ? vec3(0.0, 1.0, 0.0) : vec3(1.0, 0.0, 0.0)));
    vec3 t2 = cross(N, t1);
    vec3 c1, c2;
    if (!shadowCoord(s, p + t1 * 0.05, c1) || !shadowCoord(s, p + t2 * 0.05, c2)) return vec2(0.0);
    vec3 d1 = c1 - c;
    vec3 d2 = c2 - c;
    float det = d1.x * d2.y - d1.y * d2.x;
    if (abs(det) < 1e-14) return vec2(0.0);
    return vec2(d1.z * d2.y - d1.y * d2.z, d1.x * d2.z - d1.z * d2.x) / det;
}

// ---------------------------------------------------------------------------------------------
// Volumetric scattering of light i along the view ray dir, from the camera to maxT.

float noise3(vec3 p) {
    vec3 i = floor(p);
    vec3 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    float n = dot(i, vec3(1.0, 57.0, 113.0));
    vec4 a = fract(sin(vec4(n, n + 1.0, n + 57.0, n + 58.0)) * 43758.5453);
    vec4 b = fract(sin(vec4(n + 113.0, n + 114.0, n + 170.0, n + 171.0)) * 43758.5453);
    vec4 m = mix(a, b, f.z);
    vec2 y = mix(m.xy, m.zw, f.y);
    return mix(y.x, y.y, f.x);
}

float fogDensity(vec3 p) {
    if (uVolumetricNoise <= 0.0) return 1.0;
    vec3 w = p + uCamWorldMod;
    vec3 drift = vec3(0.05, 0.01, 0.03) * uGameTime;
    float n = 0.65 * noise3(w * 0.35 + drift) + 0.35 * noise3(w * 0.9 - drift * 1.7);
    return max(0.0, 1.0 + uVolumetricNoise * (n - 0.5) * 1.6);
}

vec3 volumetric(int i, vec3 dir, float maxT, float jitter) {
    vec3 o = uLightOrigin[i];
    float range = uRange[i];
    // Clip the ray to the light's range sphere.
    float b = dot(o, dir);
    float disc = b * b - dot(o, o) + range * range;
    if (disc <= 0.0) return vec3(0.0);
    float sq = sqrt(disc);
    float t0 = max(b - sq, 0.0);
    float t1 = min(b + sq, maxT);
    if (t1 <= t0) return vec3(0.0);

    int steps = clamp(uVolumetricSteps, 1, 64);
    float dt = (t1 - t0) / float(steps);
    int slot = uLightShadowSlot[i];
    bool shadowed = slot >= 0 && slot < uShadowSlotCount && slot < MAX_SHADOW_SLOTS;
    vec3 sum = vec3(0.0);
    for (int k = 0; k < steps; k++) {
        vec3 p = dir * (t0 + (float(k) + jitter) * dt);
        if (uVolumetricPixelSnap != 0) p = snapToTexel(p);
        vec3 toP = p - o;
        float dist = length(toP);
        if (dist < 1e-3 || dist > range) continue;
        vec3 L = toP / dist;
        float cosA = dot(L, uLightDir[i]);
        if (cosA <= uConeAngleCos[i]) continue;
        float w = spotFactor(uConeAngleCos[i], cosA) * distanceFactor(dist, range);
        vec3 tint = vec3(1.0);
        if (shadowed) {
            vec3 c;
            if (shadowCoord(slot, p, c)) {
                w *= shadowTap(slot, c);
                if (uSlotColorEnabled[slot] != 0) tint = colorShadowTint(slot, c);
            }
        }
        if (w <= 0.0) continue;
        sum += w * fogDensity(p) * tint * cookie(uLightDir[i], uConeAngleCos[i], L, cosA);
    }
    return sum * dt * VOLUME_DENSITY;
}

// ---------------------------------------------------------------------------------------------

void main() {
    ivec2 px = ivec2(gl_FragCoord.xy);
    vec4 scene = texelFetch(uSceneSampler, px, 0);
    float depth = fetchDepth(px);
    bool sky = depth >= 1.0;

    vec3 P = worldFromDepth(px, depth);
    float sceneDist = sky ? uMcFar : length(P);
    vec3 viewDir = normalize(P);

    float jitter = ign(gl_FragCoord.xy);
    float angle = 2.0 * PI * jitter;
    vec2 rot = vec2(cos(angle), sin(angle));

    vec3 surfaceLight = vec3(0.0);
    vec3 N = vec3(0.0, 1.0, 0.0);
    vec3 Pl = P;
    if (!sky) {
        // Normal from the neighbouring depths, taking the smaller step on each axis so that
        // silhouette edges do not bend it.
        vec3 pxp = worldFromDepth(px + ivec2(1, 0), fetchDepth(px + ivec2(1, 0)));
        vec3 pxn = worldFromDepth(px - ivec2(1, 0), fetchDepth(px - ivec2(1, 0)));
        vec3 pyp = worldFromDepth(px + ivec2(0, 1), fetchDepth(px + ivec2(0, 1)));
        vec3 pyn = worldFromDepth(px - ivec2(0, 1), fetchDepth(px - ivec2(0, 1)));
        vec3 dx = abs(pxp.z - P.z) + abs(pxp.x - P.x) + abs(pxp.y - P.y)
                < abs(P.z - pxn.z) + abs(P.x - pxn.x) + abs(P.y - pxn.y) ? pxp - P : P - pxn;
        vec3 dy = abs(pyp.z - P.z) + abs(pyp.x - P.x) + abs(pyp.y - P.y)
                < abs(P.z - pyn.z) + abs(P.x - pyn.x) + abs(P.y - pyn.y) ? pyp - P : P - pyn;
        vec3 n = cross(dx, dy);
        N = dot(n, n) > 1e-20 ? normalize(n) : -viewDir;
        if (dot(N, viewDir) > 0.0) N = -N;

        if (uPixelSnapLighting != 0) {
            // Snap along the surface only: the axis the face points along keeps its value.
            vec3 s = snapToTexel(P - N * 0.001);
            vec3 an = abs(N);
            if (an.x >= an.y && an.x >= an.z) s.x = P.x;
            else if (an.y >= an.z) s.y = P.y;
            else s.z = P.z;
            Pl = s;
        }
    }

    vec3 volume = vec3(0.0);
    int count = min(uLightCount, MAX_LIGHTS);
    for (int i = 0; i < count; i++) {
        float intensity = uIntensity[i];
        if (intensity <= 0.0) continue;

        if (uVolumetricsEnabled != 0) {
            volume += volumetric(i, viewDir, sceneDist, jitter) * intensity;
        }
        if (sky) continue;

        vec3 toP = Pl - uLightOrigin[i];
        float dist = length(toP);
        float range = uRange[i];
        if (dist < 1e-4 || dist > range) continue;
        vec3 L = toP / dist;
        float cosA = dot(L, uLightDir[i]);
        float coneCos = uConeAngleCos[i];
        if (cosA <= coneCos) continue;
        float ndl = dot(N, -L);
        if (ndl <= 0.0) continue;

        float w = spotFactor(coneCos, cosA) * distanceFactor(dist, range) * ndl;
        vec3 tint = vec3(1.0);

        int slot = uLightShadowSlot[i];
        if (slot >= 0 && slot < uShadowSlotCount && slot < MAX_SHADOW_SLOTS) {
            vec3 c;
            if (shadowCoord(slot, Pl, c)) {
                // Bias in shadow-map texels, converted to world units at the receiver: a constant
                // push along the normal plus a slope-scaled push towards the light.
                float texel = uShadowTexelSize > 0.0 ? uShadowTexelSize : 1.0 / 1024.0;
                float texelWorld = 2.0 * linearShadowDepth(c.z) * max(uShadowTanHalfFov[slot], 1e-3) * texel;
                float tanTheta = min(sqrt(max(1.0 - ndl * ndl, 0.0)) / max(ndl, 1e-3), 10.0);
                vec3 pb = Pl + N * (uShadowBiasNormal * texelWorld)
                        - L * (uShadowBiasSlope * tanTheta * texelWorld);
                if (shadowCoord(slot, pb, c)) {
                    w *= slotShadow(slot, c, receiverPlaneGrad(slot, pb, N, c), rot);
                    if (uSlotColorEnabled[slot] != 0) tint = colorShadowTint(slot, c);
                }
            }
        }
        if (w <= 0.0) continue;
        surfaceLight += w * intensity * tint * cookie(uLightDir[i], coneCos, L, cosA);
    }

    vec3 lightRgb = uLightColor * uBrightnessMultiplier;

    // Surface colour: the captured albedo where the albedo pass drew something, otherwise a
    // hue-preserving estimate from the lit scene colour.
    vec3 albedo;
    vec4 a = uAlbedoValid != 0 ? texelFetch(uAlbedoSampler, px, 0) : vec4(0.0);
    if (a.a > 0.0) {
        albedo = a.rgb;
    } else {
        float m = max(max(scene.r, scene.g), scene.b);
        albedo = mix(scene.rgb / max(m, 0.15) * 0.6, vec3(0.3), 0.1);
    }

    vec3 outRgb = scene.rgb + albedo * surfaceLight * lightRgb
            + volume * lightRgb * uVolumetricIntensity;
    fragColor = vec4(outRgb, scene.a);
}
