/*
 * Tests how FeriumConfig reads and writes its file in a fresh temporary game directory. The tests
 * run in a fixed order, because each one works on the config and file that the one before it left.
 * First use writes the defaults, saved values read back, an explicit null for enableShaders reads
 * as on, and an empty or malformed file gives the defaults.
 */
package net.velvaro.ferium.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order annotations set the sequence, since later tests depend on the file the earlier ones wrote.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeriumConfigTest {
    private static Path file;

    @BeforeAll
    static void gameDir() throws Exception {
        Path dir = Files.createTempDirectory("ferium-config");
        // The property has to be set before the first FeriumConfig.get, so that the file is
        // created in this directory.
        System.setProperty("fabric.gameDir", dir.toString());
        file = dir.resolve("config/ferium.json");
    }

    @Test
    @Order(1)
    void firstUseWritesTheDefaults() throws Exception {
        FeriumConfig config = FeriumConfig.get();
        assertTrue(config.enableShaders);
        assertEquals(4096, config.shadowResolution);
        // The text check includes the exact spacing of the written key and value.
        assertTrue(Files.readString(file).contains("\"shadowResolution\": 4096"));
    }

    @Test
    @Order(2)
    void savedValuesAreReadBack() {
        FeriumConfig.get().enableClouds = false;
        FeriumConfig.get().shadowResolution = 2048;
        FeriumConfig.save();
        FeriumConfig.load();
        assertFalse(FeriumConfig.get().enableClouds);
        assertEquals(2048, FeriumConfig.get().shadowResolution);
    }

    @Test
    @Order(3)
    void explicitNullShadersReadsAsOn() throws Exception {
        // Only two keys are written, with enableShaders given as an explicit null.
        Files.writeString(file, "{\"enableShaders\": null, \"enableShadows\": false}");
        FeriumConfig.load();
        assertTrue(FeriumConfig.get().enableShaders);
        assertFalse(FeriumConfig.get().enableShadows);
    }

    @Test
    @Order(4)
    void emptyOrMalformedFileGivesTheDefaults() throws Exception {
        // The first text is empty, and the second has no closing brace. In both cases the
        // enableShadows false inside is ignored, and shadows and resolution 4096 come back,
        // including after the previous test turned shadows off.
        for (String text : new String[]{"", "{\"enableShadows\": false, \"shadowResolution\": 2048"}) {
            Files.writeString(file, text);
            FeriumConfig.load();
            assertTrue(FeriumConfig.get().enableShadows);
            assertEquals(4096, FeriumConfig.get().shadowResolution);
        }
    }
}
