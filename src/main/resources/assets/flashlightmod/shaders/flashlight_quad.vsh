#version 330 core

// Fullscreen quad shared by the lighting, bloom and debug-overlay programs.
// GLShaderUtils binds Position to location 0 and UV to location 1 before linking.
// Position is 0..1 over the viewport; UV comes from the VBO with v flipped (v = 1 at the bottom).

layout(location = 0) in vec3 Position;
layout(location = 1) in vec2 UV;

// UV as given (v = 1 - y), the flipped screen UV the Java side uses for lens positions.
out vec2 texCoord;
// Unflipped viewport position (v = 0 at the bottom), the texture space of an FBO colour or depth copy.
out vec2 screenUV;

void main() {
    texCoord = UV;
    screenUV = Position.xy;
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
}
