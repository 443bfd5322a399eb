// Stand-in for the game: the Video Settings screen, whose Done button returns to its parent.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    private final Screen parent;

    public VideoSettingsScreen(Screen parent) {
        super(Component.literal("Video Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 100, height - 27, 200, 20, Component.literal("Done"),
                button -> minecraft.setScreenAndShow(parent)));
    }
}
