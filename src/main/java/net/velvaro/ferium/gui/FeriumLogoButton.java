package net.velvaro.ferium.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The 16 px square that opens Ferium's settings, showing the mod's logo. Under the mouse it gets
 * the accent underline of FeriumButton.
 */
public class FeriumLogoButton extends Button {
    private static final Identifier LOGO = Identifier.parse("ferium:textures/logo.png");

    public FeriumLogoButton(int x, int y, OnPress onPress) {
        super(x, y, 16, 16, Component.literal("Ferium"), onPress);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.blit(LOGO, this.x, this.y, this.width, this.height);
        if (isMouseOver(mouseX, mouseY)) {
            graphics.fill(this.x, this.y + this.height - 1, this.x + this.width, this.y + this.height, 0xFF38BDF8);
        }
    }
}
