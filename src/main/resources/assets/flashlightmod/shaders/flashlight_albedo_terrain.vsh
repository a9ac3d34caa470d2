#version 410 core

// Terrain albedo capture for the shader-pack chunk vertex format (Iris's extended XHFP format),
// AlbedoTerrainPrograms.VARIANT_XHFP, used when the pack's own terrain vertex source cannot be
// reused. The first four attributes are laid out as in the compact format; the extended ones
// (10 iris_Normal, 11 mc_Entity, 12 mc_midTexCoord, 13 at_tangent, 14 at_midBlock) are not needed
// for albedo. GLShaderUtils binds only Position/UV, so locations come from the layout qualifiers,
// the same ones AlbedoTerrainPrograms binds for the pack program:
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

const float VERT_POS_SCALE = 32.0 / 65536.0;
const float VERT_POS_OFFSET = -8.0;
const float VERT_TEX_SCALE = 1.0 / 32768.0;
// Same material table as PackTerrainVertexSource.injectMaterialProperties.
const float ALPHA_CUTOFF[4] = float[4](0.0, 0.1, 0.5, 1.0);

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
