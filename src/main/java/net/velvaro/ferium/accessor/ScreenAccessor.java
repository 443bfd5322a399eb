/*
 * Declares a generic method that takes a widget which must be a GuiEventListener, Renderable and
 * NarratableEntry at once, and returns it with that same type.
 */
package net.velvaro.ferium.accessor;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public interface ScreenAccessor {
    <T extends GuiEventListener & Renderable & NarratableEntry> T invokeAddRenderableWidget(T widget);
}
