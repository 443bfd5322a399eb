// Stand-in for Sodium: the client mod, which holds Sodium's options.
package net.caffeinemc.mods.sodium.client;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;

public class SodiumClientMod {
    private static final SodiumOptions OPTIONS = new SodiumOptions();

    public static SodiumOptions options() {
        return OPTIONS;
    }
}
