/*
 * Declares one getter for a RenderPassBackend, under a ferium$-prefixed name.
 */
package net.velvaro.ferium.accessor;

import com.mojang.blaze3d.systems.RenderPassBackend;

public interface RenderPassAccessor {
    RenderPassBackend ferium$getBackend();
}
