#version 330

// Shadow caster for Sodium's terrain: only the atlas alpha test, depth does the rest.
uniform sampler2D u_BlockTex;

in vec4 v_Color;
in vec2 v_TexCoord;

out vec4 fragColor;

void main() {
#ifdef ALPHA_CUTOUT
    if (texture(u_BlockTex, v_TexCoord).a * v_Color.a < ALPHA_CUTOUT) discard;
#endif
    fragColor = vec4(gl_FragCoord.z, 0.0, 0.0, 1.0);
}
