// Stand-in for the game: a compiled shader: its name and SPIR-V.
package com.mojang.blaze3d.vulkan.glsl;

import java.nio.ByteBuffer;

public record IntermediaryShaderModule(String name, ByteBuffer spirv) {
    public static IntermediaryShaderModule createFromSpirv(String name, ByteBuffer spirv) {
        return new IntermediaryShaderModule(name, spirv);
    }
}
