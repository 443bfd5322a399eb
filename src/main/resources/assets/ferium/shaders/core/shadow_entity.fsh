#version 330

// The entity's own texture (or the lightmap / block atlas when it has none).
uniform sampler2D Sampler0;

in vec2 texCoord0;
in float vertexAlpha;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a * vertexAlpha < 0.1) discard;
    fragColor = vec4(gl_FragCoord.z, 0.0, 0.0, 1.0);
}
