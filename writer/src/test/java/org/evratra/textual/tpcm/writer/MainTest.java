/*
 * Checks that Main turns sample/resourcetypes.xml into exactly the text StringFormatter.main
 * prints, by capturing standard output.
 */
package org.evratra.textual.tpcm.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void writesTheSampleModelAsTheFormattedSampleText(@TempDir final Path dir) throws Exception {
        final Path out = dir.resolve("out.tpcm");
        Main.main(new String[] { "sample/resourcetypes.xml", out.toString() });

        // StringFormatter.main prints the formatted form of the same sample, serialized by hand
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            StringFormatter.main(new String[0]);
        } finally {
            // Restoring in finally keeps a failure from leaving System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        // The printed text ends with one line separator that the file lacks, so one is appended
        // before comparing.
        assertEquals(printed.toString(StandardCharsets.UTF_8), Files.readString(out) + System.lineSeparator());
    }
}
