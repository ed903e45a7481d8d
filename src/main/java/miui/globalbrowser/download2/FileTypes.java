/*
 * Classifies downloaded files by extension into integer type codes through a static
 * extension-to-FileType map filled once in the static initializer, and offers small file helpers.
 * getFileType lowercases the text after the last dot, then asks each isX predicate in turn, each
 * of which looks the extension up in the same map; the first match picks the code. deleteFile
 * removes a file together with its ".download" sibling, scanMedia asks the system media scanner to
 * index one path, and renameFile wraps File.renameTo.
 */
package miui.globalbrowser.download2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

public class FileTypes {
    /**
     * Used as map values; UNKNOWN is never stored in the map, and an unmatched extension falls
     * through to the last code in getFileType instead.
     */
    public enum FileType {
        MUSIC, VIDEO, PICTURE, APK, TXT, HTML, GZIP, RAR, ZIP, PDF, PPT, DOC, XLS,VCF,UNKNOWN
    };

    /**
     * Keys are all lowercase to match getExtension, which lowercases before lookup; the map is
     * written only by the static block and read afterwards.
     */
    private static HashMap<String, FileType> extensionTypes = new HashMap<String, FileType>();
    
    /**
     * Removes the partial file named path plus ".download" and the finished file at path,
     * whichever exist; delete results are ignored, so a failure is silent. For "/x/a.apk" it
     * removes "/x/a.apk.download" and "/x/a.apk".
     */
    public static void deleteFile(String pkgPath) {
        File f = new File(pkgPath);
        File tmp = new File(pkgPath+".download");

        if (tmp.exists()) {
            tmp.delete();
        }

        if (f.exists()) {
            f.delete();
        }
    }

    static {
        // Runs once at class load, so every predicate below sees the full table; each extension
        // maps to exactly one FileType.
        extensionTypes.put("apk", FileType.APK);
        // music
        extensionTypes.put("mp3", FileType.MUSIC);
        extensionTypes.put("wav", FileType.MUSIC);
        extensionTypes.put("wma", FileType.MUSIC);
        extensionTypes.put("ogg", FileType.MUSIC);
        extensionTypes.put("mod", FileType.MUSIC);
        extensionTypes.put("m4a", FileType.MUSIC);
        extensionTypes.put("st3", FileType.MUSIC);
        extensionTypes.put("ra", FileType.MUSIC);
        extensionTypes.put("rmx", FileType.MUSIC);
        extensionTypes.put("cda", FileType.MUSIC);
        extensionTypes.put("mid", FileType.MUSIC);
        extensionTypes.put("aac", FileType.MUSIC);
        // video
        extensionTypes.put("3g2", FileType.VIDEO);
        extensionTypes.put("3gp", FileType.VIDEO);
        extensionTypes.put("3gp2", FileType.VIDEO);
        extensionTypes.put("3gpp", FileType.VIDEO);
        extensionTypes.put("amv", FileType.VIDEO);
        extensionTypes.put("asf", FileType.VIDEO);
        extensionTypes.put("avi", FileType.VIDEO);
        extensionTypes.put("divx", FileType.VIDEO);
        extensionTypes.put("drc", FileType.VIDEO);
        extensionTypes.put("dv", FileType.VIDEO);
        extensionTypes.put("f4v", FileType.VIDEO);
        extensionTypes.put("flv", FileType.VIDEO);
        extensionTypes.put("gvi", FileType.VIDEO);
        extensionTypes.put("gxf", FileType.VIDEO);
        extensionTypes.put("iso", FileType.VIDEO);
        extensionTypes.put("ismv", FileType.VIDEO);
        extensionTypes.put("m1v", FileType.VIDEO);
        extensionTypes.put("m2v", FileType.VIDEO);
        extensionTypes.put("m2t", FileType.VIDEO);
        extensionTypes.put("m2ts", FileType.VIDEO);
        extensionTypes.put("m3u8", FileType.VIDEO);
        extensionTypes.put("mkv", FileType.VIDEO);
        extensionTypes.put("mov", FileType.VIDEO);
        extensionTypes.put("mp2", FileType.VIDEO);
        extensionTypes.put("mp2v", FileType.VIDEO);
        extensionTypes.put("mp4", FileType.VIDEO);
        extensionTypes.put("mp4v", FileType.VIDEO);
        extensionTypes.put("mpe", FileType.VIDEO);
        extensionTypes.put("mpeg", FileType.VIDEO);
        extensionTypes.put("mpeg1", FileType.VIDEO);
        extensionTypes.put("mpeg2", FileType.VIDEO);
        extensionTypes.put("mpeg4", FileType.VIDEO);
        extensionTypes.put("mpg", FileType.VIDEO);
        extensionTypes.put("mpv2", FileType.VIDEO);
        extensionTypes.put("mts", FileType.VIDEO);
        extensionTypes.put("mtv", FileType.VIDEO);
        extensionTypes.put("mxf", FileType.VIDEO);
        extensionTypes.put("mxg", FileType.VIDEO);
        extensionTypes.put("nsv", FileType.VIDEO);
        extensionTypes.put("nut", FileType.VIDEO);
        extensionTypes.put("nuv", FileType.VIDEO);
        extensionTypes.put("ogm", FileType.VIDEO);
        extensionTypes.put("ogv", FileType.VIDEO);
        extensionTypes.put("ogx", FileType.VIDEO);
        extensionTypes.put("ps", FileType.VIDEO);
        extensionTypes.put("rm", FileType.VIDEO);
        extensionTypes.put("rec", FileType.VIDEO);
        extensionTypes.put("rmvb", FileType.VIDEO);
        extensionTypes.put("vro", FileType.VIDEO);
        extensionTypes.put("vob", FileType.VIDEO);
        extensionTypes.put("ts", FileType.VIDEO);
        extensionTypes.put("tts", FileType.VIDEO);
        extensionTypes.put("tod", FileType.VIDEO);
        extensionTypes.put("webm", FileType.VIDEO);
        extensionTypes.put("wm", FileType.VIDEO);
        extensionTypes.put("wmv", FileType.VIDEO);
        extensionTypes.put("wtv", FileType.VIDEO);
        // picture
        extensionTypes.put("bmp", FileType.PICTURE);
        extensionTypes.put("cdr", FileType.PICTURE);
        extensionTypes.put("exif", FileType.PICTURE);
        extensionTypes.put("fpx", FileType.PICTURE);
        extensionTypes.put("gif", FileType.PICTURE);
        extensionTypes.put("jpg", FileType.PICTURE);
        extensionTypes.put("jpeg", FileType.PICTURE);
        extensionTypes.put("png", FileType.PICTURE);
        extensionTypes.put("tiff", FileType.PICTURE);
        extensionTypes.put("tif", FileType.PICTURE);
        extensionTypes.put("svg", FileType.PICTURE);
        extensionTypes.put("svgz", FileType.PICTURE);
        extensionTypes.put("jpe", FileType.PICTURE);
        extensionTypes.put("ico", FileType.PICTURE);
        extensionTypes.put("wbmp", FileType.PICTURE);
        extensionTypes.put("webp", FileType.PICTURE);
        extensionTypes.put("jng", FileType.PICTURE);
        extensionTypes.put("xbm", FileType.PICTURE);
        extensionTypes.put("pgm", FileType.PICTURE);
        extensionTypes.put("ppm", FileType.PICTURE);
        extensionTypes.put("pnm", FileType.PICTURE);
        
        extensionTypes.put("djv", FileType.PICTURE);
        extensionTypes.put("djvu", FileType.PICTURE);
        // html
        extensionTypes.put("htm", FileType.HTML);
        extensionTypes.put("html", FileType.HTML);
        extensionTypes.put("jsp", FileType.HTML);
        // Matches a path whose text after the last dot is "index", or a dotless path whose whole
        // lowercased text is "index".
        extensionTypes.put("index", FileType.HTML);
        extensionTypes.put("shtml", FileType.HTML);

        // txt
        extensionTypes.put("txt", FileType.TXT);
        extensionTypes.put("cpp", FileType.TXT);
        extensionTypes.put("log", FileType.TXT);
        extensionTypes.put("xml", FileType.TXT);
        extensionTypes.put("css", FileType.TXT);
        extensionTypes.put("uls", FileType.TXT);
        extensionTypes.put("cpp", FileType.TXT);
        extensionTypes.put("cc", FileType.TXT);
        extensionTypes.put("c", FileType.TXT);

        // Compressed Archive GZIP
        extensionTypes.put("gz", FileType.GZIP);
        // Compressed Archive RAR
        extensionTypes.put("rar", FileType.RAR);
        // Compressed Archive ZIP
        extensionTypes.put("zip", FileType.ZIP);
        // pdf
        extensionTypes.put("pdf", FileType.PDF);
        // doc
        extensionTypes.put("doc", FileType.DOC);
        extensionTypes.put("docx", FileType.DOC);
        // xls
        extensionTypes.put("xls", FileType.XLS);
        extensionTypes.put("xlsx", FileType.XLS);
        // ppt
        extensionTypes.put("ppt", FileType.PPT);
        extensionTypes.put("pptx", FileType.PPT);
        // vcf
        extensionTypes.put("vcf", FileType.VCF);
    }

    /**
     * Each extension maps to one FileType, so at most one test matches and the order of tests only
     * decides how many lookups run. Example: "song.MP3" gives "mp3", which is MUSIC, so the result
     * is 3; "notes.xyz" matches nothing and gives 14. A null path throws NullPointerException in
     * getExtension.
     */
    public static int getFileType(String path) {
        String ext = getExtension(path);

        return isApk(ext) ? 1 : isPicture(ext) ? 2 : isMusic(ext) ? 3 : isVideo(ext) ? 4 : isTxt(ext)
            ? 5 : isHtml(ext) ? 6 : isZip(ext) ? 7 : isGzip(ext) ? 8 : isRar(ext) ? 9 : isPdf(ext)
            ? 13 : isDoc(ext) ? 11 : isXls(ext) ? 10 : isPpt(ext) ? 12 : isVcf(ext) ? 15 : 14;
    }

    /**
     * With no dot, lastIndexOf returns -1 and the whole path is used, so "/sdcard/README" becomes
     * "/sdcard/readme" and matches no key. A dot only in a folder name, as in "/a.b/file", gives
     * "b/file".
     */
    private static String getExtension(String path) {
        return path.substring(path.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Enum values compare exactly by reference; an extension missing from the map yields null and
     * therefore false, as in every predicate below.
     */
    private static boolean isApk(String ext) {
        return extensionTypes.get(ext) == FileType.APK;
    }

    private static boolean isDoc(String ext) {
        return extensionTypes.get(ext) == FileType.DOC;
    }

    private static boolean isXls(String ext) {
        return extensionTypes.get(ext) == FileType.XLS;
    }

    private static boolean isGzip(String ext) {
        return extensionTypes.get(ext) == FileType.GZIP;
    }

    private static boolean isHtml(String ext) {
        return extensionTypes.get(ext) == FileType.HTML;
    }

    private static boolean isMusic(String ext) {
        return extensionTypes.get(ext) == FileType.MUSIC;
    }

    private static boolean isPdf(String ext) {
        return extensionTypes.get(ext) == FileType.PDF;
    }

    private static boolean isPicture(String ext) {
        return extensionTypes.get(ext) == FileType.PICTURE;
    }

    private static boolean isPpt(String ext) {
        return extensionTypes.get(ext) == FileType.PPT;
    }

    private static boolean isRar(String ext) {
        return extensionTypes.get(ext) == FileType.RAR;
    }

    private static boolean isTxt(String ext) {
        return extensionTypes.get(ext) == FileType.TXT;
    }

    private static boolean isVcf(String ext) {
        return extensionTypes.get(ext) == FileType.VCF;
    }

    private static boolean isVideo(String ext) {
        return extensionTypes.get(ext) == FileType.VIDEO;
    }

    private static boolean isZip(String ext) {
        return extensionTypes.get(ext) == FileType.ZIP;
    }
    
    /**
     * Hands one path to MediaScannerConnection with no MIME types, so the scanner infers them. The
     * completion callback is empty, so the caller gets no signal of when or whether indexing
     * finished; exceptions from starting the scan are printed and swallowed.
     */
    public static void scanMedia(Context context,String path) {
        String[] filePaths = new String[1];
        filePaths[0] = path;
        try {
            MediaScannerConnection.scanFile(context, filePaths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes on File.renameTo's result; a failed rename returns false rather than throwing, so
     * callers must check it.
     */
    public static boolean renameFile(File file, File dest) {	
		return file.renameTo(dest);	
    }
}
