package com.velmetix;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in library server (stubs/) as a process of its own when nothing answers on the
 * loopback address's port 443, and stops it when the test JVM exits. Its paths come from the
 * system properties stub.classpath, stub.dir and stub.keystore that surefire's argLine sets; its
 * output goes to stub-server.log beside the test classes folder.
 */
public class StubServer {
    private static Process process;

    /**
     * Synchronized so two callers cannot launch two servers. Anything already answering on
     * loopback port 443 is reused and never stopped here. Throws IllegalStateException when the
     * process exits or 200 polls of 100 ms pass without a connection.
     */
    public static synchronized void ensureStarted() {
        if (answers())
            return;
        File log = new File(new File(System.getProperty("stub.classpath")).getParentFile(), "stub-server.log");
        try {
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("stub.classpath"), "com.velmetix.stubs.LibraryServer",
                    new File(System.getProperty("stub.dir"), "data").getPath(), System.getProperty("stub.keystore"))
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Only a process started here is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Wait at most 20 s for it to accept connections.
            for (int i = 0; i < 200 && process.isAlive(); i++) {
                if (answers())
                    return;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the stand-in server did not start", e);
        }
        throw new IllegalStateException("the stand-in server did not start, see " + log);
    }

    /**
     * True once a TCP connect succeeds within 500 ms, which shows only that something listens.
     */
    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
