/*
 * A JUnit extension that runs python3 stubs/snyk/server.py on a free local port for one test
 * class. beforeAll picks the port, publishes url and the nvd.url property, starts the process and
 * waits until the port accepts connections. afterAll clears the property and ends the process.
 */
package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts stubs/snyk/server.py on a free local port for one test class and points the NVD
 * database at it.
 */
final class StandInServer implements BeforeAllCallback, AfterAllCallback {

    /**
     * Resolved against the working directory, so tests must run from a module folder beside stubs.
     */
    static final Path STUBS = Path.of("..", "stubs", "snyk").toAbsolutePath().normalize();

    String url;
    private Process process;

    @Override
    public void beforeAll(final ExtensionContext context) throws IOException, InterruptedException {
        final int port;
        // Port 0 lets the OS choose a free port; the socket is closed before Python binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://localhost:" + port;
        System.setProperty("nvd.url", url + "/rest/json/cves/2.0");
        process = new ProcessBuilder("python3", STUBS.resolve("server.py").toString(),
                String.valueOf(port)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times with 100 ms waits, giving about ten seconds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (final IOException e) {
                Thread.sleep(100);
            }
        }
        // Ends the process and clears the property before reporting the failure.
        afterAll(context);
        throw new IOException("the stand-in server did not start");
    }

    @Override
    public void afterAll(final ExtensionContext context) {
        System.clearProperty("nvd.url");
        process.destroy();
    }
}
