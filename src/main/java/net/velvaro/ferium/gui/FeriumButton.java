package net.velvaro.ferium.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A game button in FeriumConfigScreen's colours: the panel's dark fill, an accent underline that
 * turns opaque under the mouse, and muted text while inactive.
 */
public class FeriumButton extends Button {
    public FeriumButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, 0xCD0A0F1D);
        int accent = this.active && isMouseOver(mouseX, mouseY) ? 0xFF38BDF8 : 0x4038BDF8;
        graphics.fill(this.x, this.y + this.height - 1, this.x + this.width, this.y + this.height, accent);
        extractMessage(graphics, this.active ? 0xFFFFFFFF : 0xFF94A3B8);
    }
}
