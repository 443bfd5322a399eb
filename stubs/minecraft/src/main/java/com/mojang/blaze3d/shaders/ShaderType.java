// Stand-in for the game: shader stages.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX("vsh"), FRAGMENT("fsh");

    public final String extension;

    ShaderType(String extension) {
        this.extension = extension;
    }
}
