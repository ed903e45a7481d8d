/*
 * Builds ExoPlayer progressive sources whose reads go through one shared on-disk LRU cache in
 * front of an upstream DefaultDataSourceFactory. That upstream factory serves local URIs itself
 * and fetches network URIs with OkHttp, using RetrofitCreator's shared client. The User-Agent
 * built from "xiangkan-sdk-video" makes that client's interceptor mark the requests no-cache.
 * ExoPlayerConfig.context() must have been called first, because the context is read while
 * building. Each create call builds a fresh factory chain but reuses the single SimpleCache.
 */
package miui.globalbrowser.exo.player;

import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import miui.globalbrowser.exo.base.config.ExoPlayerConfig;
import miui.globalbrowser.exo.base.http.RetrofitCreator;
import miui.globalbrowser.exo.utils.FileUtils;

public class MediaSourceFactory {


    private static final String CACHE_PATH = FileUtils.getXKCacheDirectory() + "/";
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * One cache for the process: a second SimpleCache on the same folder is refused.
     */
    private static SimpleCache sSimpleCache;

    /**
     * DefaultExtractorsFactory sniffs the container format from the data, so the URI needs no
     * particular extension.
     */
    public static MediaSource create(String uri) {
        // Passing false builds the upstream chain without a bandwidth meter.
        final CacheDataSourceFactory dataSourceFactory = buildCacheDataSourceFactory(
                buildDataSourceFactory(false)
        );
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // No event listener is added to the source, so load events are not reported.
        return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(Uri.parse(uri));
    }


    /**
     * DefaultDataSourceFactory picks a source by URI scheme and sends http(s) URIs to the OkHttp
     * factory given as its base.
     */
    private static DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(
                ExoPlayerConfig.getInstance().getContext(),
                bandwidthMeter,
                buildOkHttpDataSourceFactory(bandwidthMeter)
        );
    }


    private static DataSource.Factory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new OkHttpDataSourceFactory(
                RetrofitCreator.createOkHttpClient(),
                Util.getUserAgent(ExoPlayerConfig.getInstance().getContext(), "xiangkan-sdk-video"),
                bandwidthMeter
        );
    }


    private static CacheDataSourceFactory buildCacheDataSourceFactory(DataSource.Factory upstreamFactory) {
        // The folders are created up front because SimpleCache stores its span files in cacheDir.
        File cacheRootDir = new File(CACHE_PATH);
        cacheRootDir.mkdirs();
        File cacheDir = new File(cacheRootDir, "video");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        // Created on the first call and then kept for the life of the process.
        if (sSimpleCache == null) {
            // Once cached content exceeds 64 MiB (67,108,864 bytes), the least recently used spans
            // are evicted.
            sSimpleCache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(64 * 1024 * 1024));
        }
        SimpleCache simpleCache = sSimpleCache;
        // Cached data is read back with FileDataSource and written through a sink that splits it
        // into files of at most 1 MiB (1,048,576 bytes). FLAG_BLOCK_ON_CACHE makes a read wait
        // while another reader holds the same content instead of skipping the cache. No cache
        // event listener is attached.
        return new CacheDataSourceFactory(simpleCache, upstreamFactory, new FileDataSource.Factory(),
                new CacheDataSinkFactory(simpleCache, 1024 * 1024), CacheDataSource.FLAG_BLOCK_ON_CACHE, null);
    }

    private static DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // With true the shared BANDWIDTH_METER is passed; with false null is passed and no
        // bandwidth estimates are made.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

}
