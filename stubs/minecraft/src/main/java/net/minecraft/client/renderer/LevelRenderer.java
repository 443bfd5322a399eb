// Stand-in for the game: the level renderer: each frame it builds a frame graph whose "main" pass draws the sections and the entities.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    private static final float CLOUD_HEIGHT = 192.0f;
    private static final int CLOUD_COLOR = 0xCCFFFFFF;
    private static final Identifier ENTITY_TEXTURE = Identifier.parse("minecraft:textures/entity/mob.png");

    private final Minecraft minecraft;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private SectionRenderDispatcher sectionRenderDispatcher;
    private ViewArea viewArea;
    private final GpuBuffer globals = RenderSystem.getDevice().createBuffer(() -> "Globals", 128, 64);
    private final GpuBuffer terrainFog = RenderSystem.getDevice().createBuffer(() -> "Terrain fog", 128, 32);

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        minecraft.getTextureManager().register(ENTITY_TEXTURE, new TextureAtlas(ENTITY_TEXTURE, 64, 64));
        minecraft.getTextureManager().register(EntityRenderDispatcher.SHADOW_TEXTURE, new TextureAtlas(EntityRenderDispatcher.SHADOW_TEXTURE, 16, 16));
    }

    /** Compiles the level's sections. */
    public void setLevel(ClientLevel level) {
        sectionRenderDispatcher = new SectionRenderDispatcher();
        viewArea = new ViewArea(sectionRenderDispatcher, level);
    }

    /** Renders one frame seen from the camera at cameraPos and returns the frame passes in the order they ran. */
    public List<String> renderLevel(Vec3 cameraPos, float partialTick, ProfilerFiller profiler) {
        ClientLevel level = minecraft.level;
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = cameraPos;
        state.cameraRenderState.projectionMatrix.setPerspective((float) Math.toRadians(70), (float) minecraft.window.width / minecraft.window.height, 0.05f, state.cameraRenderState.depthFar);
        state.skyRenderState.sunAngle = (float) ((level.getOverworldClockTime() % 24000L / 24000.0 - 0.25) * 2 * Math.PI);
        state.skyRenderState.moonAngle = state.skyRenderState.sunAngle + (float) Math.PI;
        state.cloudHeight = CLOUD_HEIGHT;
        state.cloudColor = CLOUD_COLOR;
        writeGlobals(cameraPos, level.getGameTime());

        ChunkSectionsToRender sections = prepareChunkRenders();
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderState entityState = entity == minecraft.player ? new AvatarRenderState() : new EntityRenderState();
            entityState.id = entity.getId();
            // Every entity gets this fixed size and the one mob texture here; the game takes the
            // size from each entity's bounding box.
            entityState.width = 0.6f;
            entityState.height = 1.8f;
            entityState.texture = ENTITY_TEXTURE;
            entityState.shadowPieces.add(new EntityRenderState.ShadowPiece(0, 0, 0, 0.5f));
            Vec3 pos = entity.position();
            entityRenderDispatcher.submit(entityState, state.cameraRenderState, pos.x - cameraPos.x, pos.y - cameraPos.y, pos.z - cameraPos.z,
                    new PoseStack(), featureRenderDispatcher.getSubmitNodeCollector());
        }
        FeatureRenderDispatcher.PreparedFrame featureFrame = featureRenderDispatcher.prepare();
        FrameGraphBuilder builder = new FrameGraphBuilder();
        addMainPass(builder, featureFrame, terrainFog.slice(), state, profiler, sections);
        addCloudsPass(builder, minecraft.options.getCloudStatus(), cameraPos, level.getGameTime(), partialTick, state.cloudColor, state.cloudHeight, minecraft.options.cloudRange().get());
        return builder.execute();
    }

    private void writeGlobals(Vec3 camera, long gameTime) {
        BlockPos block = BlockPos.containing(camera.x, camera.y, camera.z);
        ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        data.putInt(0, block.getX()).putInt(4, block.getY()).putInt(8, block.getZ());
        data.putFloat(16, (float) (block.getX() - camera.x)).putFloat(20, (float) (block.getY() - camera.y)).putFloat(24, (float) (block.getZ() - camera.z));
        data.putFloat(32, minecraft.window.width).putFloat(36, minecraft.window.height).putFloat(44, gameTime % 24000L / 24000f);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToBuffer(globals.slice(), data);
        encoder.submit();
        RenderSystem.setGlobalSettingsUniform(globals);
    }

    /** A draw for each layer of each compiled section, in one group per vertex buffer. */
    private ChunkSectionsToRender prepareChunkRenders() {
        GpuTextureView atlas = minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups = new EnumMap<>(ChunkSectionLayer.class);
        List<DynamicUniforms.ChunkSectionInfo> infos = new ArrayList<>();
        int maxIndices = 0;
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) groups.put(layer, new Int2ObjectOpenHashMap<>());
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections()) {
            SectionMesh mesh = section.getSectionMesh();
            BlockPos origin = section.getRenderOrigin();
            int info = infos.size();
            infos.add(new DynamicUniforms.ChunkSectionInfo(new Matrix4f(), origin.getX(), origin.getY(), origin.getZ(), 1.0f, atlas.getWidth(0), atlas.getHeight(0)));
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
                SectionRenderDispatcher.RenderSectionBufferSlice slice = sectionRenderDispatcher.getRenderSectionSlice(mesh, layer);
                if (draw == null || slice == null) continue;
                maxIndices = Math.max(maxIndices, draw.indexCount());
                int baseVertex = (int) (slice.vertexBufferOffset() / layer.pipeline().getVertexFormatBinding(0).getVertexSize());
                groups.get(layer).computeIfAbsent(slice.vertexBuffer().hashCode(), k -> new ArrayList<>())
                        .add(new RenderPass.Draw<>(0, slice.vertexBuffer(), null, IndexType.INT, 0, draw.indexCount(), baseVertex,
                                (ubos, uploader) -> uploader.upload("ChunkSection", ubos[info])));
            }
        }
        GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeChunkSections(infos.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        return new ChunkSectionsToRender(atlas, groups, maxIndices, slices);
    }

    private void addMainPass(FrameGraphBuilder builder, FeatureRenderDispatcher.PreparedFrame featureFrame, GpuBufferSlice terrainFog,
                             LevelRenderState levelRenderState, ProfilerFiller profiler, ChunkSectionsToRender chunkSectionsToRender) {
        FramePass pass = builder.addPass("main");
        pass.executes(() -> {
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            profiler.push("terrain");
            chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
            profiler.pop();
            profiler.push("entities");
            featureRenderDispatcher.execute(featureFrame);
            profiler.pop();
            profiler.push("translucent");
            chunkSectionsToRender.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, sampler);
            profiler.pop();
        });
    }

    /** The game's own clouds: a pass that draws the cloud layer into the main target. */
    private void addCloudsPass(FrameGraphBuilder builder, CloudStatus cloudStatus, Vec3 cameraPosition, long gameTime, float partialTick,
                               int cloudColor, float cloudHeight, int cloudRange) {
        if (cloudStatus == CloudStatus.OFF) return;
        builder.addPass("clouds").executes(() -> {
            // Opens and closes an empty render pass on the main color target, so nothing is drawn
            // and the position, time, colour, height and range arguments go unused; the game draws
            // the cloud layer in this pass.
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.createRenderPass(RenderPassDescriptor.create(() -> "Clouds")
                    .withColorAttachment(minecraft.gameRenderer.mainRenderTarget().getColorTextureView())).close();
            encoder.submit();
        });
    }
}
