/*
 * Wraps a local path as a File subtype that adds nothing to File: the constructor passes the path
 * through unchanged.
 */
package miui.globalbrowser.common.img;

import java.io.File;

/**
 * A local file given to ImageLoader as the source of a thumbnail. Being a File, it is read by
 * Glide's file loaders; a file Glide cannot decode falls back to the error image given with it.
 */
public class ImageSource extends File {

    public ImageSource(String path) {
        super(path);
    }
}
