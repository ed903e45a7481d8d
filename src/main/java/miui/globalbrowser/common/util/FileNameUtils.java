/*
 * Both public methods rely on extensionStart to find the split point, so they always agree on
 * where the name ends and the extension begins.
 */
package miui.globalbrowser.common.util;

/**
 * Splits a file name at its last dot: "a.b.apk" has the name "a.b" and the extension ".apk". A
 * name without a dot (or with one only in front, like ".nomedia") has no extension.
 */
public class FileNameUtils {
    /**
     * Returns the index of the dot that starts the extension, or -1. The dot must come after the
     * last path separator and must not be the first character of the final segment. For example,
     * "a.b.apk" gives 3, ".nomedia" gives -1 (0 > 0 fails) and "dir.v2/file" gives -1 (3 > 7
     * fails).
     */
    private static int extensionStart(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int dot = fileName.lastIndexOf('.');
        // Both separator kinds are checked, so a dot in a folder name is never taken for the
        // extension in either path style.
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > slash + 1 ? dot : -1;
    }

    /** The extension with its dot, or "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = extensionStart(fileName);
        // A null name also gives "", because extensionStart returns -1 for it.
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /** The name without its extension; the whole name when there is none. */
    public static String getNameWithoutExtension(String fileName) {
        // Null gives "" here rather than null, so callers can concatenate the result directly.
        if (fileName == null) {
            return "";
        }
        int dot = extensionStart(fileName);
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Same as getNameWithoutExtension.
     */
    public static String getFilePrefix(String fileName) {
        return getNameWithoutExtension(fileName);
    }

    /**
     * Same as getExtension.
     */
    public static String getFileSuffix(String fileName) {
        return getExtension(fileName);
    }
}
