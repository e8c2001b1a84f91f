package org.evratra.pcm.confidentiality.reverseengineering.staticcodeanalysis;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Starts stubs/snyk/server.py on a free local port for one test class.
 */
final class StandInServer implements AutoCloseable {

    static final Path STUBS = Path.of("..", "stubs", "snyk").toAbsolutePath().normalize();

    final String url;
    private final Process process;

    StandInServer() throws IOException, InterruptedException {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://localhost:" + port;
        process = new ProcessBuilder("python3", STUBS.resolve("server.py").toString(),
                String.valueOf(port)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (final IOException e) {
                Thread.sleep(100);
            }
        }
        close();
        throw new IOException("the stand-in server did not start");
    }

    @Override
    public void close() {
        process.destroy();
    }
}
