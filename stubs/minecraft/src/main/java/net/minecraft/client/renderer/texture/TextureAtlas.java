// Stand-in for the game: a texture atlas, such as the blocks'.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.parse("minecraft:textures/atlas/blocks.png");

    public TextureAtlas(Identifier location, int width, int height) {
        create(location.toString(), width, height);
    }
}
