/*
 * Fingerprints captured evidence files, so a report names the exact bytes that were checked.
 */
package com.lannonia.shared;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RenderLibIrisProgramEvidence {
    private RenderLibIrisProgramEvidence() {
    }

    /**
     * Returns the lowercase hexadecimal SHA-256 of the file's bytes, 64 characters long.
     */
    public static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(exception);
        }
    }
}
