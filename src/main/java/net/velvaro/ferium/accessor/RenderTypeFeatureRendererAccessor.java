/*
 * Declares a setter that takes one boolean flag for preparing the player in first person.
 */
package net.velvaro.ferium.accessor;

public interface RenderTypeFeatureRendererAccessor {
    void ferium$setPreparingPlayerInFirstPerson(boolean preparingPlayerInFirstPerson);
}
