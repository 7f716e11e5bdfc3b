/*
 * Starts one BankServer per JVM, lazily, on port 18080, over a temporary copy of
 * stubs/server/data. Tests can edit the served files through data() without touching the
 * checked-in ones. waitFor polls a condition while draining Robolectric's main looper, so
 * callbacks that background threads post to the main thread get to run.
 */
package com.obbevio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bankserver.BankServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The bank server stand-in on the port res/raw/mdi.properties names, serving a copy of its data
 * folder that a test may change; and a wait that runs the main looper while background work ends.
 */
public final class Server {
    private static BankServer server;
    private static Path data;

    public static synchronized BankServer get() {
        // Synchronized, so concurrent first calls start only one server. The server and its copied
        // folder are never removed here and last for the whole JVM.
        if (server == null) {
            try {
                data = Files.createTempDirectory("bankserver");
                Path source = Paths.get("stubs/server/data");
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        // Files.walk lists each directory before its contents, so parent folders
                        // exist before the files inside them are copied.
                        Path target = data.resolve(source.relativize(p).toString());
                        if (Files.isDirectory(p)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                server = new BankServer(data).start(18080);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static Path data() {
        get();
        return data;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Fails after ten seconds. Between checks it idles the main looper, then sleeps 20 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
