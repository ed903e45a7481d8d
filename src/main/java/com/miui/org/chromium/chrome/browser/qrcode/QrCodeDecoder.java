/*
 * Finds and decodes a barcode in a bitmap or image file with ZXing, returning null when nothing is
 * read. decodeFile downsamples the file to near 256x256 and passes the bitmap to decodeBitmap.
 * decodeBitmap first tries a green-heavy grey conversion with HybridBinarizer. If that fails but
 * candidate points were reported, it falls back in turn to a plain average, a red-weighted and a
 * red-and-blue-weighted conversion, each with GlobalHistogramBinarizer. ByteLuminanceSource
 * subclasses differ only in the pixel-to-grey formula and share the cropping and row access code.
 */
package com.miui.org.chromium.chrome.browser.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import miui.globalbrowser.common.util.LogUtil;

public class QrCodeDecoder {

    /**
     * Grey value (2*red + green + 2*blue)/5, the last conversion tried in the fallback chain.
     */
    private static class BlendedLuminanceSource extends ByteLuminanceSource {
        public BlendedLuminanceSource(int[] pixels, int width, int height) {
            super(pixels, width, height);
        }

        // (2 * red + green + 2 * blue) / 5
        @Override
        public void convertPixels(int[] pixels, int width, int height) {
            this.dataWidth = width;
            this.dataHeight = height;
            this.left = 0;
            this.top = 0;
            int size = width * height;
            this.luminances = new byte[size];
            for (int index = 0; index < size; index++) {
                int pixel = pixels[index];
                // (pixel << 1) & 510 is twice blue and (pixel >> 15) & 510 twice red. White
                // 0xFFFFFFFF gives (510+255+510)/5 = 255, stored as byte -1, which ZXing reads
                // back unsigned.
                this.luminances[index] = (byte) ((((pixel << 1) & 510) + ((pixel >> 8) & 0xff) + ((pixel >> 15) & 510)) / 5);
            }
        }
    }

    /**
     * Conversion used for the first decode attempt in decodeBitmap.
     */
    private static class ShiftedLuminanceSource extends ByteLuminanceSource {
        public ShiftedLuminanceSource(int[] pixels, int width, int height) {
            super(pixels, width, height);
        }

        // (red + 2 * green + blue) / 4
        @Override
        public void convertPixels(int[] pixels, int width, int height) {
            this.dataWidth = width;
            this.dataHeight = height;
            this.left = 0;
            this.top = 0;
            int size = width * height;
            this.luminances = new byte[size];
            for (int index = 0; index < size; index++) {
                int pixel = pixels[index];
                // (pixel >> 7) & 510 is twice green, so the sum peaks at 1020 and /4 stays within
                // 0..255.
                this.luminances[index] = (byte) (((pixel & 0xff) + ((pixel >> 16) & 0xff) + ((pixel >> 7) & 510)) / 4);
            }
        }
    }

    /**
     * Conversion used by decodeWithSum, the second fallback.
     */
    private static class WeightedLuminanceSource extends ByteLuminanceSource {
        public WeightedLuminanceSource(int[] pixels, int width, int height) {
            super(pixels, width, height);
        }

        // (2 * red + green + blue) / 4
        @Override
        public void convertPixels(int[] pixels, int width, int height) {
            this.dataWidth = width;
            this.dataHeight = height;
            this.left = 0;
            this.top = 0;
            int size = width * height;
            this.luminances = new byte[size];
            for (int index = 0; index < size; index++) {
                int pixel = pixels[index];
                // (pixel >> 15) & 510 is twice red; every term masks off the alpha bits.
                this.luminances[index] = (byte) (((pixel & 0xff) + ((pixel >> 8) & 0xff) + ((pixel >> 15) & 510)) / 4);
            }
        }
    }

    /**
     * Row-major grey buffer of dataWidth x dataHeight, with left/top marking the visible window's
     * corner. Crops share this buffer rather than copying it.
     */
    private static class ByteLuminanceSource extends LuminanceSource {
        protected int dataHeight;
        protected int dataWidth;
        protected byte[] luminances;
        protected int left;
        protected int top;

        /**
         * convertPixels is dispatched to the subclass from here, before any subclass constructor
         * body runs; this works because it writes only fields declared in this class. pixels must
         * hold at least width*height ARGB values, row-major.
         */
        public ByteLuminanceSource(int[] pixels, int width, int height) {
            super(width, height);
            convertPixels(pixels, width, height);
        }

        // Plain average of red, green and blue
        public void convertPixels(int[] pixels, int width, int height) {
            this.dataWidth = width;
            this.dataHeight = height;
            this.left = 0;
            this.top = 0;
            int size = width * height;
            this.luminances = new byte[size];
            for (int index = 0; index < size; index++) {
                int pixel = pixels[index];
                // Alpha is dropped and the result truncated, e.g. red 200, green 100, blue 30
                // gives 330/3 = 110.
                this.luminances[index] = (byte) (((pixel & 0xff) + ((pixel >> 8) & 0xff) + ((pixel >> 16) & 0xff)) / 3);
            }
        }

        /**
         * Crop view that keeps the source array and dimensions, with offsets measured from the
         * source's origin.
         */
        private ByteLuminanceSource(byte[] data, int sourceWidth, int sourceHeight, int offsetLeft, int offsetTop, int cropWidth, int cropHeight) {
            super(cropWidth, cropHeight);
            // Rejects a window whose right or bottom edge passes the source edge.
            if (cropWidth + offsetLeft > sourceWidth || cropHeight + offsetTop > sourceHeight) {
                throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
            }
            this.luminances = data;
            this.dataWidth = sourceWidth;
            this.dataHeight = sourceHeight;
            this.left = offsetLeft;
            this.top = offsetTop;
        }

        @Override
        public boolean isCropSupported() {
            return true;
        }

        @Override
        public LuminanceSource crop(int cropLeft, int cropTop, int width, int height) {
            // Offsets add up, so a crop of a crop still indexes the one original buffer.
            return new ByteLuminanceSource(this.luminances, this.dataWidth, this.dataHeight, this.left + cropLeft, this.top + cropTop, width, height);
        }

        @Override
        public byte[] getMatrix() {
            int width = getWidth();
            int height = getHeight();
            // The uncropped case returns the internal array itself, so callers must not write to
            // it.
            if (width == this.dataWidth && height == this.dataHeight) {
                return this.luminances;
            }
            int area = width * height;
            byte[] matrix = new byte[area];
            int offset = (this.top * this.dataWidth) + this.left;
            // A full-width window's rows are contiguous, so one copy from the window's first byte
            // suffices.
            if (width == this.dataWidth) {
                System.arraycopy(this.luminances, offset, matrix, 0, area);
                return matrix;
            }
            // Otherwise rows are copied one at a time, stepping a whole source row each time.
            // Source width 100, left 10, top 5, width 50: rows start at 510, 610, 710…, each
            // copying 50 bytes.
            for (int row = 0; row < height; row++) {
                System.arraycopy(this.luminances, offset, matrix, row * width, width);
                offset += this.dataWidth;
            }
            return matrix;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            if (y < 0 || y >= getHeight()) {
            	StringBuilder sb = new StringBuilder();
            	throw new IllegalArgumentException(sb.append("Requested row is outside the image: ").append(y).toString());
            }
            int width = getWidth();
            // A supplied buffer is reused when long enough, so callers should use the returned
            // array.
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(this.luminances, ((y + this.top) * this.dataWidth) + this.left, row, 0, width);
            return row;
        }
    }

    /**
     * Picks a power-of-two downsampling factor, doubling it while half the image divided by it
     * stays above the request on both sides. For 1024x768 with 256x256, the halves are 512x384;
     * the factor becomes 2, then 512/2 = 256 is not above 256, so 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options option, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = option.outHeight;
        final int width = option.outWidth;
        int inSampleSize = 1;

        // Images within the request on either side keep factor 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /**
     * Returns null for a null or empty path, a missing file, a bitmap BitmapFactory cannot decode,
     * an out-of-memory failure, or no code found.
     */
    public static Result decodeFile(String path) {
        if (path != null && path.length() != 0) {
            File f = new File(path);
            if (!f.exists()) {
                return null;
            }

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = QrCodeDecoder.calculateInSampleSize(options, 256, 256);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap bit = null;
            try {
                bit = BitmapFactory.decodeFile(path, options);

                Result rawResult = null;
                if (bit != null) {
                    rawResult = QrCodeDecoder.decodeBitmap(bit);
                }

                // This method created the bitmap, so it releases it here; decodeBitmap never
                // recycles what it is given.
                if (bit != null && !bit.isRecycled()) {
                    bit.recycle();
                }
                return rawResult;
            } catch (OutOfMemoryError e) {
                // Too large to decode; report no result
            }
        }
        return null;
    }
    
    /**
     * Only when the first attempt fails and the callback has recorded candidate points does it
     * fall back to decodeWithAverage's chain. The caller's bitmap is read, not recycled.
     */
    public static Result decodeBitmap(Bitmap mBitmap) {
        if (mBitmap == null) {
            return null;
        }
        final Set<ResultPoint> possibleResultPoints = new HashSet<ResultPoint>();
        MultiFormatReader reader = null;
        Result rawResult = null;

        int targetWidth = mBitmap.getWidth();
        int targetHeight = mBitmap.getHeight();
        int[] pixelsTemp = new int[targetWidth * targetHeight];
        // getPixels fills packed ARGB ints row-major with stride targetWidth, the layout the
        // luminance sources index as y*width + x.
        mBitmap.getPixels(pixelsTemp, 0, targetWidth, 0, 0, targetWidth, targetHeight);

        LuminanceSource source = new ShiftedLuminanceSource(pixelsTemp, targetWidth,
                        targetHeight);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        reader = new MultiFormatReader();

        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(
                DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                new ResultPointCallback() {

                    @Override
                    public void foundPossibleResultPoint(ResultPoint point) {
                        if (LogUtil.enable()) {
                            LogUtil.d("QRCodeDecoder", "foundPossibleResultPoint: " + point);
                        }
                        // Called during reader.decode; the set is read only after decode returns.
                        possibleResultPoints.add(point);
                    }

                });
        try {
            rawResult = reader.decode(bitmap, hints);
        } catch (Exception e) {
        	LogUtil.e("QRCodeDecoder", "Exception decode ", e);
        }
        // A code was probably seen but not read; retry with other luminance conversions
        if (rawResult == null && possibleResultPoints.size() > 0) {
            rawResult = decodeWithAverage(pixelsTemp, targetWidth, targetHeight);
        }

        return rawResult;
    }

    /**
     * First fallback: plain average; if it fails, decodeWithSum continues the chain.
     */
    private static Result decodeWithAverage(int[] arrayOfPixel, int targetWidth, int targetHeight) {
        LuminanceSource source = new ByteLuminanceSource(arrayOfPixel, targetWidth, targetHeight);
        Result rawResult = decodeLuminance(source);
        if (rawResult == null) {
            rawResult = decodeWithSum(arrayOfPixel, targetWidth, targetHeight);
        }
        return rawResult;
    }

    /**
     * End of the chain: a null here is the final failure.
     */
    private static Result decodeWithWeighted(int[] arrayOfPixel, int targetWidth, int targetHeight) {
        LuminanceSource source = new BlendedLuminanceSource(arrayOfPixel, targetWidth,
                targetHeight);
        return decodeLuminance(source);
    }

    /**
     * Unlike decodeBitmap's first attempt, uses GlobalHistogramBinarizer and no result-point
     * callback. Each call builds its own reader and hints.
     */
    private static Result decodeLuminance(LuminanceSource source) {
        if (source == null) {
            return null;
        }
        final BinaryBitmap mBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
        final MultiFormatReader mReader = new MultiFormatReader();

        final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        Result rawResult = null;
        try {
            rawResult = mReader.decode(mBitmap, hints);
        } catch (Exception e) {
            LogUtil.e("QRCodeDecoder", "Exception decodeByLuminance", e);
        }
        return rawResult;
    }

    /**
     * Second fallback: the (2*red + green + blue)/4 conversion, then decodeWithWeighted if it
     * fails.
     */
    private static Result decodeWithSum(int[] arrayOfPixel, int targetWidth, int targetHeight) {
        LuminanceSource source = new WeightedLuminanceSource(arrayOfPixel, targetWidth,
                targetHeight);
        Result rawResult = decodeLuminance(source);
        if (rawResult == null) {
            rawResult = decodeWithWeighted(arrayOfPixel, targetWidth, targetHeight);
        }
        return rawResult;
    }
}
