// Stand-in for the Dcraw RAW decoder: thumbnails only for plain JPEG input (copied as is); RAW formats are not decoded.
package com.anthonymandra.dcraw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Dcraw {
    /**
     * Writes outDir/(name before its first dot).thumb.jpg. Returns false when the input is not a
     * JPEG (a RAW file) or cannot be read or written.
     */
    public static boolean ExtractThumb(String inputPath, String outDir) {
        File in = new File(inputPath);
        try (InputStream s = new FileInputStream(in)) {
            if (s.read() != 0xFF || s.read() != 0xD8)
                return false;
        } catch (IOException e) {
            return false;
        }
        File out = new File(outDir, in.getName().split("\\.")[0] + ".thumb.jpg");
        try {
            Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
