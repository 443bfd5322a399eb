// Stand-in for the game: the render sections of a level - one compiled section per non-empty 16^3 section of each loaded chunk.
package net.minecraft.client.renderer;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ViewArea {
    private final RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = new RotatingSectionStorage<>();

    /**
     * Compiles every section eagerly here, whereas the game's grid follows the camera, keeps empty
     * sections and compiles them in background tasks.
     */
    public ViewArea(SectionRenderDispatcher dispatcher, ClientLevel level) {
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            for (int i = 0; i < chunk.getSections().length; i++) {
                if (chunk.getSection(i).hasOnlyAir()) continue;
                int y = SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(i));
                sections.add(dispatcher.compile(level, new BlockPos(chunk.getPos().getMinBlockX(), y, chunk.getPos().getMinBlockZ())));
            }
        }
    }

    public Iterable<SectionRenderDispatcher.RenderSection> sections() { return sections; }
}
