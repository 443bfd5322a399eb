#version 330

layout(std140) uniform ChunkSection { mat4 ModelViewMat; float ChunkVisibility; ivec2 TextureSize; ivec3 ChunkPosition; };
layout(std140) uniform Globals { ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GlintAlpha; float GameTime; int MenuBlurRadius; int UseRgss; };
layout(std140) uniform ShadowMatrices { mat4 LightProjView; vec4 LightDirection; vec4 ShadowParams; };

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

out vec2 texCoord0;
out float vertexAlpha;

void main() {
    vec3 pos = Position + vec3(ChunkPosition - CameraBlockPos) + CameraOffset;
    gl_Position = LightProjView * vec4(pos, 1.0);
    texCoord0 = UV0;
    vertexAlpha = Color.a;
}
