/*
 * Tests RenderLibIrisTerrainEvidence's preparation, pixel and matrix checks and its stageColor
 * grading against evidence built in memory. checkpoint(phase) builds a checkpoint that
 * verifyPreparation accepts, and each rejection case breaks one part of a fresh copy, then expects
 * an IOException whose message contains a given phrase. capture() paints the REFERENCE colours at
 * POSITIONS on a blank 1280x720 image, and write() saves it, so the checkpoint's samples and the
 * PNG agree by construction. matrix() grades the same colours with stageColor for every variant,
 * so verifyMatrix passes until a test alters one list.
 */
package com.lannonia.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

class RenderLibIrisTerrainEvidenceTest {
    /**
     * Passed to every check and added to every y in the checkpoint; for example the tiles sit at y
     * 67 and the camera at 67.5.
     */
    private static final int BASE_Y = 64;
    /**
     * Index i here pairs with POSITIONS[i] and REFERENCE.get(i). Indices 0 to 8 are terrain
     * samples, 9 is sky and 10 is the marker; matrix() grades by those same ranges.
     */
    private static final List<String> NAMES = List.of(
            "tile-0", "tile-1", "tile-2", "tile-3", "cutout-0.22-0.22", "cutout-0.78-0.22",
            "cutout-0.22-0.78", "cutout-0.78-0.78", "cutout-hole", "sky", "final-marker");
    /**
     * BLOCKS.get(i) is the block of tile-i. Only tile-4, the leaves, gets block-state properties
     * in checkpoint().
     */
    private static final List<String> BLOCKS = List.of(
            "minecraft:red_concrete", "minecraft:green_concrete", "minecraft:blue_concrete",
            "minecraft:gray_concrete", "minecraft:azalea_leaves");
    // Where a camera at (0.5, BASE_Y + 3.5, 0) and a projection with x, y and w = z (column-major
    // elements 0, 5 and 11) put each sample on 1280x720; sky and marker are fixed.
    private static final int[][] POSITIONS = {{320, 360}, {480, 360}, {640, 360}, {800, 360},
            {937, 372}, {982, 372}, {937, 347}, {982, 347}, {960, 360}, {640, 129}, {57, 57}};
    // The identity sky-light capture: tiles, cutouts and hole near their authored colours but each
    // distinct, so sample order shows, then sky and marker.
    private static final List<Integer> REFERENCE = List.of(0xFFE02020, 0xFF20E020, 0xFF2020E0, 0xFF416080,
            0xFFE0E020, 0xFFE1E020, 0xFFE2E020, 0xFFE3E020, 0xFF20E0E0, 0xFF406080, 0xFF20BF60);

    /**
     * Each test gets a fresh folder. write() always reuses capture.png, so a later write replaces
     * the file that an earlier Path points to, and each Path must be used before the next write.
     */
    @TempDir
    Path folder;

    @Test
    void verifyPreparationAcceptsACompleteCheckpoint() throws IOException {
        // Each phase must pass on its own, because checkpoint(phase) changes the expected roof and
        // the light values per phase.
        for (int phase = 0; phase < 3; phase++) {
            RenderLibIrisTerrainEvidence.verifyPreparation(checkpoint(phase), phase, BASE_Y);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void verifyPreparationRejectsEachIncompletePart() {
        // Each key is a phrase the exception message must contain, and each value breaks one
        // thing. Refreshes become 2.5 instead of 3. The frame becomes 144 instead of 145, with the
        // rebuild at 100. The client roof gets a mismatch. tile-4 loses its properties. tile-2's
        // sky light drops from 15 to 0. The rebuild frame is removed.
        Map<String, Consumer<Map<String, Object>>> failures = Map.of(
                "authoritative server/light delivery", checkpoint -> checkpoint.put("authoritativeChunkRefreshes", 2.5),
                "frame warmup", checkpoint -> checkpoint.put("frame", 144),
                "chamber roof", checkpoint -> ((Map<String, Object>) checkpoint.get("clientChamber"))
                        .put("mismatches", List.of("roof 0,70,8")),
                "exact state differs: tile-4", checkpoint -> ((Map<String, Map<String, Object>>) ((Map<String, Object>)
                        checkpoint.get("clientChamber")).get("tiles")).get("tile-4").put("properties", Map.of()),
                "light probe", checkpoint -> ((Map<String, Map<String, Object>>) checkpoint.get("lighting"))
                        .get("tile-2").put("sky", 0),
                "finite numeric value", checkpoint -> checkpoint.remove("terrainMeshRebuildFrame"));
        // Every case starts from a fresh phase-2 checkpoint, so exactly one part is broken per
        // assertion.
        failures.forEach((message, mutation) -> {
            Map<String, Object> checkpoint = checkpoint(2);
            mutation.accept(checkpoint);
            assertFails(message, () -> RenderLibIrisTerrainEvidence.verifyPreparation(checkpoint, 2, BASE_Y));
        });
        // A checkpoint that is valid for phase 2 is still rejected when it is checked as phase
        // index 3.
        assertFails("Unknown controlled terrain phase",
                () -> RenderLibIrisTerrainEvidence.verifyPreparation(checkpoint(2), 3, BASE_Y));
    }

    @Test
    void inspectPixelsReturnsTheProjectedSamples() throws Exception {
        Path png = write(capture());
        // With the identity-like projection in checkpoint(), the returned colours come back in
        // NAMES order and equal REFERENCE.
        Map<String, Object> result = RenderLibIrisTerrainEvidence.inspectPixels(png, checkpoint(2), BASE_Y);
        assertEquals(REFERENCE, result.get("colors"));
        // The expected hash is the lowercase hex SHA-256 of the saved file's bytes, computed
        // independently here.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(png))),
                result.get("pngSha256"));
    }

    @Test
    void inspectPixelsRejectsMismatchedCaptures() throws IOException {
        Path png = write(capture());
        Map<String, Object> checkpoint = checkpoint(2);
        // tile-3's claimed colour 0xFF406081 no longer matches the saved pixel 0xFF416080.
        samples(checkpoint).get(3).put("argb", 0xFF406081);
        assertFails("differs from its actual saved pixel",
                () -> RenderLibIrisTerrainEvidence.inspectPixels(png, checkpoint, BASE_Y));

        Map<String, Object> shifted = checkpoint(2);
        // Only cutout-0.78-0.22's recorded x changes, from 982 to 983, and the image is untouched,
        // so the failure must come from comparing the recorded position with the projected one.
        samples(shifted).get(5).put("x", 983);
        assertFails("position disagrees", () -> RenderLibIrisTerrainEvidence.inspectPixels(png, shifted, BASE_Y));

        BufferedImage image = capture();
        // The pixel and the checkpoint agree on 0xFF20BF64, so the only remaining failure is that
        // this is not the marker colour; 0xFF20BF60 is accepted in the passing test.
        image.setRGB(57, 57, 0xFF20BF64);
        Path unmarked = write(image);
        Map<String, Object> marker = checkpoint(2);
        samples(marker).get(10).put("argb", 0xFF20BF64);
        assertFails("marker is missing", () -> RenderLibIrisTerrainEvidence.inspectPixels(unmarked, marker, BASE_Y));

        // A blank 640x360 image is rejected by size, before any sample is compared.
        Path small = write(new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB));
        assertFails("1280x720", () -> RenderLibIrisTerrainEvidence.inspectPixels(small, checkpoint(2), BASE_Y));

        // A text file under a non-image name must produce an IOException rather than a null image
        // or another exception type.
        Path text = Files.writeString(folder.resolve("capture.txt"), "not an image");
        assertFails("not a readable image", () -> RenderLibIrisTerrainEvidence.inspectPixels(text, checkpoint(2), BASE_Y));
    }

    @Test
    void verifyMatrixPassesStagedColorsAndReportsMismatches() {
        Map<String, Map<String, List<Integer>>> variants = matrix();
        // Unaltered staged colours pass with an empty error list.
        Map<String, Object> result = RenderLibIrisTerrainEvidence.verifyMatrix(variants);
        assertEquals(List.of(), result.get("errors"));
        assertEquals(true, result.get("passed"));

        List<Integer> terrain = variants.get("terrain").get("sky-light");
        // Subtracting 0x000600 lowers tile-1's green channel by 6 in terrain's sky-light list
        // only. block-light was copied beforehand, so exactly one stage-colour error is reported,
        // named variant/check/sample.
        terrain.set(1, terrain.get(1) - 0x000600);
        result = RenderLibIrisTerrainEvidence.verifyMatrix(variants);
        assertEquals(false, result.get("passed"));
        assertEquals(List.of("terrain/stage-color/tile-1"), result.get("errors"));

        Map<String, Map<String, List<Integer>>> lit = matrix();
        // Giving combined's dark phase the lit colours makes it no longer dim; only the prefix of
        // the first error is checked, not the detail after the colon.
        lit.get("combined").put("dark", lit.get("combined").get("block-light"));
        assertTrue(((List<?>) RenderLibIrisTerrainEvidence.verifyMatrix(lit).get("errors")).get(0).toString()
                .startsWith("combined/lightmap-response/0:"));

        Map<String, Map<String, List<Integer>>> missing = matrix();
        // A missing variant throws an exception rather than being reported in errors.
        missing.remove("combined");
        assertThrows(IllegalArgumentException.class, () -> RenderLibIrisTerrainEvidence.verifyMatrix(missing));
    }

    @Test
    void stageColorGradesClampsAndRequiresOpacity() {
        // The opaque input 0xFF406080, with every stage on, grades red 64 to 58, green 96 to 94
        // and blue 128 to 133.
        assertEquals(0xFF3A5E85, RenderLibIrisTerrainEvidence.stageColor(0xFF406080, true, true, true));
        // Blue reaches 255 + 12.75 and stays at 255 instead of carrying into green.
        assertEquals(0xFF0604FF, RenderLibIrisTerrainEvidence.stageColor(0xFF0000FF, false, true, true));
        // Alpha 0x80 is rejected, so stageColor only accepts fully opaque colours.
        assertThrows(IllegalArgumentException.class,
                () -> RenderLibIrisTerrainEvidence.stageColor(0x80406080, true, true, true));
    }

    /**
     * Phase 0 has no light at the probes, phase 1 has block light 15 and phase 2 has sky light 15
     * with an open roof. Tiles sit at x -4, -2, 0, 2 and 4, with z 8, and each light probe is at z
     * 7 in front of its tile.
     */
    private static Map<String, Object> checkpoint(int phase) {
        Map<String, Object> tiles = new HashMap<>();
        Map<String, Object> lighting = new HashMap<>();
        for (int index = 0; index < 5; index++) {
            tiles.put("tile-" + index, new HashMap<>(Map.of("x", -4 + 2 * index, "y", BASE_Y + 3, "z", 8,
                    "block", BLOCKS.get(index), "properties", index == 4
                            ? Map.of("distance", "7", "persistent", "true", "waterlogged", "false") : Map.of())));
            lighting.put("tile-" + index, new HashMap<>(Map.of("x", -4 + 2 * index, "y", BASE_Y + 3, "z", 7,
                    "sky", phase == 2 ? 15 : 0, "block", phase == 1 ? 15 : 0)));
        }
        // The chamber is immutable and is shared by serverState and clientChamber.
        Map<String, Object> chamber = Map.of("ready", true, "roofBlocks", 272,
                "roofExpected", phase == 2 ? "air" : "black_concrete", "mismatches", List.of(), "tiles", tiles);
        List<Map<String, Object>> samples = new ArrayList<>();
        for (int index = 0; index < NAMES.size(); index++) {
            samples.add(new HashMap<>(Map.of("name", NAMES.get(index), "x", POSITIONS[index][0],
                    "y", POSITIONS[index][1], "argb", REFERENCE.get(index))));
        }
        List<Double> projection = new ArrayList<>(Collections.nCopies(16, 0.0));
        projection.set(0, 1.0);
        projection.set(5, 1.0);
        projection.set(11, 1.0);
        Map<String, Object> checkpoint = new HashMap<>();
        // The rejection test shows that 3 passes and 2.5 fails.
        checkpoint.put("authoritativeChunkRefreshes", 3);
        checkpoint.put("lightBarrierComplete", true);
        checkpoint.put("serverState", Map.of("ready", true, "phase", RenderLibIrisTerrainEvidence.PHASES.get(phase),
                "chamber", chamber, "lighting", lighting));
        checkpoint.put("terrainMeshRebuildScheduled", true);
        // Frame 145 passes and 144 fails, with the rebuild recorded at frame 100.
        checkpoint.put("frame", 145);
        checkpoint.put("terrainMeshRebuildFrame", 100);
        // One compiled flag for each of the five tiles.
        checkpoint.put("compiledTileSections", List.of(true, true, true, true, true));
        // The chamber is copied into a HashMap so a test can put into it. The copy is shallow, so
        // the tiles map and its tile maps stay shared with serverState's chamber.
        checkpoint.put("clientChamber", new HashMap<>(chamber));
        // This is the same lighting map held in serverState, so changing a probe here changes it
        // there too.
        checkpoint.put("lighting", lighting);
        checkpoint.put("samples", samples);
        checkpoint.put("camera", Map.of("x", 0.5, "y", BASE_Y + 3.5, "z", 0.0));
        checkpoint.put("projection", projection);
        return checkpoint;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> samples(Map<String, Object> checkpoint) {
        // Returns the live list, so puts on its elements alter the checkpoint itself.
        return (List<Map<String, Object>>) checkpoint.get("samples");
    }

    private static BufferedImage capture() {
        // Every pixel other than the eleven samples stays at 0, which is transparent black in
        // TYPE_INT_ARGB.
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
        for (int index = 0; index < POSITIONS.length; index++) {
            image.setRGB(POSITIONS[index][0], POSITIONS[index][1], REFERENCE.get(index));
        }
        return image;
    }

    private Path write(BufferedImage image) throws IOException {
        Path png = folder.resolve("capture.png");
        ImageIO.write(image, "png", png.toFile());
        return png;
    }

    /**
     * Each variant's sky-light capture is the reference graded as verifyMatrix expects; block light
     * matches it and the dark phase stays dim.
     */
    private static Map<String, Map<String, List<Integer>>> matrix() {
        Map<String, Map<String, List<Integer>>> variants = new HashMap<>();
        for (String variant : RenderLibIrisTerrainEvidence.VARIANTS) {
            // combined sets both flags, terrain only the first and composite only the second.
            boolean terrain = variant.equals("terrain") || variant.equals("combined");
            boolean composite = variant.equals("composite") || variant.equals("combined");
            List<Integer> sky = new ArrayList<>();
            for (int index = 0; index < REFERENCE.size(); index++) {
                // The marker at index 10 passes through ungraded. Sky at index 9 gets only the
                // composite stage, and its third flag is false.
                sky.add(index == 10 ? REFERENCE.get(index) : RenderLibIrisTerrainEvidence.stageColor(
                        REFERENCE.get(index), terrain && index < 9, composite, index < 9));
            }
            // dark is eleven copies of a dim grey. block-light is an immutable copy of sky-light,
            // and sky-light stays mutable so tests can alter it. The outer HashMap lets tests
            // replace a phase.
            variants.put(variant, new HashMap<>(Map.of("dark", Collections.nCopies(11, 0xFF101010),
                    "block-light", List.copyOf(sky), "sky-light", sky)));
        }
        return variants;
    }

    private static void assertFails(String message, Executable check) {
        // The check must throw an IOException, and the message is shown if the phrase is absent.
        Throwable thrown = assertThrows(IOException.class, check);
        assertTrue(thrown.getMessage().contains(message), thrown.getMessage());
    }
}
