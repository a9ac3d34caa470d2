package com.selmerix.flashlightmod.client.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static analysis of a shader pack's terrain vertex source. Finds the
 * {@code out} varyings that carry the texture coordinate (vec2) and the
 * vertex color (vec4), together with their {@code flat} qualifiers, so a
 * matching albedo fragment shader can be generated against them.
 */
final class PackTerrainVertexSource {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightAlbedoTerrain");

    /**
     * The detected texCoord and color varying names and whether each is
     * declared {@code flat} in the vertex source.
     */
    static final class DetectedVaryings {
        final String texCoordVarying;
        final boolean texCoordFlat;
        final String colorVarying;
        final boolean colorFlat;

        DetectedVaryings(String texCoordVarying, boolean texCoordFlat,
                         String colorVarying, boolean colorFlat) {
            this.texCoordVarying = texCoordVarying;
            this.texCoordFlat = texCoordFlat;
            this.colorVarying = colorVarying;
            this.colorFlat = colorFlat;
        }
    }

    /** Record of a declared {@code out} in the vertex source: its type and flat flag. */
    private static final class OutVar {
        final String type;
        final boolean flat;  // matches the vertex's own "flat " qualifier
        OutVar(String type, boolean flat) {
            this.type = type;
            this.flat = flat;
        }
    }

    // ---------------------------------------------------------------------
    // Detection
    // ---------------------------------------------------------------------

    /** Vertex input names that start the taint propagation. */
    private static Set<String> seedTaint() {
        Set<String> t = new HashSet<>();
        t.add("a_TexCoord");
        t.add("a_Color");
        t.add("a_PosId");
        t.add("_vert_position");
        t.add("_vert_tex_diffuse_coord");
        t.add("_vert_color");
        t.add("_draw_id");
        t.add("gl_MultiTexCoord0");
        t.add("gl_Color");
        t.add("gl_Vertex");
        t.add("mc_Entity");
        return t;
    }

    private static final Pattern COMMENT_BLOCK = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern COMMENT_LINE = Pattern.compile("//[^\\n]*");
    private static final Pattern PREPROCESSOR_LINE = Pattern.compile("(?m)^[ \\t]*#.*$");

    // Statement boundary: the start of the input or right after `;`, `{` or `}`.
    private static final String BOUNDARY = "(?:(?<=[;{}])|^)";
    private static final Pattern OUT_DECL = Pattern.compile(
        BOUNDARY + "\\s*(flat\\s+)?out\\s+(vec2|vec4)\\s+([\\w]+(?:\\s*,\\s*[\\w]+)*)\\s*;"
    );
    private static final Pattern ASSIGNMENT = Pattern.compile(
        BOUNDARY + "\\s*(?:[\\w]+\\s+)?([a-zA-Z_]\\w*)\\s*(?:=|\\+=|-=|\\*=|/=)\\s*([^;{}]+);"
    );
    private static final Pattern MAIN_START = Pattern.compile(
        "void\\s+main\\s*\\(\\s*\\)\\s*\\{"
    );

    /**
     * Detect the texCoord (vec2) and color (vec4) varyings the pack's terrain
     * vertex shader writes, via forward taint from the vertex inputs. The
     * output with the smallest taint depth of each type wins.
     * @param rawSource the full vertex-shader source
     * @return the detected varyings and their {@code flat} qualifiers, or
     *         {@code null} if either is missing or ambiguous, or parsing fails
     */
    static DetectedVaryings detect(String rawSource) {
        if (rawSource == null || rawSource.isEmpty()) {
            return null;
        }
        try {
            // Comments go first so a "#" or ";" inside a comment cannot create false directives or
            // statement boundaries; block comments become a space so the tokens on either side
            // stay apart.
            String body = stripPreprocessorLines(stripComments(rawSource));

            // 1. Collect out declarations; bail if none.
            Map<String, OutVar> outVars = new LinkedHashMap<>();
            Matcher outM = OUT_DECL.matcher(body);
            while (outM.find()) {
                boolean isFlat = outM.group(1) != null;
                String type = outM.group(2);
                String[] names = outM.group(3).split(",");
                for (String n : names) {
                    n = n.trim();
                    // A name declared twice keeps the type and flat flag of its last declaration,
                    // while its position in the map stays that of the first.
                    outVars.put(n, new OutVar(type, isFlat));
                }
            }
            if (outVars.isEmpty()) {
                return null;
            }

            // 2. Require a main function with a closed body.
            String mainBody = extractMainBody(body);
            if (mainBody == null) {
                return null;
            }

            // 3. Taint propagation over all assignments. Track the depth per
            //    variable so direct assignments are preferred over transitive ones.
            Map<String, Integer> tier = new HashMap<>();
            for (String seed : seedTaint()) tier.put(seed, 0);

            // The scan runs over the whole stripped source, not just the main body, so assignments
            // in helper functions and globals also spread taint.
            Matcher amat = ASSIGNMENT.matcher(body);
            while (amat.find()) {
                String lhs = amat.group(1);
                String rhs = amat.group(2);
                int srcTier = minReferencedDepth(rhs, tier);
                // An assignment whose right side references no tainted name leaves its target
                // untouched; a later statement may still taint it.
                if (srcTier < 0) continue;
                int newTier = srcTier + 1;
                Integer cur = tier.get(lhs);
                // Keep the smallest depth seen, so a variable written both directly from an input
                // and through an intermediate gets the direct depth. Assignments are visited once
                // in source order, so a use that precedes its source's assignment is not seen.
                if (cur == null || newTier < cur) tier.put(lhs, newTier);
            }

            // 4. Classify outs by type + tier.
            String texCoordName = null, colorName = null;
            boolean texCoordFlat = false, colorFlat = false;
            int texTier = Integer.MAX_VALUE, colorTier = Integer.MAX_VALUE;
            boolean texTie = false, colorTie = false;

            for (Map.Entry<String, OutVar> e : outVars.entrySet()) {
                Integer tLvl = tier.get(e.getKey());
                if (tLvl == null) continue;
                OutVar ov = e.getValue();
                if ("vec2".equals(ov.type)) {
                    // A strictly smaller depth replaces the candidate and clears any earlier tie;
                    // an equal depth marks the type ambiguous unless a smaller one appears later.
                    if (tLvl < texTier) { texCoordName = e.getKey(); texCoordFlat = ov.flat; texTier = tLvl; texTie = false; }
                    else if (tLvl == texTier) texTie = true;
                } else if ("vec4".equals(ov.type)) {
                    if (tLvl < colorTier) { colorName = e.getKey(); colorFlat = ov.flat; colorTier = tLvl; colorTie = false; }
                    else if (tLvl == colorTier) colorTie = true;
                }
            }

            // Either type missing or tied at the winning depth makes the result null, so the
            // caller uses its self-contained shader instead.
            if (texCoordName == null || colorName == null || texTie || colorTie) {
                LOGGER.debug(
                    "[FlashlightAlbedoTerrain] Pack terrain varying detection ambiguous (texCoord={}, ambiguous={}; color={}, ambiguous={}) \u2014 falling back to the self-contained albedo shader.",
                    texCoordName, Boolean.valueOf(texTie), colorName, Boolean.valueOf(colorTie));
                return null;
            }

            return new DetectedVaryings(texCoordName, texCoordFlat, colorName, colorFlat);
        } catch (Throwable t) {
            LOGGER.debug("[FlashlightAlbedoTerrain] Pack terrain varying detection failed: {}", t.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Fragment source generation
    // ---------------------------------------------------------------------

    /** Generate the albedo fragment. Uses the detected varying names verbatim
     *  so the fragment input interface matches the pack's vertex output,
     *  including the {@code flat} qualifiers. */
    static String generateFragmentSource(DetectedVaryings v) {
        StringBuilder sb = new StringBuilder();
        // The varying declarations must repeat the vertex side's flat qualifiers exactly, or the
        // interfaces will not match at link time.
        sb.append("#version 410 core\n")
          .append("uniform sampler2D u_BlockTex;\n")
          .append(v.texCoordFlat ? "flat " : "").append("in vec2 ").append(v.texCoordVarying).append(";\n")
          .append(v.colorFlat ? "flat " : "").append("in vec4 ").append(v.colorVarying).append(";\n")
          // Material properties written by the vertex code from injectMaterialProperties.
          .append("in float flashlight_materialAlphaCutoff;\n")
          .append("in float flashlight_materialMipBias;\n")
          .append("out vec4 fragColor;\n");
        return sb
              .append("void main() {\n")
              .append("    vec4 albedo = texture(u_BlockTex, ").append(v.texCoordVarying)
              .append(", flashlight_materialMipBias) * ").append(v.colorVarying).append(";\n")
              .append("    if (albedo.a < flashlight_materialAlphaCutoff) discard;\n")
              .append("    fragColor = albedo;\n")
              .append("}\n")
              .toString();
    }

    /**
     * Declare {@code flashlight_materialAlphaCutoff} and
     * {@code flashlight_materialMipBias} as outputs of the pack vertex source
     * and initialise them from {@code a_PosId.w} right at the start of
     * {@code main()}.
     * @param vertexSource the pack's vertex source
     * @return source with the two {@code out} declarations + main-init,
     *         or the unchanged source if {@code main} cannot be located
     */
    static String injectMaterialProperties(String vertexSource) {
        // The first "void main()" match is used; declarations go just before it so they are at
        // global scope.
        Matcher m = MAIN_START.matcher(vertexSource);
        if (!m.find()) return vertexSource;
        String decl =
            // Alpha cutoff indexed by (id>>1)&3. Mip bias from bit 0:
            // set = bias 0.0, clear = bias -4.0.
            "const float flashlight_ALPHA_CUTOFF[4] = float[4](0.0, 0.1, 0.5, 1.0);\n"
            + "out float flashlight_materialAlphaCutoff;\n"
            + "out float flashlight_materialMipBias;\n";
        String init =
            "flashlight_materialAlphaCutoff = flashlight_ALPHA_CUTOFF"
            + "[int((a_PosId.w >> 1u) & 3u)];\n"
            + "flashlight_materialMipBias = ((a_PosId.w >> 0u) & 1u) != 0u ? 0.0 : -4.0;\n";
        return vertexSource.substring(0, m.start()) + decl
             + vertexSource.substring(m.start(), m.end()) + init
             + vertexSource.substring(m.end());
    }

    /** Returns the minimum tier-depth among all referenced variables in {@code expr}, or -1 if none found. */
    private static int minReferencedDepth(String expr, Map<String, Integer> tier) {
        int min = -1;
        for (Map.Entry<String, Integer> e : tier.entrySet()) {
            // Loose word-bounded match.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(e.getKey()) + "\\b");
            if (p.matcher(expr).find() && (min < 0 || e.getValue() < min)) {
                min = e.getValue();
            }
        }
        return min;
    }

    private static String stripComments(String src) {
        String out = COMMENT_BLOCK.matcher(src).replaceAll(" ");
        return COMMENT_LINE.matcher(out).replaceAll("");
    }

    private static String stripPreprocessorLines(String src) {
        return PREPROCESSOR_LINE.matcher(src).replaceAll("");
    }

    private static String extractMainBody(String src) {
        Matcher m = MAIN_START.matcher(src);
        if (!m.find()) return null;
        int start = m.end();
        int depth = 1;
        // Brace counting ignores string and character context; GLSL has neither, so braces after
        // comment stripping are structural.
        for (int i = start; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return src.substring(start, i);
        }
        return null;
    }

    private PackTerrainVertexSource() {}
}
