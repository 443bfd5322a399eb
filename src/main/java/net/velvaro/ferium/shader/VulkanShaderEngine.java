/*
 * Chooses replacement shader source for a shader being compiled, keyed by its debug filename and
 * stage, and returns null when the original should be kept. When shaders are disabled, only the
 * vanilla and Sodium terrain replacements apply. When they are enabled, the shadow-entity and
 * cloud shaders come first, then a loaded shader pack, then the shadow shader, then terrain.
 * Built-in sources are read from the classpath under /assets/ferium/shaders/. The class also keeps
 * the accumulated time that the cloud pass uploads, and a device reference used reflectively to
 * clear pipeline and shader caches.
 */
package net.velvaro.ferium.shader;

import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import net.velvaro.ferium.config.FeriumConfig;

import org.slf4j.Logger;

public class VulkanShaderEngine {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads, through `Boolean.getBoolean`, so it takes effect only if the
     * JVM starts with -Dferium.experimentalVanillaWaterShader=true.
     */
    private static final boolean EXPERIMENTAL_VANILLA_WATER_SHADER = Boolean.getBoolean("ferium.experimentalVanillaWaterShader");

    /**
     * Grows by `updateTime` and is read by `VulkanCloudPassManager` as its time parameter.
     */
    private static float time = 0.0f;
    /**
     * Held as a plain `Object` because it is reached only through reflection in
     * `clearVulkanCaches`.
     */
    private static Object vulkanDevice = null;

    /**
     * 按增量累加【时间】，忽略非有限值以及不在 (0, 10) 范围内的增量。
     */
    public static void updateTime(float deltaTime) {
        // Example: 0.016 is added; 0, -1, 12 and NaN are ignored, leaving the time unchanged.
        if (!Float.isNaN(deltaTime) && !Float.isInfinite(deltaTime) 
                && deltaTime > 0.0f && deltaTime < 10.0f) {
            time += deltaTime;
        }
    }

    /**
     * 返回当前累计的【时间】。
     */
    public static float getTime() {
        return time;
    }

    /**
     * 注册当前的 Vulkan device 对象
     */
    public static void setVulkanDevice(Object device) {
        // Replaces any earlier device; registering null makes `clearVulkanCaches` warn and return.
        vulkanDevice = device;
        LOGGER.debug("[Ferium] Vulkan device registered to VulkanShaderEngine.");
    }

    /**
     * 运行时通过反射清空 Vulkan device 的管线和着色器缓存。
     */
    public static void clearVulkanCaches() {
        if (vulkanDevice == null) {
            LOGGER.warn("[Ferium] Cannot clear caches: Vulkan device is not registered.");
            return;
        }
        try {
            try {
                // 优先调用公开的 clearPipelineCache 方法
                Method clearPipelineCache = vulkanDevice.getClass().getMethod("clearPipelineCache");
                clearPipelineCache.invoke(vulkanDevice);
                LOGGER.debug("[Ferium] Vulkan device pipeline and shader caches cleared successfully.");
            } catch (NoSuchMethodException e) {
                // 没有该方法时，直接清空内部字段 pipelineCache 与 shaderCache
                Field pipelineCacheField = vulkanDevice.getClass().getDeclaredField("pipelineCache");
                pipelineCacheField.setAccessible(true);
                Map<?, ?> pipelineCache = (Map<?, ?>) pipelineCacheField.get(vulkanDevice);
                if (pipelineCache != null) {
                    pipelineCache.clear();
                }

                Field shaderCacheField = vulkanDevice.getClass().getDeclaredField("shaderCache");
                shaderCacheField.setAccessible(true);
                Map<?, ?> shaderCache = (Map<?, ?>) shaderCacheField.get(vulkanDevice);
                if (shaderCache != null) {
                    shaderCache.clear();
                }
                LOGGER.debug("[Ferium] Vulkan device pipeline and shader caches cleared successfully.");
            }
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to clear Vulkan device caches", e);
        }
    }

    /**
     * 根据 debugFilename 与着色器类型返回替换用的着色器源码，
     * 不需要替换时返回 null。
     */
    public static String getShaderOverride(String debugFilename, ShaderType type, String originalSource) {
        // The config is read on every call, so toggling it changes the result for the next shader
        // compiled.
        boolean shadersEnabled = FeriumConfig.get().enableShaders;

        // With shaders disabled, no Ferium shader, shader-pack or shadow replacement applies; only
        // terrain is replaced.
        if (!shadersEnabled) {
            if ("minecraft_core_terrain".equals(debugFilename)) {
                return getMinecraftTerrainOverride(type, originalSource);
            }
            if (isSodiumTerrainShader(debugFilename)) {
                return getSodiumTerrainOverride(debugFilename, type);
            }
            return null;
        }

        // Shadow-entity and cloud shaders are checked before the shader pack, so a pack cannot
        // replace them. Any other stage falls through to the later checks.
        if ("ferium_core_shadow_entity".equals(debugFilename)) {
            if (type == ShaderType.VERTEX) {
                return loadShaderResource("core/shadow_entity.vsh");
            } else if (type == ShaderType.FRAGMENT) {
                return loadShaderResource("core/shadow_entity.fsh");
            }
        }

        if ("ferium_core_cloud_raymarch".equals(debugFilename)) {
            if (type == ShaderType.VERTEX) {
                return loadShaderResource("core/cloud_raymarch.vsh");
            } else if (type == ShaderType.FRAGMENT) {
                return loadShaderResource("core/cloud_raymarch.fsh");
            }
        }

        // 优先在已加载的 shader pack 中寻找 shader
        if (ShaderPackLoader.isPackLoaded()) {
            // A pack source has its #include directives resolved before it is returned; a null
            // source falls through to the built-in replacements.
            String packSource = ShaderPackLoader.getShaderSource(debugFilename, type, originalSource);
            if (packSource != null) {
                // Resolve #include directives
                return ShaderPackLoader.resolveIncludes(packSource);
            }
        }

        // 自定义阴影渲染管线拦截
        if ("ferium_core_shadow".equals(debugFilename)) {
            // Unlike shadow-entity and cloud, the shadow shader is checked after the pack, so a
            // pack can supply its own.
            if (type == ShaderType.VERTEX) {
                return loadShaderResource("core/shadow.vsh");
            } else if (type == ShaderType.FRAGMENT) {
                return loadShaderResource("core/shadow.fsh");
            }
        }

        if ("minecraft_core_terrain".equals(debugFilename)) {
            return getMinecraftTerrainOverride(type, originalSource);
        }

        // Any name that matches no rule keeps its original source.
        return isSodiumTerrainShader(debugFilename) ? getSodiumTerrainOverride(debugFilename, type) : null;
    }

    private static boolean isSodiumTerrainShader(String debugFilename) {
        // The name must contain "sodium" plus either "block_layer_opaque" or
        // "ferium_shadow_layer"; a null name never matches.
        return debugFilename != null
                && debugFilename.contains("sodium")
                && (debugFilename.contains("block_layer_opaque") || debugFilename.contains("ferium_shadow_layer"));
    }

    private static String getSodiumTerrainOverride(String debugFilename, ShaderType type) {
        if (type == ShaderType.VERTEX) {
            LOGGER.debug("[Ferium] Overriding Sodium terrain VERTEX with sodium/block_layer_opaque.vsh");
            return loadShaderResource("sodium/block_layer_opaque.vsh");
        }
        if (type == ShaderType.FRAGMENT) {
            // Shadow layers get their own fragment shader and notify `SodiumCompat`; every other
            // matching name shares the opaque fragment shader.
            if (debugFilename.contains("ferium_shadow_layer")) {
                LOGGER.debug("[Ferium] Overriding Sodium shadow FRAGMENT with sodium/block_layer_shadow.fsh");
                net.velvaro.ferium.compat.SodiumCompat.onShadowFragmentSelected();
                return loadShaderResource("sodium/block_layer_shadow.fsh");
            }
            LOGGER.debug("[Ferium] Overriding Sodium terrain FRAGMENT with sodium/block_layer_opaque.fsh");
            return loadShaderResource("sodium/block_layer_opaque.fsh");
        }
        // Stages other than vertex and fragment get no replacement.
        return null;
    }

    private static String getMinecraftTerrainOverride(ShaderType type, String originalSource) {
        // While the system property is off, `isWater` is always false and both stages use the
        // terrain shaders.
        if (type == ShaderType.VERTEX) {
            // 实验性开关开启时，以源码中的 ALPHA_CUTOUT 0.01 / 0.1 或 translucent 识别半透明（水）地形
            boolean isWater = EXPERIMENTAL_VANILLA_WATER_SHADER
                    && originalSource != null
                    && (originalSource.contains("ALPHA_CUTOUT 0.01")
                    || originalSource.contains("ALPHA_CUTOUT 0.1")
                    || originalSource.contains("translucent"));
            if (isWater) {
                LOGGER.debug("[Ferium] Overriding minecraft_core_terrain VERTEX with water.vsh");
                return loadShaderResource("water.vsh");
            }
            LOGGER.debug("[Ferium] Overriding minecraft_core_terrain VERTEX with terrain.vsh");
            return loadShaderResource("terrain.vsh");
        } else if (type == ShaderType.FRAGMENT) {
            // Repeats the same substring test as the vertex branch, so both stages of one program
            // pick water or terrain together.
            boolean isWater = EXPERIMENTAL_VANILLA_WATER_SHADER
                    && originalSource != null
                    && (originalSource.contains("ALPHA_CUTOUT 0.01")
                    || originalSource.contains("ALPHA_CUTOUT 0.1")
                    || originalSource.contains("translucent"));
            if (isWater) {
                LOGGER.debug("[Ferium] Overriding minecraft_core_terrain FRAGMENT with water.fsh (source matched translucent/water)");
                return loadShaderResource("water.fsh");
            }
            LOGGER.debug("[Ferium] Overriding minecraft_core_terrain FRAGMENT with terrain.fsh");
            return loadShaderResource("terrain.fsh");
        }
        return null;
    }

    /**
     * A missing resource or a read error returns null, which callers pass on, so the original
     * shader source is kept.
     */
    private static String loadShaderResource(String path) {
        String fullPath = "/assets/ferium/shaders/" + path;
        try (InputStream is = VulkanShaderEngine.class.getResourceAsStream(fullPath)) {
            if (is == null) {
                LOGGER.error("[Ferium] Failed to locate custom shader: {}", fullPath);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // Lines are joined with "\n", which normalises line endings and drops any trailing
                // newline.
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            LOGGER.error("[Ferium] Error loading custom shader: " + fullPath, e);
            return null;
        }
    }
}
