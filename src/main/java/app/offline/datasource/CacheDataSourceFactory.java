/*
 * Builds ExoPlayer data sources that read media from the shared VideoCache first and fall back to
 * a source from the upstream factory, writing fetched bytes into that same cache. Keeping the
 * application context means the factory never holds the Context it was given.
 */
package app.offline.datasource;

import android.content.Context;

import com.weldemex.cloud.player.utils.VideoCache;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

/**
 * 提供带缓存的DataSource
 */
public class CacheDataSourceFactory implements DataSource.Factory {
    public final Context appContext;
    public final DataSource.Factory upstreamFactory;

    public CacheDataSourceFactory(Context context, DataSource.Factory upstreamFactory) {
        this.appContext = context.getApplicationContext();
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Cached spans are read with FileDataSource, and LENGTH_UNSET keeps cache files
        // unfragmented. A reader waits while another holds the same span, and a cache read error
        // makes it bypass the cache.
        return new CacheDataSource(
                VideoCache.getInstance(appContext),
                upstreamFactory.createDataSource(),
                new FileDataSource(),
                /* cacheWriteDataSink= */ new CacheDataSink(
                        VideoCache.getInstance(appContext), C.LENGTH_UNSET),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                null);
    }
}
