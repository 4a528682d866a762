package com.weldemex.cloud.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileIOUtils {

    /**
     * The file's bytes as a String of one char per byte (ISO-8859-1), or null for a null, missing
     * or unreadable file.
     * <p>
     * ISO-8859-1 on purpose: PlaylistRequestHandler passes a key file's text to an httpcore
     * StringEntity(String), whose default charset is ISO-8859-1, so the bytes of a binary AES key
     * come out unchanged. A UTF-8 decode would replace invalid sequences and corrupt the key.
     * Callers wanting UTF-8 text can recover it with
     * {@code new String(s.getBytes(ISO_8859_1), UTF_8)}.
     */
    public static String readFile2String(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // Reads the whole file into memory at once.
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Writes content as UTF-8, replacing the file, and creates the parent folder when needed.
     * False for a null file or content, or on IOException.
     */
    public static boolean writeFileFromString(File file, String content) {
        if (file == null || content == null) {
            return false;
        }
        // The absolute path gives a bare name such as "a.txt" a parent folder, so that it is not
        // null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !FileUtils.createOrExistsDir(parent)) {
            return false;
        }
        // false truncates, so old content longer than the new one leaves nothing behind.
        try (OutputStream out = new FileOutputStream(file, false)) {
            // Written as UTF-8; readFile2String reads it back one char per byte.
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
