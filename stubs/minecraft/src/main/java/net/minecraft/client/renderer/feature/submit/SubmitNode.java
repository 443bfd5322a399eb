// Stand-in for the game: something submitted to a feature renderer.
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
