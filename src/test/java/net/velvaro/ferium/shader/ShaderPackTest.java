/*
 * Loads a small shader pack from a folder and from a zip and checks that its terrain program
 * reaches the compiled terrain fragment SPIR-V. It also checks that switching shaders off, or
 * loading a pack without a terrain program, leaves the built-in override in place. terrainFragment
 * clears the engine caches and requests the solid terrain pipeline before reading the SPIR-V. The
 * cleanup after each test unloads the pack and switches shaders back on.
 */
package net.velvaro.ferium.shader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.renderer.RenderPipelines;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.config.FeriumConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShaderPackTest {
    /**
     * Map.of gives no iteration order, so files are written and zipped in any order; the two
     * libraries use include paths with and without a leading slash, and the fragment uses GLSL 120
     * built-ins such as gl_FragData and texture2D.
     */
    private static final Map<String, String> PACK = Map.of(
            // Two libraries that include each other, each behind its include guard.
            "shaders/lib/tint.glsl", "#ifndef TINT\n#define TINT\n#include \"/lib/light.glsl\"\n"
                    + "vec4 packTint(vec4 c) { return c * vec4(0.9, 1.0, 0.9, 1.0) * packLight(); }\n#endif\n",
            "shaders/lib/light.glsl", "#ifndef LIGHT\n#define LIGHT\n#include \"lib/tint.glsl\"\n"
                    + "float packLight() { return 1.0; }\n#endif\n",
            "shaders/gbuffers_terrain.vsh", "#version 120\nvarying vec2 texcoord;\nvoid main() {\n"
                    + "    texcoord = gl_MultiTexCoord0.xy;\n    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;\n}\n",
            "shaders/gbuffers_terrain.fsh", "#version 120\n#include \"lib/tint.glsl\"\nuniform sampler2D gtexture;\n"
                    + "uniform float viewWidth, viewHeight;\nuniform mat4 gbufferModelViewInverse;\nvarying vec2 texcoord;\nvoid main() {\n"
                    + "    gl_FragData[0] = packTint(texture2D(gtexture, texcoord)) * gbufferModelViewInverse[0].x * viewWidth / viewHeight;\n}\n");

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    @AfterEach
    void unload() {
        ShaderPackLoader.unloadPack();
        FeriumConfig.get().enableShaders = true;
    }

    private static String terrainFragment() {
        VulkanShaderEngine.clearVulkanCaches();
        // The pipeline is requested only so that its modules get compiled; the returned pipeline
        // is dropped.
        TestGame.device.getPipeline(RenderPipelines.SOLID_TERRAIN);
        return ShaderOverrideTest.spirv("minecraft_core_terrain.fsh");
    }

    @Test
    void aFolderAndAZipPackReplaceTheTerrainProgram() throws Exception {
        Path folder = TestGame.gameDir.resolve("shaderpacks/folder");
        for (Map.Entry<String, String> file : PACK.entrySet()) {
            // Keys name files under shaders/ and shaders/lib/, so the parent folders are made
            // first.
            Files.createDirectories(folder.resolve(file.getKey()).getParent());
            Files.writeString(folder.resolve(file.getKey()), file.getValue());
        }
        ShaderPackLoader.loadPack(folder);
        assertTrue(terrainFragment().contains("packTint"));

        Path zip = TestGame.gameDir.resolve("shaderpacks/pack.zip");
        // Only file entries are written, with no folder entries; closing the stream at the end of
        // try finishes the archive before it is loaded.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, String> file : PACK.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        ShaderPackLoader.loadPack(zip);
        assertTrue(terrainFragment().contains("packTint"));

        // The pack stays loaded here, so this checks that the setting alone keeps its program out;
        // the per-test cleanup switches shaders back on.
        FeriumConfig.get().enableShaders = false;
        assertFalse(terrainFragment().contains("packTint"));
    }

    @Test
    void aPackWithoutATerrainProgramLeavesTheBuiltInOverride() throws Exception {
        Path pack = Files.createDirectories(TestGame.gameDir.resolve("shaderpacks/sky-only/shaders"));
        // The pack holds only a sky program, so the terrain fragment must fall back to the
        // built-in override, recognised by its split block.
        Files.writeString(pack.resolve("gbuffers_skybasic.fsh"), "void main() { }\n");
        ShaderPackLoader.loadPack(pack.getParent());
        String spirv = terrainFragment();
        assertFalse(spirv.contains("packTint"));
        assertTrue(spirv.contains("TerrainShadowSplits"));
    }
}
