/*
 * Checks that Network.Fetch copies a stream into the named file and returns that path. It also
 * checks that the file is left closed, by scanning this process's open descriptors under the Linux
 * /proc/self/fd directory.
 */
package com.miravo.clip.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void fetchingIntoAFileLeavesTheFileClosed() throws Exception {
        File file = File.createTempFile("fetch", ".bin");
        // Three input bytes should give a three-byte file.
        assertEquals(file.getPath(), Network.Fetch(new ByteArrayInputStream(new byte[] {1, 2, 3}), file.getPath()));
        assertEquals(3, file.length());

        // No descriptor of this process still names the file.
        Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Any descriptor linking to the file would mean it was left open.
                assertNotEquals(path, Files.readSymbolicLink(fd.toPath()));
            } catch (java.io.IOException ignored) {
                // A descriptor closed while listing.
            }
        }
    }
}
