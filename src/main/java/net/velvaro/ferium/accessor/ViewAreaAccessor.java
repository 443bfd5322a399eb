/*
 * Declares a getter that returns the rotating storage of SectionRenderDispatcher render sections.
 */
package net.velvaro.ferium.accessor;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface ViewAreaAccessor {
    RotatingSectionStorage<SectionRenderDispatcher.RenderSection> getSections();
}
