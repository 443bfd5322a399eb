/*
 * Checks that the mod's shader overrides compile into Vulkan SPIR-V with its shaders switched on
 * and off, and that a shader pack which fails to compile surfaces as an IllegalStateException
 * caused by ShaderCompileException. Each check clears the engine's caches and then builds a frame
 * or a pipeline. It then searches the compiled modules' bytes for debug names through spirv, a
 * helper that the shader pack test also calls.
 */
package net.velvaro.ferium.shader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vulkan.glsl.ShaderCompileException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.renderer.RenderPipelines;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.config.FeriumConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShaderOverrideTest {
    @BeforeAll
    static void start() throws Exception {
        // A JVM-wide property, set before the game starts and never cleared here, so it holds for
        // every test that runs after this class in the same JVM.
        System.setProperty("ferium.experimentalVanillaWaterShader", "true");
        TestGame.start();
    }

    /** The SPIR-V of every compiled module whose key starts with the name and stage, as text, with its debug names. */
    static String spirv(String nameAndStage) {
        StringBuilder out = new StringBuilder();
        // Several modules can share a prefix, for example those of more than one terrain pipeline,
        // and their bytes are joined into one string, so a match may come from any of them.
        TestGame.device.shaderModules().forEach((key, module) -> {
            if (!key.startsWith(nameAndStage)) return;
            byte[] bytes = new byte[module.spirv().remaining()];
            // Reading through a duplicate leaves the module's own buffer position untouched, so
            // later reads still see every byte; ISO-8859-1 maps each byte to one char, so debug
            // names survive as plain text.
            module.spirv().duplicate().get(bytes);
            out.append(new String(bytes, StandardCharsets.ISO_8859_1));
        });
        return out.toString();
    }

    @Test
    void everyOverrideCompilesWithShadersOnAndOff() {
        VulkanShaderEngine.clearVulkanCaches();
        TestGame.frame();
        assertTrue(spirv("minecraft_core_terrain.vsh").contains("TerrainShadowSplits"));
        assertTrue(spirv("minecraft_core_terrain.fsh").contains("uShadowMap"));
        // The translucent pipeline (ALPHA_CUTOUT 0.01) gets the water shader, which reads the opaque scene.
        assertTrue(spirv("minecraft_core_terrain.fsh").contains("uOpaqueDepth"));
        for (String name : new String[]{"ferium_core_shadow.", "ferium_core_shadow_cutout.", "ferium_core_shadow_entity.", "ferium_core_cloud_raymarch."}) {
            assertFalse(spirv(name + "vsh").isEmpty(), name);
            assertFalse(spirv(name + "fsh").isEmpty(), name);
        }

        // With shaders off, the terrain fragment still carries the split block, but no module
        // keyed ferium_core_shadow is compiled at all.
        FeriumConfig.get().enableShaders = false;
        VulkanShaderEngine.clearVulkanCaches();
        TestGame.frame();
        assertTrue(spirv("minecraft_core_terrain.fsh").contains("TerrainShadowSplits"));
        assertTrue(spirv("ferium_core_shadow.").isEmpty());
        FeriumConfig.get().enableShaders = true;
    }

    @Test
    void aFailingOverrideEndsInShaderCompileException() throws Exception {
        Path shaders = Files.createDirectories(TestGame.gameDir.resolve("shaderpacks/broken/shaders"));
        Files.writeString(shaders.resolve("gbuffers_terrain.vsh"), "void main() { gl_Position = undefinedValue; }\n");
        Files.writeString(shaders.resolve("gbuffers_terrain.fsh"), "void main() { }\n");
        ShaderPackLoader.loadPack(shaders.getParent());
        VulkanShaderEngine.clearVulkanCaches();
        try {
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> TestGame.device.getPipeline(RenderPipelines.SOLID_TERRAIN));
            assertInstanceOf(ShaderCompileException.class, failure.getCause());
        } finally {
            // Unloading in finally keeps the broken pack from reaching later tests even when an
            // assertion above fails.
            ShaderPackLoader.unloadPack();
        }
    }
}
