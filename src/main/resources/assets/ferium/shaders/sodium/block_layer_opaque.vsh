#version 330

// Sodium's interface: its globals (rewritten with the light's matrices in the shadow pass), region push constants.
layout(std140) uniform u_Globals { mat4 u_ProjectionMatrix; mat4 u_ModelViewMatrix; vec4 u_FogColor; vec2 u_FogRange; };
layout(push_constant) uniform RegionData { vec3 u_RegionOffset; int u_CurrentTime; int u_RegionId; };
#ifndef FERIUM_SHADOW_PASS
layout(std140) uniform TerrainShadowSplits { mat4 CascadeProjView[4]; vec4 CascadeInfo[4]; vec4 LightDir; vec4 ShadowShade;
    vec4 WeatherInfo; vec4 CameraTime; vec4 WaterGrid; vec4 WaterHeights[1024]; };
uniform sampler2D u_LightTex;
#endif

in vec3 a_Position;
in vec4 a_Color;
in vec2 a_TexCoord;
in ivec2 a_Light;
// Sodium's material bits with Ferium's: 0x08 underwater, bits 16-23 material id.
in int a_Material;

out vec4 v_Color;
out vec2 v_TexCoord;
out vec3 v_RelPos;
out vec3 v_ShadowPos;
flat out int v_Material;
out float v_SkyLight;

void main() {
    vec3 pos = a_Position + u_RegionOffset;
    v_Material = a_Material;
    v_TexCoord = a_TexCoord;
    v_Color = a_Color;
#ifndef FERIUM_SHADOW_PASS
    if (((a_Material >> 16) & 0xFF) == 3 && (int(WaterGrid.w) & 16) != 0) {
        vec3 w = pos + CameraTime.xyz;
        pos.y += 0.06 * sin(w.x * 1.3 + CameraTime.w * 2.0) * cos(w.z * 1.1 + CameraTime.w * 1.7) - 0.06;
    }
    vec4 lightClip = CascadeProjView[0] * vec4(pos, 1.0);
    v_ShadowPos = vec3(lightClip.xy / lightClip.w * 0.5 + 0.5, lightClip.z / lightClip.w);
    v_SkyLight = float(a_Light.y & 0xFF) / 240.0;
    v_Color *= texture(u_LightTex, (vec2(a_Light & 0xFF) + 8.0) / 256.0);
#endif
    v_RelPos = pos;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(pos, 1.0);
}
