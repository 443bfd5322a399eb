/*
 * Lets shaders be replaced at compile time. Before the Vulkan GLSL compiler builds an intermediary
 * module, VulkanShaderEngine is asked for override source; when it returns one, the hook compiles
 * that source itself and returns early. The #define lines from the vanilla source are carried into
 * the override after its #version line, global defines are injected, and shaderc turns the result
 * into SPIR-V. When no override is returned, the hook does nothing and the normal compile runs.
 */
package net.velvaro.ferium.mixin;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.vulkan.glsl.GlslCompiler;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;
import com.mojang.blaze3d.vulkan.glsl.ShaderCompileException;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderDefines;
import net.velvaro.ferium.shader.VulkanShaderEngine;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GlslCompiler.class)
public abstract class GlslCompilerMixin {
    private static final Logger FERIUM_LOGGER = LogUtils.getLogger();
    /**
     * Shadowed handles to the compiler's shaderc compiler and options objects; the override
     * compile reuses them rather than creating its own.
     */
    @Shadow @Final private long shaderCompiler;
    @Shadow @Final private long shaderOptions;
    @Shadow @Final private ShaderDefines globalDefines;

    @Inject(method = "createIntermediary", at = @At("HEAD"), cancellable = true)
    private void onCreateIntermediary(String filename, String source, ShaderType type, CallbackInfoReturnable<IntermediaryShaderModule> cir) throws ShaderCompileException {
        String customSource = VulkanShaderEngine.getShaderOverride(filename, type, source);
        if (customSource != null) {
            FERIUM_LOGGER.debug("[Ferium] Intercepted and overriding shader: {} ({})", filename, type);
            
            // Extract #define lines from source (stops scanning at the first #line directive to avoid including main() code as defines)
            StringBuilder defines = new StringBuilder();
            // Only #define lines before the first #line directive are collected; a null source
            // yields no defines.
            if (source != null) {
                for (String line : source.split("\n")) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#line ")) {
                        break; // Stop scanning once we reach the start of actual code
                    }
                    if (trimmed.startsWith("#define ")) {
                        defines.append(line).append("\n");
                    }
                }
            }

            String prependedSource = customSource;
            String definesStr = defines.toString();
            FERIUM_LOGGER.debug("[Ferium] Extracted defines for {}: [{}]", filename, definesStr.replace("\n", " | "));
            
            // Log the first lines of the original source
            if (source != null) {
                String[] srcLines = source.split("\n");
                StringBuilder firstLines = new StringBuilder();
                for (int i = 0; i < Math.min(8, srcLines.length); i++) {
                    firstLines.append(srcLines[i]).append(" | ");
                }
                FERIUM_LOGGER.debug("[Ferium] Original source first 8 lines: {}", firstLines);
            }
            
            // For example, with definesStr holding one define and an override starting with a
            // #version 450 line, the define becomes the second line; if there is no #version or no
            // newline after it, the defines are not inserted.
            if (!definesStr.isEmpty()) {
                int versionIdx = prependedSource.indexOf("#version");
                if (versionIdx != -1) {
                    int lineEnd = prependedSource.indexOf("\n", versionIdx);
                    if (lineEnd != -1) {
                        // Insert the extracted defines right after the #version line
                        prependedSource = prependedSource.substring(0, lineEnd + 1) + definesStr
                                + prependedSource.substring(lineEnd + 1);
                    }
                }
            }

            String processedSource = GlslPreprocessor.injectDefines(prependedSource, this.globalDefines);
            // Every type other than FRAGMENT compiles as a vertex shader.
            int shaderType = type == ShaderType.FRAGMENT ? Shaderc.shaderc_fragment_shader : Shaderc.shaderc_vertex_shader;
            long result = Shaderc.shaderc_compile_into_spv(this.shaderCompiler, processedSource, shaderType, filename, "main", this.shaderOptions);

            try {
                int status = Shaderc.shaderc_result_get_compilation_status(result);
                // A failed compile is logged and thrown as ShaderCompileException; the finally
                // block still releases the shaderc result.
                if (status != Shaderc.shaderc_compilation_status_success) {
                    String errorMsg = Shaderc.shaderc_result_get_error_message(result);
                    FERIUM_LOGGER.error("[Ferium] Failed to compile overridden GLSL for {}: {}", filename, errorMsg);
                    throw new ShaderCompileException("Couldn't parse overridden GLSL: " + errorMsg);
                }

                // The byte buffer belongs to the shaderc result released in finally, so its
                // contents are copied into a newly allocated buffer that the module is built from.
                ByteBuffer spirv = Shaderc.shaderc_result_get_bytes(result);
                ByteBuffer copy = MemoryUtil.memCalloc(spirv.remaining());
                MemoryUtil.memCopy(spirv, copy);
                
                // Setting the return value cancels the original method, so the vanilla compile
                // never runs for an overridden shader.
                cir.setReturnValue(IntermediaryShaderModule.createFromSpirv(filename, copy));
            } finally {
                Shaderc.shaderc_result_release(result);
            }
        }
    }
}
