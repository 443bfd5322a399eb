#version 330

// Ferium's shadow layer for Sodium's terrain; the override sodium/block_layer_shadow.fsh replaces it.
uniform sampler2D u_BlockTex;

in vec4 v_Color;
in vec2 v_TexCoord;

out vec4 fragColor;

void main() {
#ifdef ALPHA_CUTOUT
    if (texture(u_BlockTex, v_TexCoord).a * v_Color.a < ALPHA_CUTOUT) discard;
#endif
    fragColor = vec4(1.0);
}
