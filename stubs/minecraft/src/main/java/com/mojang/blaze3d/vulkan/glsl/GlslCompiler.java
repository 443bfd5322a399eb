// Stand-in for the game: compiles GLSL to SPIR-V with shaderc, for Vulkan.
package com.mojang.blaze3d.vulkan.glsl;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.ShaderType;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderDefines;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;

public class GlslCompiler {
    private final long shaderCompiler;
    private final long shaderOptions;
    private final ShaderDefines globalDefines;

    public GlslCompiler(ShaderDefines globalDefines) {
        this.globalDefines = globalDefines;
        this.shaderCompiler = Shaderc.shaderc_compiler_initialize();
        this.shaderOptions = Shaderc.shaderc_compile_options_initialize();
        Shaderc.shaderc_compile_options_set_target_env(shaderOptions, Shaderc.shaderc_target_env_vulkan, Shaderc.shaderc_env_version_vulkan_1_2);
        Shaderc.shaderc_compile_options_set_auto_bind_uniforms(shaderOptions, true);
        Shaderc.shaderc_compile_options_set_auto_map_locations(shaderOptions, true);
    }

    public IntermediaryShaderModule createIntermediary(String filename, String source, ShaderType type) throws ShaderCompileException {
        int kind = type == ShaderType.FRAGMENT ? Shaderc.shaderc_glsl_fragment_shader : Shaderc.shaderc_glsl_vertex_shader;
        long result = Shaderc.shaderc_compile_into_spv(shaderCompiler, GlslPreprocessor.injectDefines(source, globalDefines), kind, filename, "main", shaderOptions);
        try {
            if (Shaderc.shaderc_result_get_compilation_status(result) != Shaderc.shaderc_compilation_status_success) {
                throw new ShaderCompileException("Couldn't parse GLSL: " + Shaderc.shaderc_result_get_error_message(result));
            }
            ByteBuffer spirv = Shaderc.shaderc_result_get_bytes(result);
            ByteBuffer copy = MemoryUtil.memCalloc(spirv.remaining());
            MemoryUtil.memCopy(spirv, copy);
            return IntermediaryShaderModule.createFromSpirv(filename, copy);
        } finally {
            Shaderc.shaderc_result_release(result);
        }
    }
}
