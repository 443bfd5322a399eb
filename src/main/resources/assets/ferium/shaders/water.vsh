#version 330

layout(std140) uniform Globals { ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GlintAlpha; float GameTime; int MenuBlurRadius; int UseRgss; };
layout(std140) uniform ChunkSection { mat4 ModelViewMat; float ChunkVisibility; ivec2 TextureSize; ivec3 ChunkPosition; };
layout(std140) uniform Projection { mat4 ProjMat; };
// ShadowEngine's 96-byte caster block: light projection-view, light direction (normal offset in w),
// then strength, warmth, night blend, transition.
layout(std140) uniform ShadowMatrices { mat4 LightProjView; vec4 LightDirection; vec4 ShadowParams; };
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
out vec3 shadowPos;
flat out int material;
flat out int waterFlags;

void main() {
    vec3 pos = Position + vec3(ChunkPosition - CameraBlockPos) + CameraOffset;
    material = (UV2.y >> 8) & 0xFF;
    waterFlags = (UV2.x >> 12) & 0xF;
    // Waves: water away from the shore and not covered moves with time.
    if ((material & 0x7F) == 3 && (int(WaterGrid.w) & 16) != 0 && waterFlags == 0) {
        vec3 w = pos + CameraTime.xyz;
        float t = CameraTime.w;
        pos.y += 0.05 * sin(w.x * 0.9 + t * 1.8) + 0.04 * sin(w.z * 1.4 - t * 2.3) + 0.03 * sin((w.x - w.z) * 2.1 + t * 3.1) - 0.12;
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vec4 lightClip = LightProjView * vec4(pos + Normal * LightDirection.w * CascadeInfo[0].x, 1.0);
    shadowPos = vec3(lightClip.xy / lightClip.w * 0.5 + 0.5, lightClip.z / lightClip.w);
    vertexColor = Color * texture(Sampler2, (vec2(UV2 & 0xFF) + 8.0) / 256.0);
    texCoord0 = UV0;
}
