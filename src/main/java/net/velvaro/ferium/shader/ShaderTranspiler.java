/*
 * Rewrites a shader pack program written for legacy GLSL into source that compiles against the
 * game's own uniform blocks and vertex inputs. It strips the pack's #version lines and its
 * declarations of uniforms that the header supplies, converts varying and attribute qualifiers to
 * in or out for the given stage, and renames gl_FragData outputs. It then prepends a fixed header
 * that declares the uniform blocks and samplers, along with macros that map the pack's built-in
 * names onto them. Every rewrite is a regex or literal replacement, so anything the rewrites do
 * not match passes through unchanged.
 */
package net.velvaro.ferium.shader;

import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Lightweight regex-based GLSL transpiler to adapt Iris/OptiFine shaderpack shaders
 * to Minecraft's Vulkan GLSL 330 structures.
 */
public class ShaderTranspiler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Transpiles legacy OpenGL GLSL shader source into Vulkan-compatible GLSL 330.
     */
    public static String transpile(String filename, ShaderType type, String source) {
        if (source == null) {
            return null;
        }

        LOGGER.debug("[Ferium] Transpiling shader '{}' ({})...", filename, type);

        // Remove old glsl #version declarations
        String cleanSource = source.replaceAll("(?m)^\\s*#version\\s+\\d+.*$", "");

        // The pack's own declarations of the uniforms that the header defines as macros are
        // dropped, since the macros would turn them into invalid or clashing declarations.
        String provided = "(?:gtexture|lightmap|shadowtex0|shadowtex1|shadowcolor0|viewWidth|viewHeight"
                + "|frameTimeCounter|worldTime|gbufferModelView|gbufferProjection|shadowModelView|shadowProjection"
                + "|gbufferModelViewInverse|gbufferProjectionInverse|shadowModelViewInverse|shadowProjectionInverse)";
        // Deletes a whole declaration of one or more provided names, e.g. "uniform sampler2D
        // gtexture;" or "uniform float viewWidth, viewHeight;"; a declaration that mixes a
        // provided name with any other name does not match and is kept.
        cleanSource = cleanSource.replaceAll("(?m)^\\s*uniform\\s+\\w+\\s+" + provided + "(?:\\s*,\\s*" + provided + ")*\\s*;", "");

        // Translate standard legacy attributes/varyings
        if (type == ShaderType.VERTEX) {
            // Only qualifiers at the start of a line are rewritten; a line starting with flat
            // fails this pattern and is handled by the flat rule next, while forms such as
            // "centroid varying" keep their varying.
            cleanSource = cleanSource.replaceAll("(?m)^\\s*varying\\s+", "out ");
            cleanSource = cleanSource.replaceAll("(?m)^\\s*flat\\s+varying\\s+", "flat out ");
            cleanSource = cleanSource.replaceAll("(?m)^\\s*attribute\\s+", "in ");
        } else {
            cleanSource = cleanSource.replaceAll("(?m)^\\s*varying\\s+", "in ");
            cleanSource = cleanSource.replaceAll("(?m)^\\s*flat\\s+varying\\s+", "flat in ");

            // Replace legacy gl_FragData[0] with our fragColor output
            cleanSource = cleanSource.replace("gl_FragData[0]", "fragColor");
            // Redirect other render target outputs to unused dummy variables
            cleanSource = cleanSource.replace("gl_FragData[1]", "dummy_fragData1");
            cleanSource = cleanSource.replace("gl_FragData[2]", "dummy_fragData2");
            cleanSource = cleanSource.replace("gl_FragData[3]", "dummy_fragData3");
        }

        // Prepend Vulkan / Iris Compatibility Header
        StringBuilder header = new StringBuilder();
        // This is the only #version line in the result, since any in the pack source were removed
        // above.
        header.append("#version 330\n\n");
        header.append("// --- Ferium Vulkan Compatibility Header ---\n");

        // Globals UBO
        header.append("layout(std140) uniform Globals {\n");
        // Each std140 block is laid out by member order and type, not by name, so these
        // declarations must match the buffer bound to that block.
        header.append("    ivec3 CameraBlockPos;\n");
        header.append("    vec3 CameraOffset;\n");
        header.append("    vec2 ScreenSize;\n");
        header.append("    float GlintAlpha;\n");
        header.append("    float GameTime;\n");
        header.append("    int MenuBlurRadius;\n");
        header.append("    int UseRgss;\n");
        header.append("};\n\n");

        // ChunkSection UBO
        header.append("layout(std140) uniform ChunkSection {\n");
        header.append("    mat4 ModelViewMat;\n");
        header.append("    float ChunkVisibility;\n");
        header.append("    ivec2 TextureSize;\n");
        header.append("    ivec3 ChunkPosition;\n");
        header.append("};\n\n");

        // Projection UBO
        header.append("layout(std140) uniform Projection {\n");
        header.append("    mat4 ProjMat;\n");
        header.append("};\n\n");

        // ShadowMatrices UBO
        header.append("layout(std140) uniform ShadowMatrices {\n");
        header.append("    mat4 uShadowProj;\n");
        header.append("    mat4 uShadowView;\n");
        header.append("    vec3 uSunDir;\n");
        header.append("};\n\n");

        // Sampler bindings
        header.append("uniform sampler2D Sampler0; // Block/Texture Atlas\n");
        header.append("uniform sampler2D Sampler2; // Lightmap\n");
        header.append("uniform sampler2D uShadowMap; // Shadow Depth Map\n\n");

        // Iris sampler names mapped to the bound samplers
        header.append("#define gtexture Sampler0\n");
        header.append("#define lightmap Sampler2\n");
        // All three shadow samplers alias the one shadow depth map, so a pack that reads
        // shadowcolor0 samples depth, not color.
        header.append("#define shadowtex0 uShadowMap\n");
        header.append("#define shadowtex1 uShadowMap\n");
        header.append("#define shadowcolor0 uShadowMap\n\n");

        // Legacy texture function aliases
        header.append("#define texture2D texture\n");
        header.append("#define texture2DGrad textureGrad\n");
        header.append("#define texture3D texture\n\n");

        // Screen size & time macros
        header.append("#define viewWidth ScreenSize.x\n");
        header.append("#define viewHeight ScreenSize.y\n");
        header.append("#define frameTimeCounter GameTime\n");
        // worldTime becomes an int derived from GameTime: a GameTime of 0.25 gives int(250.0) =
        // 250.
        header.append("#define worldTime int(GameTime * 1000.0)\n\n");

        // Vertex inputs and macros
        if (type == ShaderType.VERTEX) {
            header.append("in vec3 Position;\n");
            header.append("in vec4 Color;\n");
            header.append("in vec2 UV0;\n");
            header.append("in ivec2 UV2;\n\n");

            header.append("#define gl_Vertex vec4(Position, 1.0)\n");
            header.append("#define gl_Color Color\n");
            // gl_Normal is a constant up vector, so every vertex behaves as if it faces +Y.
            header.append("#define gl_Normal vec3(0.0, 1.0, 0.0)\n");
            header.append("#define gl_MultiTexCoord0 vec4(UV0, 0.0, 1.0)\n");
            // gl_NormalMatrix takes the upper-left 3x3 of ModelViewMat directly.
            header.append("#define gl_NormalMatrix mat3(ModelViewMat)\n");
            header.append("#define gl_ModelViewMatrix ModelViewMat\n");
            header.append("#define gl_ProjectionMatrix ProjMat\n");
            // Column-vector order: the model-view matrix is applied to the vertex first, then the
            // projection.
            header.append("#define gl_ModelViewProjectionMatrix (ProjMat * ModelViewMat)\n");
            header.append("#define gl_TextureMatrix mat4(1.0)\n\n");

            header.append("#define gbufferModelView ModelViewMat\n");
            header.append("#define gbufferProjection ProjMat\n");
            header.append("#define shadowModelView uShadowView\n");
            header.append("#define shadowProjection uShadowProj\n\n");

            // Each use of these macros calls inverse() at that point in the shader, so the inverse
            // is recomputed wherever a macro appears.
            header.append("#define gbufferModelViewInverse inverse(ModelViewMat)\n");
            header.append("#define gbufferProjectionInverse inverse(ProjMat)\n");
            header.append("#define shadowModelViewInverse inverse(uShadowView)\n");
            header.append("#define shadowProjectionInverse inverse(uShadowProj)\n\n");

            // Helper function for lightmap UV coordinates
            header.append("vec4 GetLightMapCoordinates() {\n");
            // UV2 holds integer lightmap coordinates; dividing by 256 maps (240, 240) to (0.9375,
            // 0.9375).
            header.append("    return vec4(vec2(UV2) / 256.0, 0.0, 1.0);\n");
            header.append("}\n");
        } else {
            header.append("out vec4 fragColor;\n");
            // gl_FragColor through this macro and gl_FragData[0] through the earlier replacement
            // both write the single fragColor output.
            header.append("#define gl_FragColor fragColor\n");
            // These are plain globals, not out variables, so the rewritten gl_FragData[1] to [3]
            // writes compile without reaching any render target.
            header.append("vec4 dummy_fragData1;\n");
            header.append("vec4 dummy_fragData2;\n");
            header.append("vec4 dummy_fragData3;\n\n");

            header.append("#define gbufferModelView ModelViewMat\n");
            header.append("#define gbufferProjection ProjMat\n");
            header.append("#define shadowModelView uShadowView\n");
            header.append("#define shadowProjection uShadowProj\n\n");

            header.append("#define gbufferModelViewInverse inverse(ModelViewMat)\n");
            header.append("#define gbufferProjectionInverse inverse(ProjMat)\n");
            header.append("#define shadowModelViewInverse inverse(uShadowView)\n");
            header.append("#define shadowProjectionInverse inverse(uShadowProj)\n");
        }

        header.append("\n// --- End of Ferium Header ---\n\n");

        // The header goes first, so its #version is the first line and its macros apply to all of
        // the pack code below it.
        return header.toString() + cleanSource;
    }
}
