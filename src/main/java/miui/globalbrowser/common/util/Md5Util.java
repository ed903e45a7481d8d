/*
 * Hashes strings, byte arrays and files with MessageDigest and renders the digest as lowercase
 * hex, two characters per byte. md5Hex and md5Mid16 both go through md5Bytes, while fileMd5 and
 * fileDigest stream the file through the chosen algorithm. Every failure path returns null.
 */
package miui.globalbrowser.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 tool class for common use.
 */

public class Md5Util {
    /**
     * Keeps characters 8 to 23 of the 32-character MD5 hex, which are the middle 16. The text is
     * encoded with the platform default charset, and an empty string yields null because md5Bytes
     * rejects empty input.
     */
    public static String md5Mid16(String text) {
        if (text == null) {
            return null;
        }

        String md5 = md5Bytes(text.getBytes());
        return md5 == null ? null : md5.subSequence(8, 24).toString();
    }

    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        return md5Bytes(text.getBytes());
    }

    private static String byteToHex(byte n) {
        // Maps the signed byte to 0..255. For example, -1 becomes 0x7F + 0x80 = 255 and renders as
        // "ff", while 5 is padded to "05".
        int n1 = (n &0x7F) + (n<0 ? 0x80 : 0x00);
        return (n1<0x10 ? "0" : "") + Integer.toHexString(n1).toLowerCase();
    }

    public static String md5Bytes(byte[] content) {
        // Empty input returns null rather than the digest of zero bytes.
        if (content == null || content.length == 0) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        md.update(content, 0, content.length);

        byte[] digest = md.digest();
        StringBuffer strBuf = new StringBuffer();
        for(int i=0; i<digest.length; i++) {
            strBuf.append(Md5Util.byteToHex(digest[i]));
        }
        return strBuf.toString();
    }

    public static String fileMd5(File file) {
        return fileDigest(file, "MD5");
    }

    public static String fileDigest(File file, String algorithm) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
        
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int len;
            // Reads the file in 8 KiB chunks and feeds only the len bytes actually read into the
            // digest.
            byte[] buf = new byte[8192];
            while((len = fis.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            byte[] digest = md.digest();
            StringBuffer strBuf = new StringBuffer();
            for(int i=0; i<digest.length; i++) {
                strBuf.append(Md5Util.byteToHex(digest[i]));
            }
            return strBuf.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream on every path; a failure while closing is only printed and does
            // not change the returned value.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
