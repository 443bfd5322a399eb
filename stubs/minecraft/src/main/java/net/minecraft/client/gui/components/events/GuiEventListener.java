// Stand-in for the game: something that takes mouse clicks.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    boolean mouseClicked(double mouseX, double mouseY);
}
