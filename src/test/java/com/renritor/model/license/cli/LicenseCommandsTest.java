/*
 * Runs license commands through HostTestSupport.run, which returns the exit code along with the
 * captured output and error text. Going by these tests, 0 means success, 2 means a missing or
 * empty argument, and 1 means a failure while the command was being processed.
 */
package com.renritor.model.license.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.test.HostTestSupport;
import com.renritor.test.HostTestSupport.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license commands as a user types them, through the launcher.
 */
class LicenseCommandsTest {

    @BeforeAll
    static void startHost() throws Exception {
        HostTestSupport.start(null);
    }

    @Test
    void listShowsNoLicenses() {
        // The host has no licenses, so the list prints only this one line.
        Result result = HostTestSupport.run("list-license");
        assertEquals(0, result.exitCode());
        assertEquals("No licenses found", result.out().trim());
    }

    @Test
    void importRefusesEmptyTextAndAnyTextWithoutProductKey(@TempDir Path dir) throws Exception {
        // Giving neither text nor a file is an argument error, with exit code 2.
        Result empty = HostTestSupport.run("import-license");
        assertEquals(2, empty.exitCode());
        assertTrue(empty.err().contains("License text is empty"), empty.err());

        // Text that reaches the product key step fails there with exit code 1, and the key message
        // follows the import prefix.
        Result text = HostTestSupport.run("import-license", "-license-text", "TGljZW5zZQ==");
        assertEquals(1, text.exitCode());
        assertTrue(text.err().contains("Error importing license: "), text.err());
        assertTrue(text.err().contains("No public key found for product 'security'"), text.err());

        // Line breaks split the text in the file, yet it reaches the same key error, so the text
        // is read across them.
        Path file = Files.writeString(dir.resolve("license.txt"), "TGlj\nZW5zZQ==\n");
        Result fromFile = HostTestSupport.run("import-license", "-input-file", file.toString());
        assertEquals(1, fromFile.exitCode());
        assertTrue(fromFile.err().contains("No public key found"), fromFile.err());
    }

    @Test
    void deleteRefusesUnknownAndEmptyId() {
        Result unknown = HostTestSupport.run("delete-license", "NOPE");
        assertEquals(1, unknown.exitCode());
        assertTrue(unknown.err().contains("Error deleting license: Cannot find any license with id 'NOPE'"), unknown.err());

        // An empty id is an argument error, unlike an unknown id, which fails with exit code 1.
        assertEquals(2, HostTestSupport.run("delete-license", "").exitCode());
    }

    @Test
    void licenseOptionAfterCommandRefusesFileWithoutValidLicense(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("some.lic"), "TGljZW5zZQ==");
        // The -license option given after the command is checked first, so the list never runs and
        // nothing is printed.
        Result result = HostTestSupport.run("list-license", "-license", file.toString());
        assertEquals(1, result.exitCode());
        assertTrue(result.err().contains("No valid license found at specified path"), result.err());
        assertEquals("", result.out());
    }

    @Test
    void licenseHandlerRecordsPathForTheManager(@TempDir Path dir) {
        String path = dir.resolve("recorded.lic").toString();
        // The file does not exist, yet the command succeeds, because the path is only recorded
        // here.
        assertEquals(0, HostTestSupport.run("-license", path).exitCode());

        // Clearing the cache makes the next listing read licenses again, this time from the
        // recorded path.
        HostTestSupport.licenseService().getLicenseManager().clearLicenseCache();
        Result list = HostTestSupport.run("list-license");
        assertTrue(list.err().contains("Can't read license file " + path), list.err());
    }
}
