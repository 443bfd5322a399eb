#version 330

// Block atlas, for the alpha test of cutout blocks (leaves, plants).
uniform sampler2D Sampler0;

in vec2 texCoord0;
in float vertexAlpha;

out vec4 fragColor;

void main() {
#ifdef ALPHA_CUTOUT
    if (texture(Sampler0, texCoord0).a * vertexAlpha < ALPHA_CUTOUT) discard;
#else
    if (texture(Sampler0, texCoord0).a * vertexAlpha < 0.5) discard;
#endif
    fragColor = vec4(gl_FragCoord.z, 0.0, 0.0, 1.0);
}
