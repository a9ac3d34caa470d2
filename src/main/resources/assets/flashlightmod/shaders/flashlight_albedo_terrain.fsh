#version 410 core

// Terrain albedo capture (both bundled terrain programs): block atlas colour times vertex colour,
// full-bright. The alpha cutoff tests the texel alpha, as the chunk renderer does, so a shade
// value carried in the vertex colour's alpha never discards anything. Block atlas on unit 0.

uniform sampler2D u_BlockTex;

in vec2 v_TexCoord;
in vec4 v_Color;
flat in float v_AlphaCutoff;
flat in float v_MipBias;

out vec4 fragColor;

void main() {
    vec4 tex = texture(u_BlockTex, v_TexCoord, v_MipBias);
    if (tex.a < v_AlphaCutoff) discard;
    fragColor = vec4(tex.rgb * v_Color.rgb, tex.a);
}
