package miui.globalbrowser.news;

/**
 * Row-major 4x5 arrays, the layout android.graphics.ColorMatrix takes.
 */
public class ColorMatrices {

    // 4x5 color matrix that lowers each RGB channel by 80 and keeps alpha
    public static final float[] DARKEN_MATRIX = {1.0f, 0.0f, 0.0f, 0.0f, -80.0f, 0.0f, 1.0f, 0.0f, 0.0f, -80.0f, 0.0f, 0.0f, 1.0f, 0.0f, -80.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
}
