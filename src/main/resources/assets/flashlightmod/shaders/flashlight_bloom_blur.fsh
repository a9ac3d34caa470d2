#version 330 core

// Bloom mip chain (FlashlightBloomRenderer steps 2 and 3), paired with flashlight_quad.vsh.
// uMode 0: downsample the source into the half-size target (written outright, blending off).
// uMode 1: upsample the smaller mip with a tent filter; the Java side adds it (ONE/ONE) onto the
// next larger mip. uBlurDir is half a source texel (0.5 / source size). Source on unit 0.

in vec2 screenUV;

uniform sampler2D uBloomTex;
uniform vec2 uBlurDir;
uniform int uMode;

out vec4 fragColor;

void main() {
    vec2 t = uBlurDir * 2.0; // one source texel
    vec2 uv = screenUV;
    vec3 c;
    if (uMode == 0) {
        // Dual-filter downsample: centre plus four diagonal bilinear taps.
        c = texture(uBloomTex, uv).rgb * 4.0;
        c += texture(uBloomTex, uv + vec2( t.x,  t.y)).rgb;
        c += texture(uBloomTex, uv + vec2(-t.x,  t.y)).rgb;
        c += texture(uBloomTex, uv + vec2( t.x, -t.y)).rgb;
        c += texture(uBloomTex, uv + vec2(-t.x, -t.y)).rgb;
        c /= 8.0;
    } else {
        // Dual-filter upsample: 8-tap tent.
        c  = texture(uBloomTex, uv + vec2(-2.0 * t.x, 0.0)).rgb;
        c += texture(uBloomTex, uv + vec2( 2.0 * t.x, 0.0)).rgb;
        c += texture(uBloomTex, uv + vec2(0.0, -2.0 * t.y)).rgb;
        c += texture(uBloomTex, uv + vec2(0.0,  2.0 * t.y)).rgb;
        c += texture(uBloomTex, uv + vec2(-t.x,  t.y)).rgb * 2.0;
        c += texture(uBloomTex, uv + vec2( t.x,  t.y)).rgb * 2.0;
        c += texture(uBloomTex, uv + vec2(-t.x, -t.y)).rgb * 2.0;
        c += texture(uBloomTex, uv + vec2( t.x, -t.y)).rgb * 2.0;
        c /= 12.0;
    }
    fragColor = vec4(c, 1.0);
}
