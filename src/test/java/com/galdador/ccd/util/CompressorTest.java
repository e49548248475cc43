/*
 * Checks Compressor's zip result and the archive it writes, for a folder and for an array of
 * files. entries() turns the archive into a sorted list of name=size strings, so tests compare
 * contents without depending on entry order. isOpen() reads /proc/self/fd, which needs a Linux
 * host.
 */
package com.galdador.ccd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the folder as needed and writes the text as UTF-8, so the byte length equals the
     * character count for these ASCII texts.
     */
    private File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Whether this process still holds the file open, as Linux lists it in /proc/self/fd. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry is a link to a file the process holds open; on a host without this folder
        // listFiles returns null and the loop throws.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getAbsoluteFile().toPath())) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    private List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile zf = new ZipFile(zip);
        for (ZipEntry e : Collections.list(zf.entries())) {
            // The size is the uncompressed length, for example "a.txt=5" for the five bytes of
            // hello.
            names.add(e.getName() + "=" + e.getSize());
        }
        zf.close();
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipsAFolderFlatByFileName() throws Exception {
        File dir = tmp.newFolder("logs");
        File a = write(dir, "a.txt", "hello");
        File b = write(dir, "b.log", "0123456789");
        File zip = new File(tmp.getRoot(), "out.zip");

        assertTrue(new Compressor().zip(dir.getAbsolutePath(), zip.getAbsolutePath()));
        // Entries hold the bare file names with no folder prefix.
        assertEquals(java.util.Arrays.asList("a.txt=5", "b.log=10"), entries(zip));
        // every file read is closed again, not only the last one
        assertFalse(isOpen(a) || isOpen(b));
    }

    @Test
    public void sameFileNameTwiceOrEmptyFolderFails() throws Exception {
        File one = write(new File(tmp.getRoot(), "x"), "same.txt", "1");
        File two = write(new File(tmp.getRoot(), "y"), "same.txt", "2");
        String zip = new File(tmp.getRoot(), "dup.zip").getAbsolutePath();

        // Both files are named same.txt, which would collide in a flat archive, so zip returns
        // false.
        assertFalse(new Compressor().zip(new File[] {one, two}, zip));
        // An empty folder yields false as well; the same output path is reused.
        assertFalse(new Compressor().zip(tmp.newFolder("empty").getAbsolutePath(), zip));
    }
}
