// Stand-in for Sodium: chunk terrain fragment shader.
#version 330

uniform sampler2D u_BlockTex;
#ifdef USE_FOG
layout(std140) uniform u_Globals { mat4 u_ProjectionMatrix; mat4 u_ModelViewMatrix; vec4 u_FogColor; vec2 u_FogRange; };
#endif

in vec4 v_Color;
in vec2 v_TexCoord;
in float v_FragDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(u_BlockTex, v_TexCoord) * v_Color;
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) discard;
#endif
#ifdef USE_FOG
    color.rgb = mix(color.rgb, u_FogColor.rgb, smoothstep(u_FogRange.x, u_FogRange.y, v_FragDistance) * u_FogColor.a);
#endif
    fragColor = color;
}
