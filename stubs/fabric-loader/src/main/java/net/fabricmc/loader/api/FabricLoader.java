// Stand-in for the loader: its API, with the game dir, the config dir and the ids of the mods on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.impl.launch.LoaderAgent;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> modIds = LoaderAgent.mods().map(mod -> mod.get("id").getAsString()).collect(Collectors.toSet());

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }
}
