/*
 * Holds the settings as a lazily created singleton, stored as pretty-printed JSON in ferium.json
 * inside the Fabric config directory. get() calls load() on first use. load() writes defaults when
 * the file is absent, otherwise parses it with Gson and falls back to in-memory defaults on I/O or
 * parse errors. Callers change the public fields directly and then call save() to write the whole
 * instance back.
 */
package net.velvaro.ferium.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeriumConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("FeriumConfig");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This is resolved once, when the class is initialised, so FabricLoader must already report
     * the config directory before the class is first used.
     */
    private static final File CONFIG_FILE = getConfigPath().toFile();

    private static FeriumConfig instance;

    /**
     * Boxed so that a null read from JSON can be detected and replaced with true in load(); the
     * other fields are primitives.
     */
    public Boolean enableShaders = true;
    public boolean enableShadows = true;
    public boolean enableCaustics = true;
    public boolean enableClouds = true;
    public boolean enableWaterWaves = true;
    public boolean enableWetness = true;
    public int shadowResolution = 4096;

    private FeriumConfig() {}

    public static FeriumConfig get() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("ferium.json");
    }

    public static void load() {
        if (!CONFIG_FILE.exists()) {
            instance = new FeriumConfig();
            // Writes the defaults out at once, so the file exists from the first run onward.
            save();
            return;
        }

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            instance = GSON.fromJson(reader, FeriumConfig.class);
            // Gson yields null for an empty file, so an empty ferium.json also falls back to
            // defaults.
            if (instance == null) {
                instance = new FeriumConfig();
            }
            // In case enableShaders was missing from the config, apply the default.
            if (instance.enableShaders == null) {
                instance.enableShaders = true;
            }
        } catch (IOException | JsonParseException e) {
            // Defaults are kept only in memory. The unreadable or malformed file is not overwritten
            // until save().
            LOGGER.error("[Ferium] Failed to load configuration file", e);
            instance = new FeriumConfig();
        }
    }

    public static void save() {
        if (instance == null) {
            instance = new FeriumConfig();
        }
        
        // Missing parent directories are created first, because FileWriter fails when the
        // directory is absent.
        File parent = CONFIG_FILE.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(instance, writer);
        } catch (IOException e) {
            LOGGER.error("[Ferium] Failed to save configuration file", e);
        }
    }
}
