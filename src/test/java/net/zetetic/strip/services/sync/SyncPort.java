package net.zetetic.strip.services.sync;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The app takes 127.0.0.1:57419 for the code of a cloud sign-in (LocalHttpAuthCodeListener), and
 * the replacement desktop peer of the Wi-Fi sync listens there too. A test class that uses the
 * port holds this lock while it runs ({@code @ClassRule public static final TestRule port =
 * SyncPort.lock();}), so the forks of a build, and builds side by side on one machine, take turns.
 */
public final class SyncPort {
    private SyncPort() {
    }

    public static TestRule lock() {
        return new ExternalResource() {
            private FileChannel channel;
            private FileLock lock;

            @Override
            protected void before() throws IOException {
                channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "strip-port-57419.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                lock = channel.lock();
            }

            @Override
            protected void after() {
                try {
                    lock.release();
                    channel.close();
                } catch (IOException ignored) {
                    // The lock goes with the process in any case.
                }
            }
        };
    }
}
