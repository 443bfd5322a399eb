// Stand-in for Sodium: the fog colour and range the terrain is drawn with.
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float red, float green, float blue, float alpha, float environmentalStart, float environmentalEnd) {
}
