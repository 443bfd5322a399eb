#version 330

layout(std140) uniform TerrainShadowSplits { mat4 CascadeProjView[4]; vec4 CascadeInfo[4]; vec4 LightDir; vec4 ShadowShade;
    vec4 WeatherInfo; vec4 CameraTime; vec4 WaterGrid; vec4 WaterHeights[1024]; };
uniform sampler2D Sampler0;
// Cascade 0 depth (also bound as Sampler4) and the entity shadow depth.
uniform sampler2D uShadowMap;
uniform sampler2D Sampler9;

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 relPos;
in vec3 shadowPos;
flat in int material;
in float skyLight;

out vec4 fragColor;

float waterTop(vec3 w) {
    ivec2 g = ivec2(floor(w.xz - WaterGrid.xy));
    if (any(lessThan(g, ivec2(0))) || any(greaterThanEqual(g, ivec2(WaterGrid.z)))) return -10000.0;
    int i = g.y * int(WaterGrid.z) + g.x;
    return WaterHeights[i >> 2][i & 3];
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
    int mask = int(WaterGrid.w);
    vec3 w = relPos + CameraTime.xyz;
    if ((mask & 2) != 0 && CascadeInfo[0].w > 0.5 && all(greaterThan(shadowPos, vec3(0.0))) && all(lessThan(shadowPos, vec3(1.0)))) {
        float bias = 0.0005;
        float lit = shadowPos.z - bias > texture(uShadowMap, shadowPos.xy).r ? 0.0 : 1.0;
        if (WeatherInfo.x > 0.5 && shadowPos.z - bias > texture(Sampler9, shadowPos.xy).r) lit = 0.0;
        // Shade by strength, warmer at sunrise, bluer at night, weaker in transition.
        vec3 tint = mix(mix(vec3(0.55), vec3(0.6, 0.5, 0.4), ShadowShade.y), vec3(0.45, 0.5, 0.65), ShadowShade.z);
        color.rgb *= mix(vec3(1.0), tint, (1.0 - lit) * ShadowShade.x * (1.0 - 0.5 * ShadowShade.w) * skyLight);
    }
    bool underwater = (material & 0x80) != 0 || waterTop(w) > w.y + 0.01;
    if ((mask & 4) != 0 && underwater && (material & 0x7F) != 3) {
        float c = sin(w.x * 2.1 + CameraTime.w * 1.5) + sin(w.z * 1.7 - CameraTime.w * 1.2) + sin((w.x + w.z) * 1.3 + CameraTime.w);
        color.rgb *= 1.0 + 0.25 * pow(abs(c) / 3.0, 2.0) * skyLight;
    }
    if ((mask & 8) != 0 && !underwater) color.rgb *= 1.0 - 0.35 * WeatherInfo.y * skyLight;
    fragColor = color;
}
