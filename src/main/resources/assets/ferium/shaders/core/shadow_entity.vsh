#version 330

// ShadowEngine's 96-byte caster block; entity vertices are camera-relative.
layout(std140) uniform ShadowMatrices { mat4 LightProjView; vec4 LightDirection; vec4 ShadowParams; };

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

out vec2 texCoord0;
out float vertexAlpha;

void main() {
    gl_Position = LightProjView * vec4(Position, 1.0);
    texCoord0 = UV0;
    vertexAlpha = Color.a;
}
