// Stand-in for the game: sampler filters.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
