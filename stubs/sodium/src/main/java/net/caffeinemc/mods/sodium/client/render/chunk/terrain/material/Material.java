// Stand-in for Sodium: a terrain material: the pass its quads go to and the bits each of them carries.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class Material {
    public final TerrainRenderPass pass;
    private final int bits;

    public Material(TerrainRenderPass pass, int bits) {
        this.pass = pass;
        this.bits = bits;
    }

    public int bits() {
        return bits;
    }
}
