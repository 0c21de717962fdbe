/*
 * Packs the files under a folder, recursing into subfolders, into a new zip archive at the given
 * path. Each file is stored as an entry named after its immediate parent folder and its own name.
 */
package com.solralio.etim.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipStreams {
    
    /**
     * Returns true whenever no exception is thrown, and closes the zip stream even when writing
     * fails.
     */
    public static boolean createZipFile(final File folder, final File zipPath)
        throws IOException {
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipPath));
            insertFolder(folder, zip);
            return true;
        } finally {
            if (null != zip) {
                zip.close();
            }
        }
    }
    
    private static void insertFile(final File file, final ZipOutputStream out)
        throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The entry name is the parent folder's name, the separator and the file name; e.g.
            // docs/sub/a.txt becomes the entry sub/a.txt. putNextEntry also closes the previous
            // entry.
            out.putNextEntry(new ZipEntry(file.getParentFile().getName() + File.separator + file.getName()));
            
            final byte[] buf = new byte[1024];
            int len;
            // Copies in chunks of 1024 bytes until read returns -1 at the end of the file.
            while (0 < (len = in.read(buf))) {
                out.write(buf, 0, len);
            }
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }
    
    private static void insertFolder(final File folder, final ZipOutputStream out)
        throws IOException {
        final File[] files = folder.listFiles();
        for (final File file : files) {
            // Directories become no entry of their own; only the files found inside them are
            // added.
            if (file.isDirectory()) {
                insertFolder(file, out);
            } else {
                insertFile(file, out);
            }
        }
    }
    
}
