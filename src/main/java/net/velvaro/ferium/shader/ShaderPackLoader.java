/*
 * Finds shader packs, which are subfolders or .zip files in a shaderpacks folder under the game
 * directory, and keeps one active pack as static state: its path and, for ZIP packs, an open
 * ZipFile. The static initializer creates the folder and auto-loads a pack. loadPack always
 * unloads the previous pack first, so at most one archive is open. getShaderSource maps a vanilla
 * shader name to a pack program, reads that program from the active pack, inlines its #include
 * files and passes the result to ShaderTranspiler, returning null whenever there is nothing to
 * override.
 */
package net.velvaro.ferium.shader;

import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Loads and manages external shader packs from the game directory.
 * Supports both extracted folders and ZIP archives.
 */
public class ShaderPackLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set once by the static initializer to the shaderpacks folder under the game directory, which
     * the initializer also creates if it is absent.
     */
    private static Path shaderpacksDir;
    /**
     * Non-null while a pack is active; isPackLoaded, getShaderSource and readFile all test it
     * first.
     */
    private static Path activePackPath = null;
    /**
     * Open only for ZIP packs; while it is set, readFile reads entries from it instead of the
     * folder, and unloadPack closes it.
     */
    private static ZipFile activeZipFile = null;

    static {
        try {
            shaderpacksDir = FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
            Files.createDirectories(shaderpacksDir);
            LOGGER.debug("[Ferium] Shaderpacks directory initialized at: {}", shaderpacksDir.toAbsolutePath());
            autoSelectPack();
        } catch (Exception e) {
            LOGGER.error("[Ferium] Failed to initialize ShaderPackLoader", e);
        }
    }

    public static Path getShaderpacksDir() {
        return shaderpacksDir;
    }

    public static Path getActivePackPath() {
        return activePackPath;
    }

    /**
     * Scans the shaderpacks folder and returns a list of available shader packs.
     */
    public static List<Path> getAvailablePacks() {
        List<Path> packs = new ArrayList<>();
        try {
            if (Files.exists(shaderpacksDir)) {
                try (Stream<Path> list = Files.list(shaderpacksDir)) {
                    list.forEach(path -> {
                        // Keeps directories and entries whose names end in .zip; the suffix check
                        // is case-sensitive, so a file named Pack.ZIP is not listed.
                        if (Files.isDirectory(path) || path.getFileName().toString().endsWith(".zip")) {
                            packs.add(path);
                        }
                    });
                }
            }
        } catch (IOException e) {
            LOGGER.error("[Ferium] Error scanning shaderpacks directory", e);
        }

        // Sort alphabetically by filename
        packs.sort((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
        return packs;
    }

    /**
     * Automatically selects and loads the first available shader pack (folder or ZIP).
     */
    public static void autoSelectPack() {
        try {
            if (!Files.exists(shaderpacksDir)) {
                return;
            }

            // Files.list has no defined order, so the pack chosen here is whichever entry the
            // filesystem yields first, which need not be the first one in the sorted
            // getAvailablePacks list.
            try (Stream<Path> list = Files.list(shaderpacksDir)) {
                list.forEach(path -> {
                    // A successful load sets activePackPath, so later entries are skipped; a ZIP
                    // that fails to open resets it to null, and the next candidate is tried.
                    if (activePackPath == null) {
                        if (Files.isDirectory(path) || path.getFileName().toString().endsWith(".zip")) {
                            loadPack(path);
                        }
                    }
                });
            }
        } catch (IOException e) {
            LOGGER.error("[Ferium] Error scanning shaderpacks directory", e);
        }
    }

    public static void loadPack(Path path) {
        // Unloading first closes any archive left open by the previous pack, and also leaves no
        // pack active when path is null.
        unloadPack();
        if (path == null) {
            LOGGER.debug("[Ferium] Shaders set to Internal.");
            return;
        }
        // The path is recorded before the type checks, so a path that is neither a .zip file nor a
        // directory still counts as loaded, while readFile finds nothing in it.
        activePackPath = path;
        LOGGER.debug("[Ferium] Loading shader pack: {}", path.getFileName());
        if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".zip")) {
            try {
                activeZipFile = new ZipFile(path.toFile());
                LOGGER.debug("[Ferium] Loaded ZIP shader pack successfully.");
            } catch (IOException e) {
                LOGGER.error("[Ferium] Failed to open ZIP shader pack: " + path, e);
                activePackPath = null;
                activeZipFile = null;
            }
        } else if (Files.isDirectory(path)) {
            LOGGER.debug("[Ferium] Loaded folder shader pack successfully.");
        }
    }

    public static void unloadPack() {
        // A close error is only logged; the reference is still dropped, so the loader always ends
        // up unloaded.
        if (activeZipFile != null) {
            try {
                activeZipFile.close();
            } catch (IOException e) {
                LOGGER.error("[Ferium] Error closing ZIP shader pack", e);
            }
            activeZipFile = null;
        }
        activePackPath = null;
    }

    public static boolean isPackLoaded() {
        return activePackPath != null;
    }

    /**
     * Attempts to get a shader pack source file, applies GLSL transpiler translations,
     * and resolves #include directives.
     */
    public static String getShaderSource(String filename, ShaderType type, String originalSource) {
        if (activePackPath == null) {
            return null;
        }

        String packName = getShaderPackFileName(filename, type, originalSource);
        if (packName == null) {
            return null;
        }

        // Every type other than VERTEX is read as a fragment program with the .fsh extension.
        String ext = type == ShaderType.VERTEX ? ".vsh" : ".fsh";
        List<String> possibleNames = new ArrayList<>();
        possibleNames.add(packName + ext);

        // Fallback file names for some programs
        if (packName.equals("gbuffers_terrain")) {
            possibleNames.add("terrain" + ext);
        }
        if (packName.equals("gbuffers_water")) {
            possibleNames.add("water" + ext);
        }
        if (packName.equals("shadow")) {
            possibleNames.add("shadow" + ext);
        }

        // Each candidate name is tried under shaders/ and then at the pack root, and the first
        // file found wins; for gbuffers_terrain as a vertex shader the order is
        // shaders/gbuffers_terrain.vsh, gbuffers_terrain.vsh, shaders/terrain.vsh, terrain.vsh.
        for (String shaderFile : possibleNames) {
            String[] possiblePaths = {
                    "shaders/" + shaderFile,
                    shaderFile
            };

            for (String path : possiblePaths) {
                String content = readFile(path);
                if (content != null) {
                    // Includes are expanded before transpiling, so the qualifier and uniform
                    // rewrites in ShaderTranspiler also reach code pulled in from included files.
                    LOGGER.debug("[Ferium] Overriding shader '{}' with pack file '{}'", filename, path);

                    // Resolve include directives
                    String resolvedContent = resolveIncludes(content);

                    // Run through Vulkan GLSL Transpiler
                    return ShaderTranspiler.transpile(filename, type, resolvedContent);
                }
            }
        }

        return null;
    }

    /**
     * Recursively resolves #include "path" directives inside GLSL code.
     */
    public static String resolveIncludes(String source) {
        return resolveIncludes(source, new HashSet<>());
    }

    /**
     * A file already being expanded further up is skipped, as its include guard would skip it, so
     * files that include each other end.
     */
    private static String resolveIncludes(String source, Set<String> including) {
        if (source == null) return null;

        StringBuilder sb = new StringBuilder();
        String[] lines = source.split("\n");

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#include")) {
                // The include path is the text between the first and last double quote, so
                // angle-bracket includes or a line with a single quote are copied unchanged.
                int firstQuote = line.indexOf('"');
                int lastQuote = line.lastIndexOf('"');
                if (firstQuote != -1 && lastQuote != -1 && lastQuote > firstQuote) {
                    String includePath = line.substring(firstQuote + 1, lastQuote);

                    // Handle relative vs absolute paths
                    String finalIncludePath;
                    // Both forms resolve from the pack's shaders folder, not from the including
                    // file: "/lib/common.glsl" and "lib/common.glsl" both become
                    // "shaders/lib/common.glsl".
                    if (includePath.startsWith("/")) {
                        finalIncludePath = "shaders" + includePath;
                    } else {
                        finalIncludePath = "shaders/" + includePath;
                    }

                    // A directive for a file already in the chain is dropped from the output, not
                    // copied as text.
                    if (!including.add(finalIncludePath)) continue;
                    String includeContent = readFile(finalIncludePath);
                    if (includeContent != null) {
                        sb.append(resolveIncludes(includeContent, including)).append("\n");
                    } else {
                        LOGGER.error("[Ferium] Failed to resolve include path: {}", finalIncludePath);
                        sb.append(line).append("\n"); // Keep directive as is for debugging
                    }
                    // Removing the path once its expansion ends keeps only the current chain in
                    // the set, so a file included twice in a row is inlined both times.
                    including.remove(finalIncludePath);
                } else {
                    sb.append(line).append("\n");
                }
            } else {
                sb.append(line).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * ZIP packs are read from the open archive and folder packs from disk; a missing entry, a read
     * error or no active pack all give null.
     */
    private static String readFile(String subPath) {
        if (activeZipFile != null) {
            // ZIP entry names use forward slashes and no leading slash, so "\shaders\a.glsl" or
            // "/shaders/a.glsl" both become "shaders/a.glsl".
            String normalizedPath = subPath.replace('\\', '/');
            if (normalizedPath.startsWith("/")) {
                normalizedPath = normalizedPath.substring(1);
            }

            ZipEntry entry = activeZipFile.getEntry(normalizedPath);
            if (entry != null) {
                try (InputStream is = activeZipFile.getInputStream(entry)) {
                    return readInputStream(is);
                } catch (IOException e) {
                    LOGGER.error("[Ferium] Error reading ZIP entry: " + normalizedPath, e);
                }
            }
        } else if (activePackPath != null && Files.isDirectory(activePackPath)) {
            Path file = activePackPath.resolve(subPath);
            if (Files.exists(file)) {
                try {
                    return Files.readString(file, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    LOGGER.error("[Ferium] Error reading file: " + file, e);
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the text line by line, so \r\n endings become \n and every line ends in \n; closing
     * the reader also closes the entry stream.
     */
    private static String readInputStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Maps vanilla shader names and source configuration parameters to OptiFine pack program filenames.
     */
    public static String getShaderPackFileName(String filename, ShaderType type, String originalSource) {
        String cleanName = filename;
        // Everything up to the first colon is dropped, so "minecraft:core/terrain" becomes
        // "core/terrain".
        int colonIdx = filename.indexOf(':');
        if (colonIdx != -1) {
            cleanName = filename.substring(colonIdx + 1);
        }
        // The compiler names shaders <namespace>_<path, / as _>, so "minecraft_core_terrain" becomes
        // "core/terrain" too.
        cleanName = cleanName.replaceFirst("^[a-z0-9.-]+_core_", "core/");

        // This check runs before every other one and matches any name containing shadow, so a
        // shadow variant of terrain or entity gets the shadow program.
        if (cleanName.equals("ferium_core_shadow") || cleanName.contains("shadow")) {
            return "shadow";
        }

        if (cleanName.equals("core/terrain") || cleanName.endsWith("/terrain")) {
            // Terrain is treated as translucent when the vanilla source has the 0.01 alpha cutout
            // define or the word translucent; a source with "#define ALPHA_CUTOUT 0.01" maps to
            // gbuffers_water.
            boolean isTranslucent = originalSource != null
                    && (originalSource.contains("ALPHA_CUTOUT=0.01")
                    || originalSource.contains("ALPHA_CUTOUT 0.01")
                    || originalSource.contains("translucent"));
            return isTranslucent ? "gbuffers_water" : "gbuffers_terrain";
        }

        if (cleanName.equals("core/entity") || cleanName.endsWith("/entity")) {
            boolean isTranslucent = originalSource != null && originalSource.contains("translucent");
            return isTranslucent ? "gbuffers_entities_translucent" : "gbuffers_entities";
        }

        if (cleanName.equals("core/block") || cleanName.endsWith("/block")) {
            return "gbuffers_block";
        }

        if (cleanName.equals("core/item") || cleanName.endsWith("/item")) {
            return "gbuffers_hand";
        }

        if (cleanName.equals("core/rendertype_clouds") || cleanName.endsWith("/rendertype_clouds")) {
            return "gbuffers_clouds";
        }

        if (cleanName.equals("core/sky") || cleanName.endsWith("/sky")) {
            return "gbuffers_skybasic";
        }

        if (cleanName.equals("core/panorama") || cleanName.endsWith("/panorama")) {
            return "gbuffers_skytextured";
        }

        if (cleanName.equals("core/gui") || cleanName.endsWith("/gui")
                || cleanName.equals("core/position_tex_color") || cleanName.endsWith("/position_tex_color")) {
            return "gbuffers_gui";
        }

        // Names that match no rule get null, and getShaderSource then returns null without reading
        // any file.
        return null;
    }
}
