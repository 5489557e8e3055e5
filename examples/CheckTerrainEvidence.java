/*
 * Does a render-test harness's part on a folder of captures: for each variant and phase it reads
 * <folder>/<variant>/<phase>/checkpoint.json and capture.png, runs the terrain evidence checks and
 * prints the verdict. Usage: CheckTerrainEvidence <capture folder> <baseY>
 */
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannonia.shared.RenderLibIrisTerrainEvidence;

public final class CheckTerrainEvidence {
    private CheckTerrainEvidence() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // Missing arguments throw ArrayIndexOutOfBoundsException and a non-integer baseY throws
        // NumberFormatException, both before any capture is read.
        Path folder = Path.of(args[0]);
        int baseY = Integer.parseInt(args[1]);
        ObjectMapper json = new ObjectMapper();
        // Collects the sample colours from inspectPixels, keyed first by variant and then by phase
        // name, which is the nested shape verifyMatrix takes.
        Map<String, Map<String, List<Integer>>> variants = new HashMap<>();
        for (String variant : RenderLibIrisTerrainEvidence.VARIANTS) {
            Map<String, List<Integer>> phases = new HashMap<>();
            for (int phase = 0; phase < RenderLibIrisTerrainEvidence.PHASES.size(); phase++) {
                String name = variant + "/" + RenderLibIrisTerrainEvidence.PHASES.get(phase);
                Path capture = folder.resolve(name);
                Map<?, ?> checkpoint = json.readValue(capture.resolve("checkpoint.json").toFile(), Map.class);
                // A failure here, or in reading or inspecting a capture, throws out of main, so
                // one bad capture stops the run before the matrix is checked and prints no
                // verdict.
                RenderLibIrisTerrainEvidence.verifyPreparation(checkpoint, phase, baseY);
                Map<String, Object> pixels = RenderLibIrisTerrainEvidence.inspectPixels(
                        capture.resolve("capture.png"), checkpoint, baseY);
                // Printing the PNG's hash beside its variant/phase name ties the report to the
                // exact bytes that were checked.
                System.out.println(name + " " + pixels.get("pngSha256"));
                phases.put(RenderLibIrisTerrainEvidence.PHASES.get(phase), (List<Integer>) pixels.get("colors"));
            }
            variants.put(variant, phases);
        }
        Map<String, Object> result = RenderLibIrisTerrainEvidence.verifyMatrix(variants);
        System.out.println("passed: " + result.get("passed"));
        for (Object error : (List<?>) result.get("errors")) {
            System.out.println(error);
        }
        // Exits with status 1 unless passed is exactly Boolean.TRUE, so a missing or null entry
        // also counts as a failure; the errors are printed first either way.
        if (!Boolean.TRUE.equals(result.get("passed"))) {
            System.exit(1);
        }
    }
}
