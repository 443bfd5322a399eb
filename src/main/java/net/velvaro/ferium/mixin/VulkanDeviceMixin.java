/*
 * Hands each newly constructed Vulkan device to VulkanShaderEngine. Injecting at the constructor's
 * return means the device's fields are already set, and at runtime "this" is the device itself
 * because the mixin is merged into it.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.vulkan.VulkanDevice;

import net.velvaro.ferium.shader.VulkanShaderEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VulkanDevice.class, remap = false)
public abstract class VulkanDeviceMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        VulkanShaderEngine.setVulkanDevice(this);
    }
}
