package com.renritor.test;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import launcher.HostLauncher;

/**
 * Starts the host launcher in a new workspace (each test class runs in a JVM of its own) and runs
 * command lines through it.
 */
public final class HostTestSupport {

    /**
     * The exit code plus all the command wrote to standard output and standard error while it ran.
     */
    public record Result(int exitCode, String out, String err) {
    }

    /**
     * Starts the platform; a deployment folder under test resources adds its plugin.xml.
     */
    public static void start(String deploymentFolder) throws Exception {
        // Set before start: HostLauncher.start does its work only once per process, so a later
        // call keeps the first workspace and deployment.
        System.setProperty("host.workspace", Files.createTempDirectory("workspace").toString());
        if (deploymentFolder != null) {
            // The trailing slash makes URLClassLoader read the folder as a directory rather than a
            // jar.
            URL folder = HostTestSupport.class.getResource("/deployments/" + deploymentFolder + "/");
            // The launcher finds plugin.xml files through the context class loader. The parent
            // keeps the test class path, so this folder's file is added to the others rather than
            // replacing them.
            Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[]{folder}, HostTestSupport.class.getClassLoader()));
        }
        HostLauncher.start();
    }

    public static LicenseServiceEmbedded licenseService() {
        return (LicenseServiceEmbedded) DBPApplicationLicensed.getLicensedApplication().getLicenseService();
    }

    public static Result run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBuffer, true));
            System.setErr(new PrintStream(errBuffer, true));
            // Empty input, so a command that reads piped standard input gets no text instead of
            // waiting on the runner's input.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            int exitCode = HostLauncher.run(args);
            return new Result(exitCode, outBuffer.toString(), errBuffer.toString());
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
    }

    /**
     * A license built in memory for the launcher's product, valid from startDays to endDays from
     * now (null: no end).
     */
    public static LMLicense license(String id, LMLicenseType type, int startDays, Integer endDays, long flags) {
        // One instant for all dates. Days may be negative: startDays -1 with endDays 30 is valid
        // from yesterday to 30 days ahead, and endDays -1 gives a license that has already ended.
        Instant now = Instant.now();
        return new LMLicense(id, type, Date.from(now), Date.from(now.plus(startDays, ChronoUnit.DAYS)),
            endDays == null ? null : Date.from(now.plus(endDays, ChronoUnit.DAYS)), flags,
            HostLauncher.PRODUCT_ID, "1.0", "owner-" + id, "Acme", "Ann Lee", "ann@acme.example");
    }
}
