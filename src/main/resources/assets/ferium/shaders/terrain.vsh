#version 330

layout(std140) uniform Globals { ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GlintAlpha; float GameTime; int MenuBlurRadius; int UseRgss; };
layout(std140) uniform ChunkSection { mat4 ModelViewMat; float ChunkVisibility; ivec2 TextureSize; ivec3 ChunkPosition; };
layout(std140) uniform Projection { mat4 ProjMat; };
// ShadowEngine's splits: cascade matrices at 0, per-cascade (texel, near, far, active) at 256, light dir at 320,
// shade at 336, (entities, rain, thunder, in water) at 352, camera + time at 368, water grid + feature mask at 384.
layout(std140) uniform TerrainShadowSplits { mat4 CascadeProjView[4]; vec4 CascadeInfo[4]; vec4 LightDir; vec4 ShadowShade;
    vec4 WeatherInfo; vec4 CameraTime; vec4 WaterGrid; vec4 WaterHeights[1024]; };
uniform sampler2D Sampler2;

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

out vec4 vertexColor;
out vec2 texCoord0;
out vec3 relPos;
out vec3 shadowPos;
flat out int material;
out float skyLight;

void main() {
    vec3 pos = Position + vec3(ChunkPosition - CameraBlockPos) + CameraOffset;
    // Packed light: block light, emission (bits 8-11), sky light, material id with the underwater bit 7 in the top byte.
    material = (UV2.y >> 8) & 0xFF;
    int mask = int(WaterGrid.w);
    if ((material & 0x7F) == 3 && (mask & 16) != 0) {
        vec3 w = pos + CameraTime.xyz;
        pos.y += 0.06 * sin(w.x * 1.3 + CameraTime.w * 2.0) * cos(w.z * 1.1 + CameraTime.w * 1.7) - 0.06;
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    relPos = pos;
    vec4 lightClip = CascadeProjView[0] * vec4(pos + Normal * LightDir.w * CascadeInfo[0].x, 1.0);
    shadowPos = vec3(lightClip.xy / lightClip.w * 0.5 + 0.5, lightClip.z / lightClip.w);
    int blockLight = max(UV2.x & 0xFF, ((UV2.x >> 8) & 0xF) * 16);
    skyLight = float(UV2.y & 0xFF) / 240.0;
    vertexColor = Color * texture(Sampler2, (vec2(blockLight, UV2.y & 0xFF) + 8.0) / 256.0);
    texCoord0 = UV0;
}
