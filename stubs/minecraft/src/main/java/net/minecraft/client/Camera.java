// Stand-in for the game: the camera, in first person unless detached.
package net.minecraft.client;

public class Camera {
    public boolean detached;

    public boolean isDetached() {
        return detached;
    }
}
