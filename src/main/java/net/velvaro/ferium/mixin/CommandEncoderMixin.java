/*
 * Exposes the command encoder's private final backend through CommandEncoderAccessor, so code
 * holding a CommandEncoder can cast it to that interface and read the backend.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.CommandEncoderBackend;

import net.velvaro.ferium.accessor.CommandEncoderAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(CommandEncoder.class)
public abstract class CommandEncoderMixin implements CommandEncoderAccessor {
    @Shadow
    @Final
    private CommandEncoderBackend backend;

    @Override
    public CommandEncoderBackend getBackend() {
        return this.backend;
    }
}
