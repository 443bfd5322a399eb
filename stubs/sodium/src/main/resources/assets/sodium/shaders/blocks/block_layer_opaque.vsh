// Stand-in for Sodium: chunk terrain vertex shader.
#version 330

layout(std140) uniform u_Globals { mat4 u_ProjectionMatrix; mat4 u_ModelViewMatrix; vec4 u_FogColor; vec2 u_FogRange; };
layout(std140) uniform u_SectionTimeInfo { float u_FadeDurationMs; };
layout(push_constant) uniform RegionData { vec3 u_RegionOffset; int u_CurrentTime; int u_RegionId; };
uniform sampler2D u_LightTex;

in vec3 a_Position;
in vec4 a_Color;
in vec2 a_TexCoord;
in ivec2 a_Light;
in int a_Material;

out vec4 v_Color;
out vec2 v_TexCoord;
out float v_FragDistance;

void main() {
    vec3 pos = a_Position + u_RegionOffset;
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(pos, 1.0);
    v_FragDistance = length(pos);
    float fade = u_FadeDurationMs > 0.0 ? clamp(float(u_CurrentTime) / u_FadeDurationMs, 0.0, 1.0) : 1.0;
    v_Color = a_Color * texture(u_LightTex, (vec2(a_Light & 0xFF) + 8.0) / 256.0) * vec4(1.0, 1.0, 1.0, fade);
    v_TexCoord = a_TexCoord;
}
