/*
 * Asks GLFW for the active platform when a window is constructed and writes it to a named logger
 * at debug level. The result shows only when debug logging is enabled for that logger.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs the GLFW platform at the start of Window construction.
 * This is diagnostic only.
 */
@Mixin(value = Window.class, remap = false)
public class WindowMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Ferium-WindowMixin");

    @Inject(method = "<init>", at = @At("HEAD"), remap = false)
    private static void onWindowInit(CallbackInfo ci) {
        try {
            int platform = GLFW.glfwGetPlatform();
            String name = switch (platform) {
                case GLFW.GLFW_PLATFORM_WIN32    -> "Win32";
                case GLFW.GLFW_PLATFORM_COCOA    -> "Cocoa";
                case GLFW.GLFW_PLATFORM_WAYLAND  -> "Wayland";
                case GLFW.GLFW_PLATFORM_X11      -> "X11";
                case GLFW.GLFW_PLATFORM_NULL     -> "Null";
                // Codes outside the five known constants are shown in hex; for example, a value of
                // 255 logs "Unknown(0xff)".
                default -> "Unknown(0x" + Integer.toHexString(platform) + ")";
            };
            LOGGER.debug("[Ferium] GLFW platform after init: {} (0x{})", name, Integer.toHexString(platform));
        } catch (Throwable t) {
            // Catching Throwable also covers errors raised by the native call, so a failed query
            // is logged but never stops window construction.
            LOGGER.error("[Ferium] Could not query GLFW platform", t);
        }
    }
}
