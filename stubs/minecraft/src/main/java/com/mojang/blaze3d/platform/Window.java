// Stand-in for the game: the game window, a GLFW window without a client API (Vulkan draws into it).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    public final long handle;
    public final int width;
    public final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
    }
}
