// Stand-in for the game: the sky as the frame sees it.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public float sunAngle;
    public float moonAngle;
}
