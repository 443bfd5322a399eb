package net.velvaro.ferium.mixin;

import net.velvaro.ferium.compat.SodiumMaterialContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Merges Ferium's bits for the block or fluid being meshed into the material bits of each quad
 * Sodium buffers.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder", remap = false)
public abstract class SodiumChunkMeshBufferBuilderMixin {

    @ModifyVariable(
            method = "push([Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;I)V",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0,
            remap = false
    )
    private int ferium$applyMaterialBits(int materialBits) {
        return SodiumMaterialContext.applyMaterialBits(materialBits);
    }
}
