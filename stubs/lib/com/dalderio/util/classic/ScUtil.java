// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package com.dalderio.util.classic;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Log archive helpers.
 */
public final class ScUtil {

    private ScUtil() {
    }

    /**
     * Zip every file that the patterns name onto the stream.
     *
     * @param archiver resolves patterns and entry names
     * @param patterns path patterns
     * @param out      stream to write the zip to; it is finished, not closed
     * @throws IOException when writing fails
     */
    public static void writeLogArchiveToOutputStream(LogArchiver archiver, String[] patterns, OutputStream out)
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (File file : archiver.findFiles(patterns)) {
            zip.putNextEntry(new ZipEntry(archiver.entryName(file)));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
        zip.finish();
    }
}
