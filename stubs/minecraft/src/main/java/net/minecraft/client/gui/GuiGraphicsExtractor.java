// Stand-in for the game: the GUI's drawing surface, which records what is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public final List<Record> draws = new ArrayList<>();

    public record Fill(int x0, int y0, int x1, int y1, int color) { }

    public record Text(Component text, int x, int y, int color, boolean shadow) { }

    public record Blit(Identifier texture, int x, int y, int width, int height) { }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        draws.add(new Fill(x0, y0, x1, y1, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        // The font goes unused here; the game lays the text out with it.
        draws.add(new Text(text, x, y, color, shadow));
    }

    public void blit(Identifier texture, int x, int y, int width, int height) {
        draws.add(new Blit(texture, x, y, width, height));
    }
}
