// Stand-in for Sodium: tints a block's or fluid's quads (the stand-in tints nothing).
package net.caffeinemc.mods.sodium.client.model.color;

public interface ColorProvider<T> {
}
