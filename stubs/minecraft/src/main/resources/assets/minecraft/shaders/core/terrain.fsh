// Stand-in for the game: chunk terrain fragment shader.
#version 330

layout(std140) uniform ChunkSection { mat4 ModelViewMat; float ChunkVisibility; ivec2 TextureSize; ivec3 ChunkPosition; };
#ifdef USE_FOG
layout(std140) uniform Fog { vec4 FogColor; float FogStart; float FogEnd; };
#endif
uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
#ifdef USE_FOG
    color.rgb = mix(color.rgb, FogColor.rgb, clamp((vertexDistance - FogStart) / (FogEnd - FogStart), 0.0, 1.0) * FogColor.a);
#endif
    fragColor = vec4(color.rgb, color.a * ChunkVisibility);
}
