#version 330

layout(std140) uniform Globals { ivec3 CameraBlockPos; vec3 CameraOffset; vec2 ScreenSize; float GlintAlpha; float GameTime; int MenuBlurRadius; int UseRgss; };
layout(std140) uniform ShadowMatrices { mat4 LightProjView; vec4 LightDirection; vec4 ShadowParams; };
layout(std140) uniform TerrainShadowSplits { mat4 CascadeProjView[4]; vec4 CascadeInfo[4]; vec4 LightDir; vec4 ShadowShade;
    vec4 WeatherInfo; vec4 CameraTime; vec4 WaterGrid; vec4 WaterHeights[1024]; };
uniform sampler2D Sampler0;
uniform sampler2D uShadowMap;
uniform sampler2D Sampler9;
// The opaque scene behind the water.
uniform sampler2D uOpaqueColor;
uniform sampler2D uOpaqueDepth;

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 shadowPos;
flat in int material;
flat in int waterFlags;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
    int mask = int(WaterGrid.w);
    if ((mask & 2) != 0 && CascadeInfo[0].w > 0.5 && all(greaterThan(shadowPos, vec3(0.0))) && all(lessThan(shadowPos, vec3(1.0)))) {
        bool shade = shadowPos.z - 0.0005 > min(texture(uShadowMap, shadowPos.xy).r, texture(Sampler9, shadowPos.xy).r);
        if (shade) color.rgb *= 1.0 - 0.4 * ShadowParams.x * (1.0 - 0.5 * ShadowParams.w);
    }
    if ((material & 0x7F) == 3) {
        vec2 screen = gl_FragCoord.xy / ScreenSize;
        // Deeper water hides more of the scene behind it; the shore stays clear.
        float depth = clamp((texture(uOpaqueDepth, screen).r - gl_FragCoord.z) * 400.0, 0.0, 1.0);
        vec3 behind = texture(uOpaqueColor, screen).rgb * mix(vec3(1.0), color.rgb, 0.5);
        float alpha = (waterFlags & 1) != 0 ? color.a * 0.6 : mix(color.a * 0.6, 0.95, depth);
        color = vec4(mix(behind, color.rgb, alpha), 1.0);
    }
    if ((mask & 8) != 0) color.rgb *= 1.0 - 0.2 * WeatherInfo.y;
    fragColor = color;
}
