// An example that plays the game's part: it starts the game's stand-in as the game starts, loads a small level,
// opens Video Settings, presses Ferium's button, switches a setting and saves, then renders a few frames.
package example;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class Example {
    public static void main(String[] args) throws Exception {
        // The first argument, when given, names the game directory, and otherwise "run" under the
        // working directory is used. The property is set before Minecraft is built, and the saved
        // ferium.json is later read from config/ under the same path.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        System.setProperty("fabric.gameDir", gameDir.toString());
        // The null-platform hint has to come before glfwInit to take effect, and it lets GLFW
        // start without a display.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        Window window = new Window(854, 480);
        VulkanDevice device = new VulkanDevice();
        // The renderer is given its device before Minecraft is constructed, in the same order
        // TestGame.start uses.
        RenderSystem.initRenderer(device);
        Minecraft minecraft = new Minecraft(window);

        ClientLevel level = new ClientLevel(-64, 384);
        // This lays a 16 by 16 stone floor at y 64, and the grass, leaves, a 3 by 3 pool of water
        // (x and z 8 to 10) and one lava block then sit on it at y 65.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
        }
        level.setBlock(new BlockPos(2, 65, 2), Blocks.SHORT_GRASS.defaultBlockState());
        level.setBlock(new BlockPos(5, 65, 5), Blocks.OAK_LEAVES.defaultBlockState());
        for (int x = 8; x < 11; x++) {
            for (int z = 8; z < 11; z++) level.setBlock(new BlockPos(x, 65, z), Blocks.WATER.defaultBlockState());
        }
        level.setBlock(new BlockPos(13, 65, 13), Blocks.LAVA.defaultBlockState());
        level.setOverworldClockTime(3000);
        Entity mob = new Entity(level, new Vec3(6.5, 65, 12.5), 1.6f);
        // The player's 1.62 matches the eye offset that the frame loop adds to its feet for the
        // camera.
        Entity player = new Entity(level, new Vec3(4.5, 65, 4.5), 1.62f);
        level.addEntity(mob);
        level.addEntity(player);
        minecraft.setLevel(level, player);

        minecraft.setScreenAndShow(new VideoSettingsScreen(null));
        // press matches by label prefix on the current screen, so "Ferium" finds the button on
        // Video Settings, and the next line prints the class of the screen it opened.
        press(minecraft, "Ferium");
        System.out.println("Opened " + minecraft.gui.screen().getClass().getSimpleName());
        press(minecraft, "Water Waves");
        press(minecraft, "Save");
        // Done is looked up on whatever screen Save leaves open, and press throws if no widget
        // there has that label.
        press(minecraft, "Done");
        System.out.println("Saved ferium.json:\n" + Files.readString(gameDir.resolve("config/ferium.json")));

        for (int frame = 0; frame < 3; frame++) {
            // Clearing before each frame makes the listing below show only this frame's encoders
            // and passes.
            device.submitted.clear();
            Vec3 camera = new Vec3(player.position().x, player.position().y + 1.62, player.position().z);
            System.out.println("Frame " + frame + " passes: " + minecraft.levelRenderer.renderLevel(camera, 0f, new ProfilerFiller()));
            for (VulkanCommandEncoder encoder : device.submitted) {
                for (VulkanRenderPass pass : encoder.renderPasses) {
                    System.out.println("  " + pass.descriptor.label + ": " + pass.draws.size() + " draws"
                            + pass.draws.stream().map(d -> " " + d.pipeline() + "x" + d.count()).distinct().toList());
                }
            }
            Thread.sleep(50);
            // The game ticks once between frames, after a 50 ms pause.
            minecraft.tick();
        }
        // remaining() counts the bytes between the buffer's position and limit.
        device.shaderModules().forEach((name, module) -> System.out.println("Shader " + name + ": " + module.spirv().remaining() + " bytes of SPIR-V"));
    }

    /**
     * Each renderable is cast to AbstractWidget, so a renderable of another type throws
     * ClassCastException, and orElseThrow fails when no label starts with the text. The click
     * lands one pixel inside the widget's top-left corner.
     */
    private static void press(Minecraft minecraft, String label) {
        AbstractWidget widget = minecraft.gui.screen().renderables.stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
        widget.mouseClicked(widget.x + 1, widget.y + 1);
        // The label is read after the click, so a toggle prints its new state.
        System.out.println("Pressed " + widget.getMessage().getString());
    }
}
