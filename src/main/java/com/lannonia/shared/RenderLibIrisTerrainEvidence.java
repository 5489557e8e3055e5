/*
 * Checks captured evidence from a controlled terrain render and grades the resulting pixel colors.
 * verifyPreparation first confirms that the server and client checkpoint maps report the same
 * light phase, chamber and tile blocks. inspectPixels then reads a 1280x720 PNG and confirms that
 * each recorded sample sits at the position projected from the camera and matrix, and that its
 * stored color matches the saved pixel. verifyMatrix compares the sample colors across the four
 * variants and three phases against the identity reference passed through stageColor, and collects
 * failures as messages instead of throwing.
 */
package com.lannonia.shared;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class RenderLibIrisTerrainEvidence {
    /**
     * Names and order matter: verifyMatrix requires exactly these keys and treats
     * "identity"/"sky-light" as the reference.
     */
    public static final List<String> VARIANTS = List.of("identity", "terrain", "composite", "combined");
    public static final List<String> PHASES = List.of("dark", "block-light", "sky-light");
    /**
     * Each name's index is its meaning elsewhere: 0-3 are tiles, 4-7 cutout corners, 8 the hole, 9
     * sky and 10 the marker, and expectedPosition and verifyMatrix branch on these indexes.
     */
    private static final List<String> SAMPLE_NAMES = List.of(
            "tile-0", "tile-1", "tile-2", "tile-3", "cutout-0.22-0.22", "cutout-0.78-0.22",
            "cutout-0.22-0.78", "cutout-0.78-0.78", "cutout-hole", "sky", "final-marker");
    private static final int SKY = 0xFF406080;
    /**
     * Parallel to the first nine SAMPLE_NAMES, giving the expected identity sky-light color for
     * each sample index.
     */
    private static final int[] SOURCES = {
            0xFFE02020, 0xFF20E020, 0xFF2020E0, 0xFF406080, 0xFFE0E020,
            0xFFE0E020, 0xFFE0E020, 0xFFE0E020, 0xFF20E0E0};
    /**
     * Parallel to tile-0..tile-4, so TILE_BLOCKS.get(i) is the block expected at tile-i.
     */
    private static final List<String> TILE_BLOCKS = List.of(
            "minecraft:red_concrete", "minecraft:green_concrete", "minecraft:blue_concrete",
            "minecraft:gray_concrete", "minecraft:azalea_leaves");
    /**
     * Includes tile-4, which has no pixel sample in SAMPLE_NAMES but still must appear in the tile
     * and light inventories.
     */
    private static final Set<String> TILE_NAMES = Set.of("tile-0", "tile-1", "tile-2", "tile-3", "tile-4");

    private RenderLibIrisTerrainEvidence() {
    }

    /**
     * Throws IOException on the first failed condition and otherwise returns normally, so a caller
     * can only treat a normal return as success.
     */
    public static void verifyPreparation(Map<?, ?> checkpoint, int phase, int baseY) throws IOException {
        if (phase < 0 || phase >= PHASES.size()) {
            throw new IOException("Unknown controlled terrain phase");
        }
        // number throws if the key is absent or not finite, so a missing refresh count fails with
        // a numeric error instead of the delivery message.
        double refreshes = number(checkpoint.get("authoritativeChunkRefreshes")).doubleValue();
        // The refresh count must be a whole number from 1 to 100, for example 3.0 passes and 2.5
        // or 0 fail; the server phase string must match PHASES at the given index.
        if (!Boolean.TRUE.equals(checkpoint.get("lightBarrierComplete"))
                || refreshes < 1.0 || refreshes > 100.0 || refreshes != Math.rint(refreshes)
                || !(checkpoint.get("serverState") instanceof Map<?, ?> server)
                || !Boolean.TRUE.equals(server.get("ready"))
                || !PHASES.get(phase).equals(server.get("phase"))) {
            throw new IOException("Terrain preparation lacks completed authoritative server/light delivery");
        }
        // At least 45 frames must have passed since the rebuild: with a rebuild frame of 100,
        // frame 144 fails and frame 145 passes. All five tile sections must report true.
        if (!Boolean.TRUE.equals(checkpoint.get("terrainMeshRebuildScheduled"))
                || number(checkpoint.get("frame")).doubleValue()
                < number(checkpoint.get("terrainMeshRebuildFrame")).doubleValue() + 45.0
                || !List.of(true, true, true, true, true).equals(checkpoint.get("compiledTileSections"))) {
            throw new IOException(
                    "Terrain capture must follow compiled-section light rebuild and its frame warmup");
        }
        // The server and client chambers go through the same checks, so a mismatch on either side
        // fails.
        for (Object value : new Object[]{server.get("chamber"), checkpoint.get("clientChamber")}) {
            if (!(value instanceof Map<?, ?> chamber) || !Boolean.TRUE.equals(chamber.get("ready"))
                    || number(chamber.get("roofBlocks")).doubleValue() != 17.0 * 16.0
                    || !(phase == 2 ? "air" : "black_concrete").equals(chamber.get("roofExpected"))
                    || !(chamber.get("mismatches") instanceof List<?> mismatches) || !mismatches.isEmpty()) {
                throw new IOException(
                        "Terrain server/client chamber roof, shell, emitters or backing is incomplete");
            }
            verifyTiles(chamber.get("tiles"), baseY);
        }
        for (Object value : new Object[]{server.get("lighting"), checkpoint.get("lighting")}) {
            if (!(value instanceof Map<?, ?> lighting) || !lighting.keySet().equals(TILE_NAMES)) {
                throw new IOException("Terrain server/client light-state inventory is incomplete");
            }
            // Light probes sit one unit in front of the tiles (z 7 versus tile z 8) at x -4, -2,
            // 0, 2 and 4.
            for (int index = 0; index < TILE_BLOCKS.size(); index++) {
                if (!(lighting.get("tile-" + index) instanceof Map<?, ?> light)
                        || number(light.get("x")).doubleValue() != -4.0 + 2.0 * index
                        || number(light.get("y")).doubleValue() != baseY + 3
                        || number(light.get("z")).doubleValue() != 7.0
                        || number(light.get("sky")).doubleValue() != (phase == 2 ? 15 : 0)
                        || number(light.get("block")).doubleValue() != (phase == 1 ? 15 : 0)) {
                    throw new IOException(
                            "Terrain actual server/client light probe differs from the controlled phase");
                }
            }
        }
    }

    private static void verifyTiles(Object value, int baseY) throws IOException {
        if (!(value instanceof Map<?, ?> tiles) || !tiles.keySet().equals(TILE_NAMES)) {
            throw new IOException("Terrain server/client tile-block inventory is incomplete");
        }
        for (int index = 0; index < TILE_BLOCKS.size(); index++) {
            // Only tile-4, the leaves block, must carry exact block-state properties; the concrete
            // tiles must report an empty property map.
            Map<String, String> properties = index == 4
                    ? Map.of("distance", "7", "persistent", "true", "waterlogged", "false")
                    : Map.of();
            if (!(tiles.get("tile-" + index) instanceof Map<?, ?> tile)
                    || number(tile.get("x")).doubleValue() != -4.0 + 2.0 * index
                    || number(tile.get("y")).doubleValue() != baseY + 3
                    || number(tile.get("z")).doubleValue() != 8.0
                    || !TILE_BLOCKS.get(index).equals(tile.get("block"))
                    || !properties.equals(tile.get("properties"))) {
                throw new IOException(
                        "Terrain actual server/client tile block or exact state differs: tile-" + index);
            }
        }
    }

    /**
     * Sample positions are checked before the pixel is read. An off-screen position that matches
     * the recorded one still fails at the viewport bound, which also keeps a one-pixel border
     * clear.
     */
    public static Map<String, Object> inspectPixels(Path png, Map<?, ?> checkpoint, int baseY) throws IOException {
        BufferedImage image = ImageIO.read(png.toFile());
        if (image == null) {
            throw new IOException("Terrain checkpoint is not a readable image");
        }
        try {
            // The fixed size matters because expectedPosition maps normalized coordinates onto
            // exactly 1280 by 720 pixels.
            if (image.getWidth() != 1280 || image.getHeight() != 720) {
                throw new IOException("Terrain fixture requires actual 1280x720 pixels");
            }
            if (!(checkpoint.get("samples") instanceof List<?> recorded)
                    || recorded.size() != SAMPLE_NAMES.size()) {
                throw new IOException("Terrain sample inventory is incomplete");
            }
            if (!(checkpoint.get("camera") instanceof Map<?, ?> camera)
                    || !(checkpoint.get("projection") instanceof List<?> projection)
                    || projection.size() != 16) {
                throw new IOException("Terrain camera/projection is missing");
            }
            List<Integer> colors = new ArrayList<>();
            List<Map<String, Object>> evidence = new ArrayList<>();
            for (int index = 0; index < SAMPLE_NAMES.size(); index++) {
                if (!(recorded.get(index) instanceof Map<?, ?> sample)
                        || !SAMPLE_NAMES.get(index).equals(sample.get("name"))) {
                    throw new IOException("Terrain sample name/order changed");
                }
                int[] point = expectedPosition(index, camera, projection, baseY);
                if (number(sample.get("x")).intValue() != point[0]
                        || number(sample.get("y")).intValue() != point[1]) {
                    throw new IOException(
                            "Terrain sample position disagrees with the independent geometry: " + sample);
                }
                if (point[0] < 1 || point[1] < 1 || point[0] >= 1279 || point[1] >= 719) {
                    throw new IOException("Terrain sample is outside the viewport");
                }
                // getRGB returns packed ARGB, and it must equal the recorded argb exactly, with no
                // tolerance.
                int argb = image.getRGB(point[0], point[1]);
                if (number(sample.get("argb")).intValue() != argb) {
                    throw new IOException(
                            "Terrain sample metadata differs from its actual saved pixel");
                }
                colors.add(argb);
                evidence.add(Map.of(
                        "name", SAMPLE_NAMES.get(index),
                        "x", point[0], "y", point[1],
                        "argb", "%08X".formatted(argb)));
            }
            // Index 10 is final-marker; distance allows up to 3 per byte, alpha included.
            if (distance(colors.get(10), 0xFF20BF60) > 3) {
                throw new IOException("Terrain final-program marker is missing");
            }
            return Map.of(
                    "pngSha256", RenderLibIrisProgramEvidence.sha256(png),
                    "colors", colors,
                    "samples", evidence,
                    "viewportWidth", 1280, "viewportHeight", 720);
        } finally {
            // The image is flushed on both the normal and the failing paths.
            image.flush();
        }
    }

    /**
     * Structural problems throw IllegalArgumentException, while color mismatches are only
     * collected into errors, so callers must check the returned "passed" flag.
     */
    public static Map<String, Object> verifyMatrix(Map<String, Map<String, List<Integer>>> variants) {
        List<String> errors = new ArrayList<>();
        List<Map<String, Object>> comparisons = new ArrayList<>();
        if (!variants.keySet().equals(Set.copyOf(VARIANTS))) {
            throw new IllegalArgumentException("All four unique Iris terrain variants are required");
        }
        for (String variant : VARIANTS) {
            if (!variants.get(variant).keySet().equals(Set.copyOf(PHASES))
                    || variants.get(variant).values().stream().anyMatch(values ->
                            values.size() != SAMPLE_NAMES.size())) {
                throw new IllegalArgumentException(
                        "All three phases and eleven ordered samples are required: " + variant);
            }
        }
        // Every expected color in the checks below derives from this identity sky-light list, not
        // from SOURCES directly.
        List<Integer> reference = variants.get("identity").get("sky-light");
        for (int index = 0; index < SOURCES.length; index++) {
            // A tolerance of 18 per byte, so red 0xE0 (224) accepts 206 to 242.
            if (distance(reference.get(index), SOURCES[index]) > 18) {
                errors.add("Identity full-skylight atlas reference differs from authored RGB: "
                        + SAMPLE_NAMES.get(index));
            }
        }
        if (distance(reference.get(9), SKY) > 3) {
            errors.add("Identity sky reference must equal the independently authored constant RGB(64,96,128)");
        }
        for (String variant : VARIANTS) {
            List<Integer> dark = variants.get(variant).get("dark");
            List<Integer> block = variants.get(variant).get("block-light");
            List<Integer> sky = variants.get(variant).get("sky-light");
            // Samples 0, 1 and 2 each test one channel: tile-0 red (shift 16), tile-1 green (shift
            // 8), tile-2 blue (shift 0). With a dark channel of 30, block and sky must both reach
            // at least 110.
            for (int index = 0; index < 3; index++) {
                int shift = 16 - 8 * index;
                int darkChannel = dark.get(index) >>> shift & 0xFF;
                int blockChannel = block.get(index) >>> shift & 0xFF;
                int skyChannel = sky.get(index) >>> shift & 0xFF;
                if (darkChannel > 80 || blockChannel < darkChannel + 80 || skyChannel < darkChannel + 80) {
                    errors.add(variant + "/lightmap-response/" + index
                            + ": expected independently controlled dark/block/sky response");
                }
            }
            // Only samples 0-9 are compared; the marker at index 10 is checked in inspectPixels
            // instead.
            for (int index = 0; index < 10; index++) {
                boolean terrain = variant.equals("terrain") || variant.equals("combined");
                boolean composite = variant.equals("composite") || variant.equals("combined");
                // The terrain grade and the geometry tint apply to samples 0-8; the sky (index 9)
                // only gets the composite grade when the composite flag is set, and it is left
                // unchanged otherwise.
                int expected = stageColor(reference.get(index), terrain && index < 9, composite, index < 9);
                int actual = sky.get(index);
                int tolerance = 5;
                boolean passed = distance(actual, expected) <= tolerance;
                comparisons.add(Map.of(
                        "variant", variant, "sample", SAMPLE_NAMES.get(index),
                        "expectedArgb", "%08X".formatted(expected),
                        "actualArgb", "%08X".formatted(actual), "tolerance", tolerance,
                        "passed", passed));
                if (!passed) {
                    errors.add(variant + "/stage-color/" + SAMPLE_NAMES.get(index));
                }
            }
        }
        for (String variant : List.of("composite", "combined")) {
            List<Integer> pixels = variants.get(variant).get("sky-light");
            int geometry = pixels.get(3);
            int sky = pixels.get(9);
            // Tile-3's blue channel must exceed the untinted composite result by at least 8. If
            // the reference were 0xFF406080 for "combined", the untinted blue is 120, so 128 or
            // more is required; the tinted expectation is 133. The sky must stay within 3 of its
            // untinted grade.
            int noGeometryTint = stageColor(reference.get(3), variant.equals("combined"), true, false);
            int noSkyTint = stageColor(reference.get(9), false, true, false);
            if ((geometry & 0xFF) < (noGeometryTint & 0xFF) + 8 || distance(sky, noSkyTint) > 3) {
                errors.add(variant + "/geometry-versus-sky-depth-tint");
            }
        }
        return Map.of("passed", errors.isEmpty(), "errors", errors, "comparisons", comparisons,
                "scope", "Controlled untinted atlas, alpha cross, 0/15 lightmap response and terrain/composite/final program attribution; no scene-target interoperability claim");
    }

    /**
     * Channels are handled red, green, blue, and alpha is always set to 0xFF. Example: 0xFF406080
     * with all flags true gives red 64*0.92*0.88+6.375≈58, green 96*0.94+3.825≈94, blue
     * 128*0.94+12.75≈133, so 0xFF3A5E85.
     */
    public static int stageColor(int argb, boolean terrain, boolean composite, boolean geometry) {
        if (argb >>> 24 != 255) {
            throw new IllegalArgumentException("Terrain reference must be opaque");
        }
        double[] terrainGrade = {0.92, 1.00, 0.94};
        double[] compositeGrade = {0.88, 0.94, 1.00};
        double[] tint = {0.025, 0.015, 0.050};
        int result = 0xFF000000;
        for (int channel = 0; channel < 3; channel++) {
            double value = argb >>> (16 - 8 * channel) & 0xFF;
            if (terrain) {
                value *= terrainGrade[channel];
            }
            if (composite) {
                value = value * compositeGrade[channel] + (geometry ? tint[channel] * 255.0 : 0.0);
            }
            // Clamping keeps a tinted value such as 260 at 255, so it cannot carry into the next
            // channel.
            result |= (int) Math.round(Math.max(0.0, Math.min(255.0, value))) << (16 - 8 * channel);
        }
        return result;
    }

    /**
     * Samples 9 and 10 have fixed screen positions; the others are projected from world points on
     * the plane z = 8.
     */
    private static int[] expectedPosition(int index, Map<?, ?> camera, List<?> projection, int baseY)
            throws IOException {
        if (index == 9) {
            return new int[]{640, 129};
        }
        if (index == 10) {
            return new int[]{57, 57};
        }
        // Tiles 0-3 give x -3.5, -1.5, 0.5 and 2.5; even cutouts give 4.22 and odd ones 4.78; the
        // hole gives 4.5. Cutouts 4-5 sit at y baseY+3.22 and 6-7 at baseY+3.78; all others sit at
        // baseY+3.5.
        double px = index < 4 ? -3.5 + 2.0 * index
                : index == 8 ? 4.5 : 4.0 + (index % 2 == 0 ? 0.22 : 0.78);
        double py = index >= 4 && index != 8
                ? baseY + 3 + (index < 6 ? 0.22 : 0.78) : baseY + 3.5;
        double[] relative = {
                px - number(camera.get("x")).doubleValue(),
                py - number(camera.get("y")).doubleValue(),
                8.0 - number(camera.get("z")).doubleValue(), 1.0};
        double cx = 0.0;
        double cy = 0.0;
        double cw = 0.0;
        // Column-major layout: the element for row r and column c is at c*4+r, so rows 0, 1 and 3
        // give clip x, y and w.
        for (int column = 0; column < 4; column++) {
            cx += number(projection.get(column * 4)).doubleValue() * relative[column];
            cy += number(projection.get(column * 4 + 1)).doubleValue() * relative[column];
            cw += number(projection.get(column * 4 + 3)).doubleValue() * relative[column];
        }
        if (!Double.isFinite(cw) || Math.abs(cw) < 1.0e-9) {
            throw new IOException("Terrain projection has an invalid homogeneous coordinate");
        }
        // Y is flipped because the image origin is at the top. A normalized point (0,0) maps to
        // pixel (640,360), and (1,1) maps to (1280,0), which the caller rejects as outside the
        // viewport.
        return new int[]{
                (int) Math.floor(((cx / cw) * 0.5 + 0.5) * 1280.0),
                (int) Math.floor((0.5 - (cy / cw) * 0.5) * 720.0)};
    }

    /**
     * Null, non-numeric, NaN and infinite values all fail the same way, which makes every required
     * key mandatory.
     */
    private static Number number(Object value) throws IOException {
        if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
            return number;
        }
        throw new IOException("Terrain evidence requires a finite numeric value");
    }

    /**
     * Returns the largest absolute difference over all four bytes, alpha included; for 0xFF20BF60
     * versus 0xFF22BC60 it is 3.
     */
    private static int distance(int first, int second) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            result = Math.max(result, Math.abs((first >>> shift & 0xFF) - (second >>> shift & 0xFF)));
        }
        return result;
    }
}
