/*
 * Renders volumetric clouds as one full-screen triangle over the main render target. `init` builds
 * a uniform buffer, two bind group layouts, the raymarch pipeline and a nearest clamp-to-edge
 * sampler, and marks the class initialized only when every step succeeds. Each `renderCloudPass`
 * call first runs `init` if needed and loads the noise texture once. It then derives day, night
 * and sunset light colours from the sun angle and packs matrices, camera, colours and cloud
 * settings into a 288-byte block. Finally it writes that block to the buffer and records a render
 * pass that binds it with the scene depth and noise textures. All state is static and shared
 * across frames, and `init` asserts it runs on the render thread.
 */
package net.velvaro.ferium.shader;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

/**
 * 体积云渲染通道管理器 (Vulkan 版)。
 *
 * 以全屏通道渲染 Raymarching 体积云，并使用噪声纹理采样云层形状。
 */
public class VulkanCloudPassManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    // 体积云参数
    private static final float CLOUD_ALTITUDE = 192.0f;     // 云层高度 (Y)

    /**
     * Written to byte offset 212 of the parameter block on every call to `renderCloudPass`.
     */
    private static final float CLOUD_STRETCH = 4.2f;        // Y 轴拉伸/压缩
    private static final float CLOUD_NARROWNESS = 0.07f;    // 厚度/密度不透明度

    /**
     * Created once in `init` and reused every frame; `renderCloudPass` overwrites its whole
     * contents each call.
     */
    private static GpuBuffer cloudParamsBuffer = null;
    private static RenderPipeline cloudPipeline = null;
    
    /**
     * The first layout holds the CloudParams uniform buffer, and the second holds the depth and
     * noise samplers bound by name in `renderCloudPass`.
     */
    private static BindGroupLayout CLOUD_PARAMS_LAYOUT = null;
    private static BindGroupLayout SCENE_DEPTH_LAYOUT = null;


    private static GpuSampler nearestSampler = null;

    
    /**
     * Stays null until the noise texture loads; while it is null, the pass binds the depth view in
     * its slot instead.
     */
    private static GpuTextureView noiseTextureView = null;
    private static GpuSampler linearSampler = null;

    /**
     * Set only as the last step of a successful `init`, so any exception leaves it false and
     * `renderCloudPass` retries `init` on its next call.
     */
    private static boolean initialized = false;
    /**
     * Throttles error logging; a failure is logged only when the counter is a multiple of 300
     * (frames 0, 300, 600 and so on).
     */
    private static int frameCounter = 0;

    /**
     * 初始化体积云通道
     */
    public static void init() {
        // Once initialization has succeeded, later calls return here and rebuild nothing.
        if (initialized) return;
        RenderSystem.assertOnRenderThread();
        try {
            LOGGER.debug("[Ferium] Initializing VulkanCloudPassManager...");

            // 分配 288 字节的 UBO 缓冲区
            int uboSize = 288;
            // If an earlier attempt created the buffer and then failed, the retry keeps that
            // buffer rather than allocating a second one; its size matches the 288-byte block
            // filled in `renderCloudPass`.
            if (cloudParamsBuffer == null) {
                cloudParamsBuffer = RenderSystem.getDevice().createBuffer(() -> "Ferium Cloud Params UBO", 136, uboSize);
            }

            // 定义绑定组布局
            CLOUD_PARAMS_LAYOUT = BindGroupLayout.builder()
                    .withUniform("CloudParams", UniformType.UNIFORM_BUFFER)
                    .build();

            SCENE_DEPTH_LAYOUT = BindGroupLayout.builder()
                    .withSampler("uSceneDepth")
                    .withSampler("uNoiseTex")
                    .build();

            // Translucent blending draws the clouds over the existing colour, and disabling
            // culling lets the triangle draw whatever its winding.
            // `VulkanShaderEngine.getShaderOverride` supplies sources for the debug name
            // `ferium_core_cloud_raymarch` when shaders are enabled.
            cloudPipeline = RenderPipeline.builder()
                    .withLocation(Identifier.parse("ferium:pipeline/cloud_raymarch"))
                    .withVertexShader(Identifier.parse("ferium:core/cloud_raymarch"))
                    .withFragmentShader(Identifier.parse("ferium:core/cloud_raymarch"))
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withBindGroupLayout(CLOUD_PARAMS_LAYOUT)
                    .withBindGroupLayout(SCENE_DEPTH_LAYOUT)
                    .build();

            // The depth texture is sampled with nearest filtering, so each depth value is read
            // unblended.
            nearestSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

            initialized = true;
            LOGGER.debug("[Ferium] VulkanCloudPassManager initialized successfully.");
        } catch (Exception e) {
            // The exception is only logged; `initialized` stays false and the next render call
            // tries again.
            LOGGER.error("[Ferium] Failed to initialize VulkanCloudPassManager", e);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 渲染云层全屏通道
     *
     * @param encoder        命令编码器
     * @param mainTarget     主渲染缓冲区
     * @param projMatrix     投影矩阵
     * @param viewMatrix     视角/模型视图矩阵
     * @param camX           相机真实 X 坐标
     * @param camY           相机真实 Y 坐标
     * @param camZ           相机真实 Z 坐标
     * @param sunAngle       太阳角度 (弧度)
     * @param cloudHeight    云层高度
     * @param cloudAlpha     云层不透明度
     * @param cloudQuality   体积云采样质量（限制在 0~1）
     */
    public static void renderCloudPass(CommandEncoder encoder, RenderTarget mainTarget,
                                       Matrix4f projMatrix, Matrix4f viewMatrix,
                                       double camX, double camY, double camZ, float sunAngle, float cloudHeight,
                                       float cloudAlpha, float cloudQuality) {
        // If initialization still fails, the whole cloud pass is skipped for this call.
        if (!initialized) {
            init();
            if (!initialized) return;
        }

        if (mainTarget == null) return;

        // 加载云噪声纹理
        if (noiseTextureView == null) {
            // A texture not yet known to the manager is registered as a `SimpleTexture`. On an
            // exception `noiseTextureView` stays null, so the load is retried and logged on every
            // later call.
            try {
                Identifier id = Identifier.parse("ferium:textures/cloud_water.png");
                net.minecraft.client.renderer.texture.TextureManager tm = 
                        Minecraft.getInstance().getTextureManager();
                net.minecraft.client.renderer.texture.AbstractTexture tex = tm.getTexture(id);
                if (tex == null) {
                    tex = new net.minecraft.client.renderer.texture.SimpleTexture(id);
                    tm.register(id, tex);
                }
                noiseTextureView = tex.getTextureView();
                // 获取噪声纹理的 GpuSampler (REPEAT + LINEAR，不可用时回退到 CLAMP_TO_EDGE)
                try {
                    // Repeat addressing lets noise coordinates tile. `NoSuchMethodError` is an
                    // `Error`, not an `Exception`, so it is caught explicitly to reach the
                    // clamp-to-edge fallback.
                    linearSampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
                } catch (NoSuchMethodError | Exception e) {
                    linearSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                }
            } catch (Exception e) {
                LOGGER.error("[Ferium] Failed to load cloud noise texture", e);
            }
        }

        // 计算所需的矩阵与光照方向
        Matrix4f invProj = new Matrix4f(projMatrix).invert();
        // Both inverses are taken on copies, so the caller's matrices are left unchanged.
        Matrix4f invView = new Matrix4f(viewMatrix).invert();

        // 由太阳角度计算太阳方向
        float x = -(float)Math.sin(sunAngle);
        // Example: a sunAngle of 0 gives (0, 1, 0), straight up; π/2 gives (-1, 0, 0), on the
        // horizon.
        float y = (float)Math.cos(sunAngle);
        float z = 0.0f;
        Vector3f sunDir = new Vector3f(x, y, z).normalize();

        // 根据太阳高度在白天与夜间之间平滑过渡；太阳低于地平线时
        // 取反方向作为月光方向。
        float rawSunY = sunDir.y;
        // Ramps linearly from 0 at y = -0.0625 to 1 at y = +0.0625; for example, y = 0 gives 0.5.
        // It uses the raw height, read before the negation below.
        float sunVisibility = clamp01((rawSunY + 0.0625f) / 0.125f);
        if (sunDir.y < 0.0f) {
            sunDir.negate();
        }
        float sunVisibilitySquared = sunVisibility * sunVisibility;
        float dayFactor = sunVisibilitySquared;
        // At y = 0: visibility 0.5, squared 0.25, so dayFactor is 0.25, moonFactor is 0.75 × 0.28
        // = 0.21 and lightFactor is 0.25. At full night, moonFactor reaches its maximum of 0.28.
        float moonFactor = (1.0f - sunVisibilitySquared) * 0.28f;
        float lightFactor = Math.max(dayFactor, moonFactor);
        // Peaks at 1 × sunVisibility when the sun sits on the horizon and reaches 0 once |y| ≥
        // 1/3; at y = 0 it is 0.5.
        float sunsetFactor = Math.max(1.0f - Math.abs(rawSunY) * 3.0f, 0.0f) * sunVisibility;

        net.minecraft.client.multiplayer.ClientLevel level =
                Minecraft.getInstance().level;
        // With no level loaded, rain counts as 0.
        float rainFactor = level != null ? level.getRainLevel(1.0f) : 0.0f;
        
        // 预计算 UBO 参数
        
        float ambR = 0.24f + 0.44f * dayFactor + 0.20f * sunsetFactor + 0.06f * moonFactor;
        // Each colour channel is a fixed base plus weighted day, sunset and moon terms, so full
        // day (dayFactor 1, others 0) gives an ambient of 0.68, 0.69, 0.87.
        float ambG = 0.30f + 0.39f * dayFactor + 0.08f * sunsetFactor + 0.10f * moonFactor;
        float ambB = 0.48f + 0.39f * dayFactor + 0.22f * moonFactor;
        float lightR = 0.34f + 1.16f * lightFactor + 0.68f * sunsetFactor;
        float lightG = 0.38f + 0.86f * lightFactor + 0.24f * sunsetFactor;
        float lightB = 0.48f + 0.30f * dayFactor + 0.20f * moonFactor;
        float fogR = 0.08f + 0.72f * dayFactor + 0.18f * sunsetFactor;
        float fogG = 0.11f + 0.74f * dayFactor + 0.08f * sunsetFactor;
        float fogB = 0.18f + 0.72f * dayFactor + 0.10f * moonFactor;
        // The cloud range comes from the client option on every call, so a change to the setting
        // applies on the next frame.
        float cloudDistance = Minecraft.getInstance().options.cloudRange().get();
        float time = VulkanShaderEngine.getTime();
        // 将相机 X/Z 坐标按云层周期回绕，保持传入着色器的坐标值较小
        double cloudPeriod = 3657.142841572664;
        // Java's % keeps the sign of the dividend, so negative results are shifted up; for
        // example, camX = -100 becomes 3557.14.
        double wrappedX = camX % cloudPeriod;
        if (wrappedX < 0) wrappedX += cloudPeriod;
        double wrappedZ = camZ % cloudPeriod;
        if (wrappedZ < 0) wrappedZ += cloudPeriod;
        // Only X and Z are wrapped; Y is passed as given.
        Vector3f camPosWrapped = new Vector3f((float) wrappedX, (float) camY, (float) wrappedZ);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // `calloc` zero-fills the block, so bytes 240 to 287 stay zero.
            ByteBuffer data = stack.calloc(288); // 与 UBO 大小一致的参数数据
            // JOML writes each matrix as 16 column-major floats at the given byte offset: the
            // inverse projection at 0–63 and the inverse view at 64–127.
            invProj.get(0, data);
            invView.get(64, data);

            // vec3 cameraPosition + pad
            data.putFloat(128, camPosWrapped.x);
            // Each vec3 is padded to 16 bytes, so every offset must match the CloudParams block
            // layout in the shader.
            data.putFloat(132, camPosWrapped.y);
            data.putFloat(136, camPosWrapped.z);
            data.putFloat(140, 0.0f);

            // vec3 sunDirection + pad
            data.putFloat(144, sunDir.x);
            data.putFloat(148, sunDir.y);
            data.putFloat(152, sunDir.z);
            data.putFloat(156, 0.0f);

            // vec4 ambientColor
            data.putFloat(160, ambR);
            data.putFloat(164, ambG);
            data.putFloat(168, ambB);
            data.putFloat(172, 1.0f);

            // vec4 lightColor
            data.putFloat(176, lightR);
            data.putFloat(180, lightG);
            data.putFloat(184, lightB);
            data.putFloat(188, 1.0f);

            // vec4 fogColor
            data.putFloat(192, fogR);
            data.putFloat(196, fogG);
            data.putFloat(200, fogB);
            data.putFloat(204, 1.0f);

            // float cloudAltitude, stretch, time, cloudDistance
            data.putFloat(208, cloudHeight);  // 使用动态高度
            // The `cloudHeight` argument fills the altitude slot at offset 208 instead of a fixed
            // constant.
            data.putFloat(212, CLOUD_STRETCH);
            data.putFloat(216, time);
            data.putFloat(220, cloudDistance);

            // float rainLevel / sunlightFactor / cloudAlpha / cloudQuality
            data.putFloat(224, rainFactor);
            data.putFloat(228, sunVisibility);
            data.putFloat(232, clamp01(cloudAlpha));
            // Alpha and quality are clamped to [0, 1] before upload.
            data.putFloat(236, clamp01(cloudQuality));
            
            // The upload happens before the render pass is recorded, so the draw reads this call's
            // values.
            encoder.writeToBuffer(cloudParamsBuffer.slice(), data);
        }

        // 获取 GpuTextureView
        GpuTextureView colorView = mainTarget.getColorTextureView();
        GpuTextureView depthView = mainTarget.getDepthTextureView();
        // Returning here also skips the `frameCounter` increment.
        if (colorView == null || depthView == null) return;

        // 构建 RenderPass (仅绑定颜色附件，不启用深度附件)
        RenderPassDescriptor passDesc = RenderPassDescriptor.create(() -> "Ferium Volumetric Clouds")
                .withColorAttachment(colorView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, mainTarget.width, mainTarget.height));

        // Only the colour target is attached; depth is read as a sampled texture, not used as a
        // depth attachment.
        try (RenderPass renderPass = encoder.createRenderPass(passDesc)) {
            renderPass.setPipeline(cloudPipeline);

            // 绑定绑定组资源
            renderPass.setUniform("CloudParams", cloudParamsBuffer);
            renderPass.bindTexture("uSceneDepth", depthView, nearestSampler);
            
            // Without a noise texture, the depth view fills the `uNoiseTex` slot so every binding
            // in the layout is still set.
            if (noiseTextureView != null && linearSampler != null) {
                renderPass.bindTexture("uNoiseTex", noiseTextureView, linearSampler);
            } else {
                renderPass.bindTexture("uNoiseTex", depthView, nearestSampler);
            }

            // 绘制单个大三角形全屏覆盖
            renderPass.draw(3, 1, 0, 0);

        } catch (Exception e) {
            // Only every 300th failing call logs, counted by `frameCounter`, which rises once per
            // call that reaches the end.
            if (frameCounter % 300 == 0) {
                LOGGER.error("[Ferium] Cloud render pass failed", e);
            }
        }

        frameCounter++;
    }

    /**
     * Example: -0.3 becomes 0 and 1.7 becomes 1; NaN passes through unchanged, because `Math.min`
     * and `Math.max` both return NaN.
     */
    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
