// Stand-in for the game: a texture loaded from a PNG on the class path, at assets/<namespace>/<path>.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = SimpleTexture.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing texture " + path);
            BufferedImage image = ImageIO.read(in);
            // Only the image's size is used: the texture is created empty and its pixels are never
            // uploaded, unlike the game's SimpleTexture, which uploads the loaded image.
            create(id.toString(), image.getWidth(), image.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
