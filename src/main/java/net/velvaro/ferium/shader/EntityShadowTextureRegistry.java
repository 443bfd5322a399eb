/*
 * Keeps two global tables keyed by draw object identity, so two distinct draws never share an
 * entry even if they compare equal: one records the prepared render type registered for a draw,
 * the other marks draws as excluded. Both are synchronized maps, and clear() is the only way
 * entries leave them.
 */
package net.velvaro.ferium.shader;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

public final class EntityShadowTextureRegistry {
	private static final Map<StagedVertexBuffer.Draw, PreparedRenderType> DRAW_TEXTURES = Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Used as a set: isExcluded only checks whether the key is present, and the Boolean value is
	 * never read.
	 */
	private static final Map<StagedVertexBuffer.Draw, Boolean> EXCLUDED_DRAWS = Collections.synchronizedMap(new IdentityHashMap<>());

	private EntityShadowTextureRegistry() {
	}

	public static void register(StagedVertexBuffer.Draw draw, PreparedRenderType renderType) {
		if (draw == null || renderType == null) {
			return;
		}
		DRAW_TEXTURES.put(draw, renderType);
	}

	public static PreparedRenderType get(StagedVertexBuffer.Draw draw) {
		return DRAW_TEXTURES.get(draw);
	}

	public static void exclude(StagedVertexBuffer.Draw draw) {
		if (draw != null) {
			EXCLUDED_DRAWS.put(draw, Boolean.TRUE);
		}
	}

	public static boolean isExcluded(StagedVertexBuffer.Draw draw) {
		return EXCLUDED_DRAWS.containsKey(draw);
	}

	public static void clear() {
		DRAW_TEXTURES.clear();
		EXCLUDED_DRAWS.clear();
	}
}
