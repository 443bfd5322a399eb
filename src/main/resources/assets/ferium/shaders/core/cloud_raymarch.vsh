#version 330

out vec2 texCoord;

void main() {
    // One triangle covering the screen, from the vertex index alone.
    texCoord = vec2((gl_VertexIndex << 1) & 2, gl_VertexIndex & 2);
    gl_Position = vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
}
