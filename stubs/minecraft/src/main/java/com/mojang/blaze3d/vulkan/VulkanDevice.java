// Stand-in for the game: the Vulkan device: it makes buffers, textures and encoders, and compiles each pipeline's shaders on first use.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.glsl.GlslCompiler;
import com.mojang.blaze3d.vulkan.glsl.IntermediaryShaderModule;
import com.mojang.blaze3d.vulkan.glsl.ShaderCompileException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public class VulkanDevice {
    private final Map<RenderPipeline, VulkanRenderPipeline> pipelineCache = new HashMap<>();
    private final Map<String, IntermediaryShaderModule> shaderCache = new HashMap<>();
    private final GlslCompiler compiler = new GlslCompiler(new ShaderDefines(Map.of()));
    private final List<String> debugMessages = new ArrayList<>();
    /** Every submitted encoder, in order. */
    public final List<VulkanCommandEncoder> submitted = new ArrayList<>();
    private long nextHandle = 1;

    public void precompilePipelines() {
        for (RenderPipeline pipeline : RenderPipelines.getStaticPipelines()) getPipeline(pipeline);
    }

    public VulkanRenderPipeline getPipeline(RenderPipeline pipeline) {
        VulkanRenderPipeline compiled = pipelineCache.get(pipeline);
        if (compiled == null) {
            compiled = new VulkanRenderPipeline(pipeline,
                    shader(pipeline.getVertexShader(), ShaderType.VERTEX, pipeline.getShaderDefines()),
                    shader(pipeline.getFragmentShader(), ShaderType.FRAGMENT, pipeline.getShaderDefines()), nextHandle++);
            pipelineCache.put(pipeline, compiled);
        }
        return compiled;
    }

    /** Shader modules compiled so far, by name, stage and defines. */
    public Map<String, IntermediaryShaderModule> shaderModules() {
        return shaderCache;
    }

    private IntermediaryShaderModule shader(Identifier id, ShaderType type, ShaderDefines defines) {
        String name = id.getNamespace() + "_" + id.getPath().replace('/', '_');
        String key = name + "." + type.extension + defines.values();
        IntermediaryShaderModule module = shaderCache.get(key);
        if (module != null) return module;
        String path = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + "." + type.extension;
        try (InputStream in = VulkanDevice.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing shader " + path);
            String source = GlslPreprocessor.injectDefines(new String(in.readAllBytes(), StandardCharsets.UTF_8), defines);
            module = compiler.createIntermediary(name, source, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ShaderCompileException e) {
            debugMessages.add(name + ": " + e.getMessage());
            throw new IllegalStateException("Couldn't compile " + path, e);
        }
        shaderCache.put(key, module);
        return module;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.data.put(0, data, data.position(), data.remaining());
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int layers, int mips) {
        // Usage, layer count and mip count are ignored here; the game creates its textures with
        // them.
        return new VulkanGpuTexture(label.get(), format, width, height, nextHandle++);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(new VulkanCommandEncoder(this));
    }

    public DeviceInfo getDeviceInfo() {
        // A fixed 256 here, where the game reports the physical device's own alignment limit.
        return new DeviceInfo(new Limits(256));
    }

    public List<String> getLastDebugMessages() {
        List<String> messages = List.copyOf(debugMessages);
        debugMessages.clear();
        return messages;
    }

    public record DeviceInfo(Limits limits) {
    }

    public record Limits(long minUniformOffsetAlignment) {
    }
}
