#version 330

// VulkanCloudPassManager's 288 bytes.
layout(std140) uniform CloudParams {
    mat4 InvProj;
    mat4 InvView;
    vec4 CameraPos;    // x and z wrapped to the cloud period
    vec4 SunDir;
    vec4 AmbientColor;
    vec4 LightColor;
    vec4 FogColor;
    vec4 Layer;        // altitude, stretch, time, cloud distance
    vec4 Weather;      // rain, sunlight, alpha, quality
    vec4 Reserved[3];
};
uniform sampler2D uSceneDepth;
uniform sampler2D uNoiseTex;

in vec2 texCoord;
out vec4 fragColor;

float thickness() { return Layer.y * 8.0; }

float density(vec3 p) {
    float h = (p.y - Layer.x) / thickness();
    vec2 uv = (p.xz + vec2(Layer.z * 3.0, 0.0)) / 1024.0;
    float n = texture(uNoiseTex, uv).r * 0.65 + texture(uNoiseTex, uv * 5.0).r * 0.35;
    return clamp((n - 0.5 + 0.3 * Weather.x) * 4.0, 0.0, 1.0) * clamp(4.0 * h * (1.0 - h), 0.0, 1.0);
}

void main() {
    vec2 ndc = texCoord * 2.0 - 1.0;
    vec4 view = InvProj * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize((InvView * vec4(view.xyz / view.w, 0.0)).xyz);
    float far = Layer.w * 16.0;
    float depth = texture(uSceneDepth, texCoord).r;
    if (depth < 1.0) {
        vec4 scene = InvProj * vec4(ndc, depth, 1.0);
        far = min(far, length(scene.xyz / scene.w));
    }
    if (abs(dir.y) < 1e-4) discard;
    float t0 = (Layer.x - CameraPos.y) / dir.y;
    float t1 = (Layer.x + thickness() - CameraPos.y) / dir.y;
    float start = max(min(t0, t1), 0.0);
    float end = min(max(t0, t1), far);
    if (end <= start) discard;

    int steps = int(mix(8.0, 48.0, Weather.w));
    float stepLen = (end - start) / float(steps);
    float transmit = 1.0;
    vec3 light = vec3(0.0);
    for (int i = 0; i < steps && transmit > 0.02; i++) {
        vec3 p = CameraPos.xyz + dir * (start + (float(i) + 0.5) * stepLen);
        float d = density(p);
        if (d <= 0.0) continue;
        float sun = exp(-3.0 * density(p + SunDir.xyz * thickness() * 0.5));
        vec3 c = AmbientColor.rgb + LightColor.rgb * sun * mix(0.3, 1.0, Weather.y);
        float a = 1.0 - exp(-d * stepLen * 0.07);
        light += transmit * a * c;
        transmit *= 1.0 - a;
    }
    float alpha = (1.0 - transmit) * Weather.z;
    if (alpha <= 0.0) discard;
    vec3 color = mix(light / (1.0 - transmit), FogColor.rgb, clamp(start / (Layer.w * 16.0), 0.0, 1.0));
    fragColor = vec4(color, alpha);
}
