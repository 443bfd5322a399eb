// Stand-in for Sodium: collects translucent quads for sorting (the stand-in sorts nothing).
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

public class TranslucentGeometryCollector {
}
