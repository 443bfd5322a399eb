// Stand-in for Sodium: reads and writes a section's draw data off-heap. Layout: base element (u32), base vertex (u32),
// facing list (one facing per slot, a byte each), slice mask (a bit per facing with geometry), local-index flag (byte),
// then a vertex count (u32) per slot.
package net.caffeinemc.mods.sodium.client.render.chunk.data;

import org.lwjgl.system.MemoryUtil;

public class SectionRenderDataUnsafe {
    public static final long STRIDE = 52;

    public static void setSharedBaseElement(long ptr, long value) {
        MemoryUtil.memPutInt(ptr, (int) value);
        MemoryUtil.memPutByte(ptr + 20, (byte) 0);
    }

    public static void setLocalBaseElement(long ptr, long value) {
        MemoryUtil.memPutInt(ptr, (int) value);
        MemoryUtil.memPutByte(ptr + 20, (byte) 1);
    }

    public static long getBaseElement(long ptr) {
        return Integer.toUnsignedLong(MemoryUtil.memGetInt(ptr));
    }

    public static void setBaseVertex(long ptr, long value) {
        MemoryUtil.memPutInt(ptr + 4, (int) value);
    }

    public static long getBaseVertex(long ptr) {
        return Integer.toUnsignedLong(MemoryUtil.memGetInt(ptr + 4));
    }

    public static void setFacingList(long ptr, long value) {
        MemoryUtil.memPutLong(ptr + 8, value);
    }

    public static long getFacingList(long ptr) {
        return MemoryUtil.memGetLong(ptr + 8);
    }

    public static void setSliceMask(long ptr, int value) {
        MemoryUtil.memPutInt(ptr + 16, value);
    }

    public static int getSliceMask(long ptr) {
        return MemoryUtil.memGetInt(ptr + 16);
    }

    public static boolean isLocalIndex(long ptr) {
        return MemoryUtil.memGetByte(ptr + 20) != 0;
    }

    public static void setVertexCount(long ptr, int slot, long value) {
        MemoryUtil.memPutInt(ptr + 24 + slot * 4L, (int) value);
    }

    public static long getVertexCount(long ptr, int slot) {
        return Integer.toUnsignedLong(MemoryUtil.memGetInt(ptr + 24 + slot * 4L));
    }
}
