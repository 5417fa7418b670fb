package com.wellerix.enterprise.config;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

    private ZipUtil() {
        // Not instantiated
    }

    /**
     * In-memory archive builder: write entries through getZipOutputStream, then call getBytes once
     * to finish the archive and read it.
     */
    public static class ByteBackedZipFile {
        private ByteArrayOutputStream baos;
        private ZipOutputStream zos;
        private boolean closed;

        public ByteBackedZipFile() {
            this.baos = new ByteArrayOutputStream();
            this.zos = new ZipOutputStream(baos);
            this.closed = false;
        }

        public ZipOutputStream getZipOutputStream() {
            // Once getBytes has closed the stream, writing is no longer allowed; this fails fast
            // with IllegalStateException.
            Preconditions.checkState(!closed);
            return zos;
        }

        public byte[] getBytes() throws IOException {
            if (!closed) {
                // The flag is set before close so that a second getBytes call skips closing and
                // returns the same finished bytes.
                closed = true;
                // Closing writes the central directory; until then the buffer is not a complete
                // archive.
                zos.close();
            }
            return baos.toByteArray();
        }
    }

    /******************************************************************
     * These functions handle converting file to and from zip files. *
     ******************************************************************/

    /**
     * Unzip a zipped file.
     *
     * @param zipbuf the byte array containing the zipped file.
     * @return A map with names and contents of files in the zip.
     */
    public static Map<String, byte[]> unzipToBytes(byte[] zipbuf) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipbuf));
        Map<String, byte[]> files = Maps.newLinkedHashMap();

        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            // If a name occurs twice in the archive, the later entry replaces the earlier one; the
            // linked map keeps the order of first insertion.
            files.put(e.getName(), ByteStreams.toByteArray(zis));
        }

        return files;
    }

    /**
     * Unzip a zipped file.
     *
     * @param zipbuf the byte array containing the zipped file.
     * @param name the name of the file to extract.
     * @return The contents of the matching file.
     */
    public static byte[] unzipFileByName(byte[] zipbuf, String name) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipbuf));
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            if (e.getName().equals(name)) {
                // Returns the first entry with this exact name, compared case-sensitively.
                return ByteStreams.toByteArray(zis);
            }
        }

        // Not found. Return null.
        return null;
    }

    /**
     * Unzip a zipped file.
     * <p>
     * Returns a map of file name (or relative path) to contents of each file.
     *
     * @param zippedFile the archive that you want to be unzipped.
     * @return A map with names and contents of files in the zip.
     *         <p>
     *         <b>Warning</b>: this will break on binary files, like jpegs and such.
     */
    public static Map<String, String> unzip(File zippedFile) {
        try {
            Path path = zippedFile.toPath();
            byte[] zipbuf = Files.readAllBytes(path);
            return unzip(zipbuf);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so a missing or unreadable file
            // surfaces as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static Map<String, String> unzip(byte[] zipbuf) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipbuf));
        Map<String, String> files = Maps.newLinkedHashMap();

        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            // Every entry is decoded as UTF-8; bytes that are not valid UTF-8 are replaced, so
            // binary content does not survive.
            files.put(e.getName(), new String(ByteStreams.toByteArray(zis), Charsets.UTF_8));
        }

        return files;
    }

    /** Returns a list of file names contained in the zip file. */
    public static List<String> unzipListing(byte[] zipbuf) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipbuf));
        List<String> filenames = Lists.newArrayList();
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            filenames.add(e.getName());
        }
        return filenames;
    }

    /**
     * Merges multiple zip file streams into one zip file stream.
     * <p>
     * Note: The zip files are merged in the order of the list. You should be
     * certain that the topmost zip file be first in the list.
     * <p>
     * Note: The content of each zip file is untouched. So if two or more zip
     * contain a file with the same name, then that file would appear more than
     * once in the new zip file. This would be disruptive, so an exception is thrown
     * in this situation.
     *
     * @param inputs a list of input zip file streams.
     * @return A single zip file.
     * @throws IOException on wrapped streams.
     */
    public static byte[] mergeZip(List<ZipInputStream> inputs) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);

        List<String> names = Lists.newArrayList();
        for (ZipInputStream i : inputs) {
            for (ZipEntry e = i.getNextEntry(); e != null; e = i.getNextEntry()) {
                String name = e.getName();

                // Catch and prevent overwriting files.
                if (names.contains(name)) {
                    String msg = String.format("File '%s' was generated multiple times.", name);
                    // TODO: What we should do here? Throw an IllegalArgument exception?
                    throw new RuntimeException(msg);
                }

                // This is a new file. Add it to the reference list of names.
                names.add(name);

                // OK. Go ahead and make the file and write its contents.
                ZipEntry o = new ZipEntry(e.getName());
                zos.putNextEntry(o);
                // Copies only the bytes of the current entry, because the input stream reports end
                // of data at the entry boundary.
                IOUtils.copy(i, zos);
            }  // for (ZipEntry e...

            // All finished with this ZipInputStream.
            i.close();
        }  // for (ZipInputStream i...

        // Closing writes the central directory; the bytes read before this point would not form a
        // valid archive.
        zos.close();
        return baos.toByteArray();
    }

    /**
     * This is a convenience wrapper for mergeZip() that takes a list of byte[]
     * representing the zip buffers and hides all io exceptions by wrapping
     * them in RuntimeExceptions.
     */
    public static byte[] mergeZipBuffers(List<byte[]> archives) {
        List<ZipInputStream> zips = Lists.newArrayList();
        for (byte[] archive : archives) {
            zips.add(new ZipInputStream(new ByteArrayInputStream(archive)));
        }
        byte[] mergedConfig = null;
        try {
            // An empty list yields an archive with no entries.
            mergedConfig = mergeZip(zips);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        return mergedConfig;
    }

    /**
     * Converts Strings to a byte[] of a zip file holding those strings.
     */
    public static byte[] toZip(Map<String, String> data) {
        // Write the byte[] of the zip
        try {
            ByteBackedZipFile zip = new ByteBackedZipFile();
            ZipOutputStream zos = zip.getZipOutputStream();
            for (Map.Entry<String, String> e : data.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                // putNextEntry closes the previous entry, so no explicit closeEntry is needed
                // between entries.
                zos.putNextEntry(ze);
                // Each value is written as UTF-8; a null value fails with NullPointerException.
                zos.write(e.getValue().getBytes(Charsets.UTF_8));
            }
            return zip.getBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts byte arrays to a byte[] of a zip file holding those bytes.
     */
    public static byte[] toZipFromBytes(Map<String, byte[]> data) {
        // Write the byte[] of the zip
        try {
            ByteBackedZipFile zip = new ByteBackedZipFile();
            ZipOutputStream zos = zip.getZipOutputStream();
            for (Map.Entry<String, byte[]> e : data.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                zos.putNextEntry(ze);
                zos.write(e.getValue());
            }
            return zip.getBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shortcut for toZipFromBytes(Map).
     */
    public static byte[] toZipFromBytes(String fileName, byte[] data) {
        // ImmutableMap.of rejects a null file name or null data.
        return toZipFromBytes(ImmutableMap.of(fileName, data));
    }

    /**
     * Move the contents of a zip archive into a new directory stored inside a
     * new archive.
     */
    public static byte[] rebaseZip(byte[] zipData, String newRoot) {
        try {
            ByteBackedZipFile newFile = new ByteBackedZipFile();
            ZipOutputStream out = newFile.getZipOutputStream();

            ZipInputStream oldFile = new ZipInputStream(new ByteArrayInputStream(zipData));
            ZipEntry oldEntry;

            while ((oldEntry = oldFile.getNextEntry()) != null) {
                // The new root is joined with a slash: root "conf" and entry "a/b.xml" give
                // "conf/a/b.xml". A root that ends in a slash gives a double slash.
                ZipEntry newEntry = new ZipEntry(newRoot + "/" + oldEntry.getName());
                out.putNextEntry(newEntry);

                int b;
                // Copies one byte at a time until the end of the current entry.
                while ((b = oldFile.read()) != -1) {
                    out.write(b);
                }

                out.closeEntry();
            }
            return newFile.getBytes();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Get a map filename->crc for the contents of an archive. Used to determine
     * if two zip files have the same contents.
     */
    public static Map<String, Long> getZipCRCs(byte[] zipData) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(zipData);
            ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry e;
            Map<String, Long> crcs = Maps.newHashMap();
            while ((e = zis.getNextEntry()) != null) {
                // each entry must be read or getCrc() returns -1
                zis.closeEntry();
                // A duplicate name keeps only the CRC of the last entry with that name.
                crcs.put(e.getName(), e.getCrc());
            }
            return crcs;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public static final byte[] EMPTY_ZIP_FILE_BYTES = {
            0x50, 0x4B, 0x05, 0x06, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
}
