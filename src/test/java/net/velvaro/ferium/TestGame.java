package net.velvaro.ferium;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** Starts the game's stand-in as the game starts, in a fresh game dir, with a small level. */
public final class TestGame {
    public static Path gameDir;
    public static VulkanDevice device;
    public static Minecraft minecraft;
    public static ClientLevel level;
    public static Entity player;
    public static Entity mob;

    public static void start() throws Exception {
        gameDir = Files.createTempDirectory("ferium-game");
        System.setProperty("fabric.gameDir", gameDir.toString());
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        GLFW.glfwInit();
        Window window = new Window(854, 480);
        device = new VulkanDevice();
        RenderSystem.initRenderer(device);
        minecraft = new Minecraft(window);
        level = new ClientLevel(-64, 384);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
        }
        level.setBlock(new BlockPos(2, 65, 2), Blocks.SHORT_GRASS.defaultBlockState());
        level.setBlock(new BlockPos(5, 65, 5), Blocks.OAK_LEAVES.defaultBlockState());
        level.setBlock(new BlockPos(7, 65, 7), Blocks.IRON_BLOCK.defaultBlockState());
        for (int x = 9; x < 12; x++) {
            for (int z = 9; z < 12; z++) level.setBlock(new BlockPos(x, 65, z), Blocks.WATER.defaultBlockState());
        }
        level.setBlock(new BlockPos(13, 65, 2), Blocks.LAVA.defaultBlockState());
        level.setOverworldClockTime(3000);
        mob = new Entity(level, new Vec3(6.5, 65, 12.5), 1.6f);
        player = new Entity(level, new Vec3(4.5, 65, 4.5), 1.62f);
        level.addEntity(mob);
        level.addEntity(player);
        minecraft.setLevel(level, player);
    }

    /**
     * Runs the game's ticks for a tenth of a second (two), then renders a frame from the player's eyes and returns the
     * frame passes in the order they ran.
     */
    public static List<String> frame() {
        minecraft.tick();
        minecraft.tick();
        device.submitted.clear();
        Vec3 feet = player.position();
        return minecraft.levelRenderer.renderLevel(new Vec3(feet.x, feet.y + 1.62, feet.z), 0f, new ProfilerFiller());
    }

    /** The render passes submitted since the last frame began, in order. */
    public static List<VulkanRenderPass> renderPasses() {
        return device.submitted.stream().flatMap(encoder -> encoder.renderPasses.stream()).toList();
    }
}
