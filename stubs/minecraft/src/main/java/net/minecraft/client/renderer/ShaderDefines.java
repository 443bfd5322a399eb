// Stand-in for the game: the defines a shader is compiled with; a flag has an empty value.
package net.minecraft.client.renderer;

import java.util.Map;

public record ShaderDefines(Map<String, String> values) {
}
