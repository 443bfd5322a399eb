// Stand-in for Sodium: a region's indexed draws for one layer, kept until cleared.
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

public class MultiDrawBatch {
    private final List<Draw> draws;
    public boolean isFilled;

    /**
     * capacity only sizes the first list array, while Sodium's batch keeps a fixed block of native
     * memory instead.
     */
    private MultiDrawBatch(int capacity) {
        draws = new ArrayList<>(capacity);
    }

    public static MultiDrawBatch newBatch(int capacity) {
        return new MultiDrawBatch(capacity);
    }

    public void put(int elementCount, int baseVertex, int firstIndex) {
        draws.add(new Draw(elementCount, baseVertex, firstIndex));
    }

    public boolean isEmpty() {
        return draws.isEmpty();
    }

    /** The indices the largest draw needs. */
    public int getIndexBufferSize() {
        return draws.stream().mapToInt(draw -> draw.firstIndex + draw.elementCount).max().orElse(0);
    }

    public void draw(DrawContext context) {
        for (Draw draw : draws) {
            context.pass.drawIndexed(draw.elementCount, 1, draw.firstIndex, draw.baseVertex, 0);
        }
    }

    public void delete() {
        draws.clear();
        isFilled = false;
    }

    private record Draw(int elementCount, int baseVertex, int firstIndex) {
    }
}
