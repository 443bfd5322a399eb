/*
 * Works the config screen the way a player would. Each test writes a settings file, loads it,
 * opens Video Settings and presses the logo button, then presses widgets by label prefix. The
 * checks cover the values shown, the inactive state of the lines while shaders are off, resolution
 * cycling, Save rewriting the file and rebuilding the shadow textures or clearing the compiled
 * shaders, and Save with no change or Cancel leaving the file as it was and returning to Video
 * Settings.
 */
package net.velvaro.ferium.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.velvaro.ferium.TestGame;
import net.velvaro.ferium.config.FeriumConfig;
import net.velvaro.ferium.shader.VulkanShadowPassManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FeriumConfigScreenTest {
    private static Path file;
    private VideoSettingsScreen videoSettings;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        file = TestGame.gameDir.resolve("config/ferium.json");
        // The config directory is made once, so writeString in open can create the file even
        // before anything else has saved.
        Files.createDirectories(file.getParent());
    }

    /** Opens Video Settings and presses its Ferium button, with the given settings file. */
    private void open(String json) throws Exception {
        Files.writeString(file, json);
        // The file is loaded before the screens are built, so the screen shows this file's values.
        FeriumConfig.load();
        videoSettings = new VideoSettingsScreen(null);
        TestGame.minecraft.setScreenAndShow(videoSettings);
        AbstractWidget logo = widget("Ferium");
        assertInstanceOf(FeriumLogoButton.class, logo);
        // The 16 px logo sits 24 px from the right edge, which leaves an 8 px margin on that side,
        // matching the 8 px from the top.
        assertEquals(videoSettings.width - 24, logo.x);
        assertEquals(8, logo.y);
        press("Ferium");
        assertInstanceOf(FeriumConfigScreen.class, TestGame.minecraft.gui.screen());
    }

    /**
     * The first renderable whose label starts with the text wins, and none matching throws
     * NoSuchElementException.
     */
    private static AbstractWidget widget(String label) {
        return TestGame.minecraft.gui.screen().renderables.stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    private static String press(String label) {
        AbstractWidget w = widget(label);
        w.mouseClicked(w.x + 1, w.y + 1);
        // The label is read after the click, so cycling buttons return the new value.
        return w.getMessage().getString();
    }

    @BeforeEach
    void reset() throws Exception {
        // The file is deleted before each test, so none of them starts from a file an earlier test
        // saved.
        Files.deleteIfExists(file);
    }

    @Test
    void showsTheSavedValuesAndShadersOffMakesTheRestInactive() throws Exception {
        open("{\"enableShaders\": true, \"enableClouds\": false, \"shadowResolution\": 2048}");
        assertEquals("Volumetric Clouds: OFF", widget("Volumetric Clouds").getMessage().getString());
        assertEquals("Shadow Resolution: 2048x2048", widget("Shadow Resolution").getMessage().getString());
        // The file had shaders on, so this press turns them off.
        press("Ferium Shaders");
        for (String line : new String[]{"Shadows", "Shadow Resolution", "Water Caustics", "Water Waves", "Volumetric Clouds", "Wetness"}) {
            assertTrue(widget(line).getMessage().getString().endsWith("INACTIVE"), line);
            assertFalse(widget(line).active, line);
        }
        // Compiled shader modules exist before Save, and the check after Save shows that changing
        // the shaders setting clears them.
        assertFalse(TestGame.device.shaderModules().isEmpty());
        press("Save");
        assertTrue(TestGame.device.shaderModules().isEmpty(), "switching the shaders clears the compiled shaders");
    }

    @Test
    void resolutionStepsAndWrapsAndAnOddValueGoesTo1024() throws Exception {
        open("{\"shadowResolution\": 3000}");
        // 3000 is not one of the steps, so the first press goes to 1024. After that each press
        // doubles the value, and 16384 wraps back to 1024.
        for (int expected : new int[]{1024, 2048, 4096, 8192, 16384, 1024}) {
            assertEquals("Shadow Resolution: " + expected + "x" + expected, press("Shadow Resolution"));
        }
    }

    @Test
    void saveWritesAndRecreatesTheShadowTexturesWhenTheResolutionChanged() throws Exception {
        open("{\"shadowResolution\": 1024}");
        // Shadow textures are made at 1024 first, so there is an earlier view to compare against
        // after Save.
        VulkanShadowPassManager.init();
        GpuTextureView before = VulkanShadowPassManager.getShadowDepthView();
        press("Shadow Resolution");
        press("Save");
        assertTrue(Files.readString(file).contains("\"shadowResolution\": 2048"));
        assertNotSame(before, VulkanShadowPassManager.getShadowDepthView());
        assertEquals(2048, VulkanShadowPassManager.getShadowDepthView().getWidth(0));
        // After saving, the game returns to the Video Settings screen that opened the config
        // screen.
        assertSame(videoSettings, TestGame.minecraft.gui.screen());
    }

    @Test
    void saveWithNothingChangedAndCancelWriteNothing() throws Exception {
        String json = "{\"enableWetness\": false}";
        open(json);
        press("Save");
        // An exact match on the text shows the file was not rewritten, since a written file has
        // the key-and-spacing form checked in FeriumConfigTest.
        assertEquals(json, Files.readString(file));
        assertSame(videoSettings, TestGame.minecraft.gui.screen());
        open(json);
        press("Water Waves");
        // Cancel drops the Water Waves change, so the file stays as it was and Video Settings is
        // shown again.
        press("Cancel");
        assertEquals(json, Files.readString(file));
        Screen screen = TestGame.minecraft.gui.screen();
        assertSame(videoSettings, screen);
    }
}
