// Stand-in for the game: the cloud setting.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
