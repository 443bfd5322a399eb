// Stand-in for the game: a text component, which keeps its text, colour and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public final class Component {
    public final String text;
    public final List<Component> siblings = new ArrayList<>();
    /**
     * The game keeps a component's colour in its Style, but this stub holds it as a nullable
     * Integer.
     */
    public Integer color;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component withColor(int color) {
        this.color = color;
        return this;
    }

    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }
}
