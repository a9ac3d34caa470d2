#version 410 core

// Terrain albedo capture for Embeddium's compact chunk vertex format (no shader pack),
// AlbedoTerrainPrograms.VARIANT_COMPACT. GLShaderUtils binds only Position/UV, so the chunk
// attributes take their fixed terrain locations from the layout qualifiers (the same locations
// AlbedoTerrainPrograms binds for the pack program):
//   1 a_PosId      4 x u16, integer: xyz position, w = draw id (bits 8-15) | material (bits 0-7)
//   2 a_Color      4 x u8, normalized: vertex colour
//   3 a_TexCoord   2 x u16, not normalized: block atlas coordinate * 32768
//   4 a_LightCoord 2 x u16, integer: lightmap coordinate (unused: albedo is full-bright)

layout(location = 1) in uvec4 a_PosId;
layout(location = 2) in vec4 a_Color;
layout(location = 3) in vec2 a_TexCoord;
layout(location = 4) in ivec2 a_LightCoord;

uniform mat4 iris_ProjectionMatrix;
uniform mat4 iris_ModelViewMatrix;
uniform vec3 u_RegionOffset;

out vec2 v_TexCoord;
out vec4 v_Color;
flat out float v_AlphaCutoff;
flat out float v_MipBias;

// Position decoding: 16-bit values over a 32-block range starting 8 blocks below the section.
const float VERT_POS_SCALE = 32.0 / 65536.0;
const float VERT_POS_OFFSET = -8.0;
const float VERT_TEX_SCALE = 1.0 / 32768.0;
// Alpha cutoff indexed by material bits 1-2; bit 0 set = mipped (bias 0), clear = bias -4.
const float ALPHA_CUTOFF[4] = float[4](0.0, 0.1, 0.5, 1.0);

// Draw id = the section's place in its 8x4x8 region: x in bits 5-7, y in bits 0-1, z in bits 2-4.
vec3 drawTranslation(uint drawId) {
    uvec3 c = (uvec3(drawId) >> uvec3(5u, 0u, 2u)) & uvec3(7u, 3u, 7u);
    return vec3(c) * 16.0;
}

void main() {
    uint drawId = (a_PosId.w >> 8u) & 0xFFu;
    uint material = a_PosId.w & 0xFFu;
    vec3 position = vec3(a_PosId.xyz) * VERT_POS_SCALE + VERT_POS_OFFSET
            + u_RegionOffset + drawTranslation(drawId);
    gl_Position = iris_ProjectionMatrix * iris_ModelViewMatrix * vec4(position, 1.0);

    v_TexCoord = a_TexCoord * VERT_TEX_SCALE;
    v_Color = a_Color;
    v_AlphaCutoff = ALPHA_CUTOFF[int((material >> 1u) & 3u)];
    v_MipBias = (material & 1u) != 0u ? 0.0 : -4.0;
}
