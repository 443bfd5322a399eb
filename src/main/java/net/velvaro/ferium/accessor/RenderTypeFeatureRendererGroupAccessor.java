/*
 * Declares two getters that return wildcard-typed lists, so callers must check element types
 * themselves.
 */
package net.velvaro.ferium.accessor;

import java.util.List;

public interface RenderTypeFeatureRendererGroupAccessor {
    List<?> ferium$getDraws();

    List<?> ferium$getDrawRenderTypes();
}
