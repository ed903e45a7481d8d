/*
 * Estimates a bitmap's dominant color by k-means style clustering over its pixels.
 * extractDominantColor seeds up to four ColorCluster centers from pixels picked by
 * nextSampleIndex. It then repeatedly assigns each non-transparent pixel to its nearest center and
 * moves every center to the mean of its pixels, stopping after 50 rounds, after 100 ms, or once
 * all centers stay put. Clusters are ranked by the pixel count of their last non-empty round, and
 * one center is returned as an opaque color. The sample counter is static, so all instances share
 * it and each new instance resets it to zero.
 */
package miui.globalbrowser.common_business.intent;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DominantColorExtractor {
    /**
     * Shared by all instances. It advances on every nextSampleIndex call and is never wrapped.
     */
    private static int sampleCounter;

    public DominantColorExtractor() {
        sampleCounter = 0;
    }

    /**
     * Steps through a 4 by 4 grid: counter / 4 gives the column and counter % 4 the row, so
     * counters 0 to 3 walk down the first column. For a 10 by 10 bitmap, counter 5 gives x = 1 +
     * 2*1 = 3 and y = 1 + 2*1 = 3, so the index is 33. Past 16 calls the column exceeds 3, and the
     * modulo folds the index back into range.
     */
    private int nextSampleIndex(int width, int height) {
        int column = sampleCounter / 4;
        int x = 1 + ((width - 2) / 4) * column;
        int y = 1 + ((height - 2) / 4) * (sampleCounter % 4);
        int sampleIndex = (x + y * width) % (width * height);
        ++sampleCounter;
        return sampleIndex;
    }

    /**
     * Returns a random palette color when the bitmap is null or when no cluster can be seeded.
     */
    public int extractDominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return ColorUtils.randomPaletteColor();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        boolean converged = false;

        // Initialize up to 4 clusters from sampled pixels.
        Vector clusters = new Vector();
        for (int i = 0; i < 4; ++i) {
            clusters.add(new ColorCluster());
        }

        // Each cluster gets up to 10 sample tries. A try fails on a transparent pixel or on a
        // color equal to any existing center. A cluster left without a good sample is removed, and
        // index steps back so the next cluster is not skipped.
        for (int index = 0; index < clusters.size(); ++index) {
            boolean good = false;
            for (int i = 0; i < 10 && !good; ++i) {
                int sampleIndex = nextSampleIndex(width, height) % (width * height);

                // The index is decoded with height as the divisor, so x = index / height stays
                // below width and y = index % height stays below height.
                int x = sampleIndex / height;
                int y = sampleIndex % height;
                int A = Color.alpha(bitmap.getPixel(x, y));
                int R = Color.red(bitmap.getPixel(x, y));
                int G = Color.green(bitmap.getPixel(x, y));
                int B = Color.blue(bitmap.getPixel(x, y));

                if (A == 0) {
                    good = false;
                    continue;
                }

                good = true;
                // Clusters not yet seeded still hold center 0,0,0, so a pure black sample matches
                // them and is rejected.
                for (Object cluster : clusters) {
                    if (((ColorCluster) cluster).matchesCenter(R, G, B)) {
                        good = false;
                        break;
                    }
                }

                if (!good) {
                    continue;
                }

                ((ColorCluster) clusters.get(index)).setCenter(R, G, B);
            }

            if (!good) {
                clusters.remove(index);
                --index;
            }
        }

        if (clusters.isEmpty()) {
            return ColorUtils.randomPaletteColor();
        }

        long startTime = System.currentTimeMillis();

        // The time limit is checked only at the start of a round, so one full pass over the pixels
        // can run past 100 ms.
        for (int iterationCount = 0; iterationCount < 50 && !converged; ++iterationCount) {
            if ((System.currentTimeMillis() - startTime) > 100L) {
                break;
            }

            for (int index = 0; index < width * height; ++index) {
                int x = index / height;
                int y = index % height;
                int A = Color.alpha(bitmap.getPixel(x, y));
                int R = Color.red(bitmap.getPixel(x, y));
                int G = Color.green(bitmap.getPixel(x, y));
                int B = Color.blue(bitmap.getPixel(x, y));

                // Skip transparent pixels.
                if (A == 0) {
                    continue;
                }

                // Every distance is at most about 441, below Integer.MAX_VALUE, so nearestIndex is
                // always set while clusters is non-empty.
                int minDistance = Integer.MAX_VALUE;
                int nearestIndex = -1;
                for (int i = 0; i < clusters.size(); ++i) {
                    int distance = ((ColorCluster) clusters.get(i)).distanceTo(R, G, B);
                    // Strict less-than sends ties to the lower-indexed cluster; nearestIndex holds the
                    // index of the nearest center.
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestIndex = i;
                    }
                }
                ((ColorCluster) clusters.get(nearestIndex)).addPixel(R, G, B);
            }

            // Re-assign each cluster's center to its aggregate center.
            converged = true;
            // hasConverged compares each cluster's mean with its center before updateCenter moves
            // it. A cluster that received no pixels reports false, which keeps the loop going
            // until the round or time limit.
            for (int i = 0; i < clusters.size(); ++i) {
                converged &= ((ColorCluster) clusters.get(i)).hasConverged();
                ((ColorCluster) clusters.get(i)).updateCenter();
            }
        }

        // Sort clusters by decreasing population.
        Collections.sort(clusters, new Comparator<ColorCluster>() {
            @Override
            public int compare(DominantColorExtractor.ColorCluster colorClusterA, DominantColorExtractor.ColorCluster colorClusterB) {
                return (colorClusterB.getLastSize() - colorClusterA.getLastSize());
            }
        });

        // First cluster by population whose RGB sum lies strictly between 100 and 665, else the first one
        int index = 0;
        // A center of 250,250,250 sums to 750 and is skipped. A center of 120,60,30 sums to 210
        // and is chosen if no larger cluster qualified first. If none qualifies, index stays 0,
        // the largest cluster.
        for (int i = 0; i < clusters.size(); i++) {
            int sum = ((ColorCluster) clusters.get(i)).getCenter()[0] + ((ColorCluster) clusters.get(i)).getCenter()[1] + ((ColorCluster) clusters.get(i)).getCenter()[2];
            if (sum >= 665 || sum <= 100) {
                continue;
            }
            index = i;
            break;
        }
        return Color.argb(255, ((ColorCluster) clusters.get(index)).getCenter()[0], ((ColorCluster) clusters.get(index)).getCenter()[1], ((ColorCluster) clusters.get(index)).getCenter()[2]);
    }

    /**
     * Holds one center plus the running sums for the current round. updateCenter turns the sums
     * into the new center and clears them, so the addPixel calls between two updateCenter calls
     * make up one round.
     */
    class ColorCluster {
        // Current center and running RGB sums of assigned pixels.
        private int[] center = new int[3];
        private int[] sum = new int[3];

        private int lastSize = 0;
        private int pixelCount;

        public ColorCluster() {
            this.pixelCount = 0;
            reset();
        }

        private void reset() {
            center = new int[3];
            sum = new int[3];
            pixelCount = 0;
            lastSize = 0;
        }

        public void addPixel(int R, int G, int B) {
            this.sum[0] += R;
            this.sum[1] += G;
            this.sum[2] += B;
            ++this.pixelCount;
        }

        /**
         * Euclidean distance in RGB, truncated to int.
         */
        public int distanceTo(int R, int G, int B) {
            return (int) Math.sqrt(
                    (center[0] - R) * (center[0] - R) +
                            (center[1] - G) * (center[1] - G) +
                            (center[2] - B) * (center[2] - B));
        }

        public int getLastSize() {
            return this.lastSize;
        }

        /**
         * Compares the integer means with the center without moving it, so it must run before
         * updateCenter in each round.
         */
        public boolean hasConverged() {
            if (pixelCount > 0) {
                return (sum[0] / pixelCount == center[0]) &&
                        (sum[1] / pixelCount == center[1]) &&
                        (sum[2] / pixelCount == center[2]);
            } else {
                return false;
            }
        }

        public boolean matchesCenter(int R, int G, int B) {
            return (center[0] == R) && (center[1] == G) && (center[2] == B);
        }

        /**
         * A cluster that got no pixels this round keeps its old center and lastSize.
         */
        public void updateCenter() {
            if (pixelCount > 0) {
                center[0] = sum[0] / pixelCount;
                center[1] = sum[1] / pixelCount;
                center[2] = sum[2] / pixelCount;

                lastSize = pixelCount;

                pixelCount = 0;
                sum[0] = 0;
                sum[1] = 0;
                sum[2] = 0;
            }
        }

        public void setCenter(int R, int G, int B) {
            center[0] = R;
            center[1] = G;
            center[2] = B;
        }

        /**
         * Returns the internal array itself, so writes by a caller change the center.
         */
        public int[] getCenter() {
            return center;
        }
    }

}
