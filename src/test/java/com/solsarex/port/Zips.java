/*
 * Builds a whole ZIP archive in memory from name/content pairs at even/odd argument positions.
 * Because entries carry no preset size or CRC, ZipOutputStream writes a data descriptor after each
 * one. An odd argument count throws ArrayIndexOutOfBoundsException, and content that is neither a
 * String nor a byte[] throws ClassCastException. A folder entry given "" writes zero bytes.
 */
package com.solsarex.port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ZIPs for the tests: entries given as name, content (a String or bytes); a name ending in / is a folder. */
public final class Zips {

    private Zips() {}

    public static byte[] zip(Object... nameAndContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                Object content = nameAndContent[i + 1];
                out.write(content instanceof byte[] ? (byte[]) content
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
