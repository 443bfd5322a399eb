/*
 * Checks end to end that Sodium's meshing, with Ferium's mixins in place, writes Ferium's material
 * id and underwater bit into every vertex. A small level is meshed as one section, and the
 * geometry buffer is read back quad by quad. The quads are counted per material value and compared
 * with the expected counts. A last quad pushed outside any meshing shows that no context is left
 * behind.
 */
package net.velvaro.ferium.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.velvaro.ferium.TestGame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SodiumMaterialTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
    }

    /** Sodium's bits plus Ferium's: the underwater bit (0x08) and the material id in bits 16 to 23. */
    private static int bits(int sodiumBits, int materialId, boolean underwater) {
        // Shift binds tighter than |, so for example bits(cutout, 1, true) is cutout | 0x10000 |
        // 0x08.
        return sodiumBits | materialId << 16 | (underwater ? 0x08 : 0);
    }

    @Test
    void sodiumsQuadsCarryTheMaterialOfTheirBlockOrFluid() {
        // The test uses a level of its own, separate from TestGame's, so only the blocks listed
        // here are meshed.
        ClientLevel level = new ClientLevel(0, 16);
        // Each group of four entries gives x, y, z and a block, read four at a time below, so the
        // casts rely on that order.
        Object[] blocks = {1, 1, 1, Blocks.STONE, 3, 1, 3, Blocks.SHORT_GRASS, 3, 2, 3, Blocks.WATER, 5, 2, 3, Blocks.STONE,
                5, 1, 5, Blocks.OAK_LEAVES, 7, 1, 7, Blocks.IRON_BLOCK, 9, 3, 9, Blocks.LAVA};
        for (int i = 0; i < blocks.length; i += 4) {
            level.setBlock(new BlockPos((int) blocks[i], (int) blocks[i + 1], (int) blocks[i + 2]), ((Block) blocks[i + 3]).defaultBlockState());
        }
        RenderSection section = new RenderSection(new RenderRegion(0, 0, 0, 0), 0, 0, 0);
        // Meshed in y, z, x order: the stone at (5, 2, 3) after the water, and the lava last.
        new ChunkBuilderMeshingTask(section, new LevelSlice(level)).execute();

        ByteBuffer data = section.getRegion().getResources().getGeometryBuffer().data;
        int stride = CompactChunkVertex.VERTEX_FORMAT.getVertexSize(), material = CompactChunkVertex.VERTEX_FORMAT.offsetOf("Material");
        Map<Integer, Integer> quads = new TreeMap<>();
        // The loop reads the buffer's whole capacity as quads of four vertices each, with capacity
        // / stride / 4 giving the quad count.
        for (int quad = 0; quad < data.capacity() / stride / 4; quad++) {
            // All four vertices of a quad must carry the same material value, so only the first is
            // counted.
            for (int v = 1; v < 4; v++) assertEquals(data.getInt(quad * 4 * stride + material), data.getInt((quad * 4 + v) * stride + material));
            quads.merge(data.getInt(quad * 4 * stride + material), 1, Integer::sum);
        }
        int solid = DefaultMaterials.SOLID.bits(), cutout = DefaultMaterials.CUTOUT.bits(), translucent = DefaultMaterials.TRANSLUCENT.bits();
        // Each full block gives 6 quads: 12 for the two stones, which are both id 0 and not
        // underwater, although one is meshed right after the water. The grass at (3, 1, 3) lies
        // under the water at (3, 2, 3) and is the only group with the underwater bit. Water and
        // lava give one quad each.
        assertEquals(new TreeMap<>(Map.of(bits(solid, 0, false), 12, bits(cutout, 1, true), 6, bits(cutout, 2, false), 6,
                bits(solid, 10, false), 6, bits(translucent, 3, false), 1, bits(solid, 4, false), 1)), quads);

        // Nothing of the last fluid's context is left for a quad meshed after it.
        ChunkMeshBufferBuilder buffer = new ChunkMeshBufferBuilder();
        buffer.push(ChunkVertexEncoder.Vertex.uninitializedQuad(), 5);
        // Material bits of 5 come back unchanged because no block or fluid context is set at this
        // point.
        assertEquals(5, buffer.slice().getInt(material));
    }
}
