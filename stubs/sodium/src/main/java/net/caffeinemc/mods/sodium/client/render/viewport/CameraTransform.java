// Stand-in for Sodium: the camera position the terrain is drawn from.
package net.caffeinemc.mods.sodium.client.render.viewport;

public record CameraTransform(double x, double y, double z) {
}
