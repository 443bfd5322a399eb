// Stand-in for the game: thrown when GLSL does not compile.
package com.mojang.blaze3d.vulkan.glsl;

public class ShaderCompileException extends Exception {
    public ShaderCompileException(String message) {
        super(message);
    }
}
