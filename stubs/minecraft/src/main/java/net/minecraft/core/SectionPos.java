// Stand-in for the game: block/section coordinate conversions (16-block sections).
package net.minecraft.core;

public final class SectionPos {
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }
    public static int sectionRelative(int block) { return block & 15; }
}
