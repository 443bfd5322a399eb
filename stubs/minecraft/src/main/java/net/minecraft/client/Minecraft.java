// Stand-in for the game: the client: its window, options, GUI, renderers, textures, level and player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Window window;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    private final TextureManager textureManager = new TextureManager();
    public ClientLevel level;
    public Entity player;

    /** Starts the client on a window whose Vulkan device is already current. */
    public Minecraft(Window window) {
        instance = this;
        this.window = window;
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, 1024, 512));
        this.gameRenderer = new GameRenderer(window.width, window.height);
        this.levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Opens the screen at the window's size, or closes the open one when given null. */
    public void setScreenAndShow(Screen screen) {
        gui.screen = screen;
        if (screen != null) {
            screen.init(window.width, window.height);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The camera follows the player. */
    public Entity getCameraEntity() {
        return player;
    }

    /** One game tick, twenty to the second: the level's game time moves on by one. */
    public void tick() {
        if (level != null) level.setGameTime(level.getGameTime() + 1);
    }

    public void setLevel(ClientLevel level, Entity player) {
        this.level = level;
        this.player = player;
        levelRenderer.setLevel(level);
    }
}
