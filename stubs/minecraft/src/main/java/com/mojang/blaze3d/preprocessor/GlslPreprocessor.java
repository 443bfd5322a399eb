// Stand-in for the game: puts a pipeline's defines into GLSL source, after its #version line.
package com.mojang.blaze3d.preprocessor;

import java.util.Map;

import net.minecraft.client.renderer.ShaderDefines;

public final class GlslPreprocessor {
    public static String injectDefines(String source, ShaderDefines defines) {
        if (defines.values().isEmpty()) return source;
        int version = source.indexOf("#version");
        int lineEnd = source.indexOf('\n', version) + 1;
        StringBuilder out = new StringBuilder(source.substring(0, lineEnd));
        for (Map.Entry<String, String> define : defines.values().entrySet()) {
            out.append("#define ").append(define.getKey()).append(' ').append(define.getValue()).append('\n');
        }
        int nextLine = source.substring(0, lineEnd).split("\n", -1).length;
        return out.append("#line ").append(nextLine).append('\n').append(source.substring(lineEnd)).toString();
    }
}
