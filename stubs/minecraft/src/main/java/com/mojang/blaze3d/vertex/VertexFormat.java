// Stand-in for the game: a vertex format: its elements in order, each at its byte offset.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public class VertexFormat {
    private static final Map<String, Integer> SIZES = Map.of("Position", 12, "Color", 4, "UV0", 8, "UV1", 4, "UV2", 4, "Normal", 4, "Material", 4);

    private final Map<String, Integer> offsets = new LinkedHashMap<>();
    private final int vertexSize;

    public VertexFormat(String... elements) {
        int offset = 0;
        for (String element : elements) {
            offsets.put(element, offset);
            offset += SIZES.get(element);
        }
        this.vertexSize = offset;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The element's byte offset in a vertex, or -1 when the format lacks it. */
    public int offsetOf(String element) {
        return offsets.getOrDefault(element, -1);
    }
}
