#version 330

uniform sampler2D u_BlockTex;
#ifndef FERIUM_SHADOW_PASS
layout(std140) uniform TerrainShadowSplits { mat4 CascadeProjView[4]; vec4 CascadeInfo[4]; vec4 LightDir; vec4 ShadowShade;
    vec4 WeatherInfo; vec4 CameraTime; vec4 WaterGrid; vec4 WaterHeights[1024]; };
uniform sampler2D uShadowMap;
uniform sampler2D Sampler9;
#endif

in vec4 v_Color;
in vec2 v_TexCoord;
in vec3 v_RelPos;
in vec3 v_ShadowPos;
flat in int v_Material;
in float v_SkyLight;

out vec4 fragColor;

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
#ifndef FERIUM_SHADOW_PASS
    int mask = int(WaterGrid.w);
    vec3 s = v_ShadowPos;
    if ((mask & 2) != 0 && CascadeInfo[0].w > 0.5 && all(greaterThan(s, vec3(0.0))) && all(lessThan(s, vec3(1.0)))) {
        float occluder = min(texture(uShadowMap, s.xy).r, WeatherInfo.x > 0.5 ? texture(Sampler9, s.xy).r : 1.0);
        if (s.z - 0.0005 > occluder) color.rgb *= 1.0 - 0.45 * ShadowShade.x * (1.0 - 0.5 * ShadowShade.w) * v_SkyLight;
    }
    vec3 w = v_RelPos + CameraTime.xyz;
    bool underwater = (v_Material & 0x08) != 0;
    if ((mask & 4) != 0 && underwater) {
        float c = sin(w.x * 2.1 + CameraTime.w * 1.5) + sin(w.z * 1.7 - CameraTime.w * 1.2) + sin((w.x + w.z) * 1.3 + CameraTime.w);
        color.rgb *= 1.0 + 0.25 * pow(abs(c) / 3.0, 2.0);
    }
    if ((mask & 8) != 0 && !underwater) color.rgb *= 1.0 - 0.35 * WeatherInfo.y * v_SkyLight;
#endif
    fragColor = color;
}
