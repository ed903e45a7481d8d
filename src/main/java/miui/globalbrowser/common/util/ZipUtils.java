/*
 * Extracts a zip file entry by entry from a ZipInputStream and writes each file through a shared
 * buffer. Each entry's path is checked against the target folder before anything is written.
 * Failure stops the extraction with an IOException, and any files already written stay on disk.
 */
package miui.globalbrowser.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public class ZipUtils {

    /**
     * Extracts every entry of the zip file into destDir (created when missing), keeping the
     * entries' relative paths. An entry that would land outside destDir is refused.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        // mkdirs creates any missing parents too; when it fails, the method stops before opening
        // the archive.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("can not create " + destDir);
        }
        // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
        // check for "/data/out".
        String destCanonical = dest.getCanonicalPath() + File.separator;
        InputStream in = new FileInputStream(zipPath);
        ZipInputStream zis = new ZipInputStream(in);
        try {
            ZipEntry entry;
            // One 8 KB buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                // The entry name is taken as relative to dest, so "a/b.txt" lands in dest/a/b.txt.
                File target = new File(dest, entry.getName());
                // The canonical path resolves ".." and links. An entry such as "../x" ends the
                // whole extraction here, leaving earlier files in place.
                if (!target.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // The result of mkdirs is not checked; a failure shows up later when a file
                    // inside is written.
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may list a file without a
                // directory entry for its folder.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // An existing file at the target is overwritten.
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, so the loop copies exactly
                    // one entry's data.
                    while ((n = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Each output file is closed even when a write fails.
                    IOUtils.closeQuietly(out);
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the FileInputStream beneath it.
            IOUtils.closeQuietly(zis);
        }
    }
}
