/*
 * Starts a pyftpdlib server over a fresh temp folder on a free local port for the whole class. It
 * then checks what SynefenFtpClient.createDirectory leaves on disk for single, nested and absolute
 * paths.
 */
package com.synefen.autodownloadupload;

import static org.assertj.core.api.Assertions.assertThat;

import com.synefen.autodownloadupload.common.utils.SynefenFtpClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SynefenFtpClient against Debian's python3-pyftpdlib serving a temp folder on a free port.
 */
class SynefenFtpClientTest {

    private static Process server;
    private static Path root;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        root = Files.createTempDirectory("ftp");
        port = V5Stub.freePort();
        // -w gives the login write access, without which the server refuses to create directories.
        server = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-u", "ftpuser", "-P", "ftppass", "-d", root.toString(), "-w")
                .redirectErrorStream(true).redirectOutput(new File("target/ftpserver.log")).start();
        // Fails early if python3 exits, for example when pyftpdlib is not installed; the log file
        // then holds the reason.
        V5Stub.awaitPort(port, server, "pyftpdlib", "target/ftpserver.log");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void createDirectoryMakesEveryPartOfARelativePath() throws Exception {
        SynefenFtpClient client = new SynefenFtpClient();
        assertThat(client.connect("127.0.0.1", "ftpuser", "ftppass", port)).isTrue();

        assertThat(client.createDirectory("single")).isTrue();
        assertThat(client.createDirectory("two/parts")).isTrue();
        assertThat(client.createDirectory("/abs/path")).isTrue();
        client.disconnect();

        assertThat(root.resolve("single")).isDirectory();
        assertThat(root.resolve("two/parts")).isDirectory();
        // There must be no stray parts folder at the root: the second segment has to be created
        // inside two, not beside it.
        assertThat(root.resolve("parts")).doesNotExist();
        // A leading slash counts from the FTP root, which is the temp folder.
        assertThat(root.resolve("abs/path")).isDirectory();
    }
}
