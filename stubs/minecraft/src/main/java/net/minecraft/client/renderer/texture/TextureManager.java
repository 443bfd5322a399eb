// Stand-in for the game: the textures the game has registered, by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void register(Identifier id, AbstractTexture texture) {
        textures.put(id, texture);
    }
}
