/*
 * Starts the V5Server process once per JVM and gives tests its base URL and data folder. register
 * hands Spring lazy suppliers, so the server starts when the context first reads pull-config.api
 * or push-config.internet.server-url.
 */
package com.synefen.autodownloadupload;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Starts stubs/V5Server.java once per test JVM on a free port over a temp data folder, and points
 * pull-config.api and push-config.internet.server-url at it.
 */
public final class V5Stub {

    /**
     * Folder V5Server serves files and changes.txt from; it stays null until baseUrl has run.
     */
    public static Path dataDir;
    private static String baseUrl;

    private V5Stub() {
    }

    /**
     * synchronized so that concurrent callers start only one server process.
     */
    public static synchronized String baseUrl() {
        if (baseUrl == null) {
            try {
                dataDir = Files.createTempDirectory("v5data");
                int port = freePort();
                // Runs the server with this JVM's own java binary in single-file source mode; the
                // relative stubs path needs the project root as the working directory.
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                Process process = new ProcessBuilder(java, "stubs/V5Server.java", String.valueOf(port), dataDir.toString())
                        .redirectErrorStream(true).redirectOutput(new File("target/v5server.log")).start();
                // Destroys the server process when the JVM exits, since nothing else stops it.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                awaitPort(port, process, "V5Server", "target/v5server.log");
                baseUrl = "http://127.0.0.1:" + port;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is released again when the socket closes so a
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits until a server started by a test accepts connections on port, for up to about 30 s.
     */
    static void awaitPort(int port, Process process, String name, String logFile) throws InterruptedException {
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // A process that has already died fails at once instead of waiting out all 300
                // tries.
                if (i > 300 || !process.isAlive()) {
                    throw new IllegalStateException(name + " did not start, see " + logFile);
                }
                Thread.sleep(100);
            }
        }
    }

    public static void register(DynamicPropertyRegistry registry) {
        registry.add("pull-config.api", () -> baseUrl() + "/v5/changeLogs");
        registry.add("push-config.internet.server-url", V5Stub::baseUrl);
    }
}
