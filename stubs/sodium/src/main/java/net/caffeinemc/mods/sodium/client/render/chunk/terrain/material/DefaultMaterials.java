// Stand-in for Sodium: the material of each terrain pass (cutout quads carry an alpha-cutoff bit).
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;

public class DefaultMaterials {
    public static final Material SOLID = new Material(DefaultTerrainRenderPasses.SOLID, 0);
    public static final Material CUTOUT = new Material(DefaultTerrainRenderPasses.CUTOUT, 1);
    public static final Material TRANSLUCENT = new Material(DefaultTerrainRenderPasses.TRANSLUCENT, 0);
}
