// Stand-in for the game: the level as the frame sees it.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public float cloudHeight;
    public int cloudColor;
}
