package app.offline.datasource;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.Collections;

/**
 * Data sources that read http(s) URLs with the given user agent and send the API version with
 * every request, in the X-Api-Version header the cloud's key server checks, reporting transfers
 * to the bandwidth meter; local files and content URIs are read as well.
 */
public class HttpDataSourceFactory implements DataSource.Factory {

    /**
     * Header name sent with every HTTP request these sources open.
     */
    public static final String API_VERSION_HEADER = "X-Api-Version";

    public final DataSource.Factory dataSourceFactory;

    public HttpDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter, int apiVersion) {
        // Default request properties are sent with every request. apiVersion goes as its decimal
        // text, e.g. 2 as "2".
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(Collections.singletonMap(API_VERSION_HEADER, String.valueOf(apiVersion)));
        // httpFactory is used only for http(s) URIs, while file and content URIs are read
        // directly. Transfers are reported to bandwidthMeter.
        this.dataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter, httpFactory);
    }

    @Override
    public DataSource createDataSource() {
        return dataSourceFactory.createDataSource();
    }
}
