// Stand-in for Sodium: its options, of which only block face culling is read.
package net.caffeinemc.mods.sodium.client.gui;

public class SodiumOptions {
    public final PerformanceSettings performance = new PerformanceSettings();

    public static class PerformanceSettings {
        public boolean useBlockFaceCulling = true;
    }
}
