/*
 * Wraps an ExoPlayer in a PlayerView. initPlayer must run first, because every other method except
 * getCurrentPosition uses exoPlayer without a null check. prepareSources and prepareWithSubtitle
 * build their sources through createMediaSource. It picks DASH, SmoothStreaming, HLS or
 * progressive from the URI's last path segment and sends network reads through the app's HTTP and
 * cache data source factories. Each source reports to sourceListener, which turns bad HTTP
 * response codes and nested InvalidKeyException failures into onError on eventListener. Player
 * state changes are forwarded to eventListener.
 */
package app.player.view;

import app.offline.datasource.CacheDataSourceFactory;
import app.offline.datasource.HttpDataSourceFactory;
import app.player.listener.MediaSourceListenerAdapter;
import app.player.listener.PlayerSurface;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.security.InvalidKeyException;

public class ExoPlayerView extends PlayerView implements PlayerSurface {
    public long savedPosition;
    public ExoPlayer exoPlayer;
    /**
     * Must be set before the player changes state, because the state callback throws when it is
     * null.
     */
    public PlayerEventListener eventListener;

    public ExoPlayerView(Context context) {
        super(context);
    }

    public void initPlayer(int startPosition) {
        // Each call builds and attaches a new player, replacing the field.
        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        setPlayer(exoPlayer);
        if (exoPlayer != null) {
            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (eventListener != null) {
                        eventListener.onPlayerStateChanged(playWhenReady, playbackState);
                    } else {
                        throw new RuntimeException("PlayerEventListener can not be null!");
                    }
                }
            });
        }
        // Hides the built-in playback controls.
        setUseController(false);
        // Playback starts as soon as a source is prepared, and the seek below is applied before
        // any source exists.
        exoPlayer.setPlayWhenReady(true);
        if (startPosition > 0) {
            // startPosition is in seconds, so 90 seeks to 90000 ms. Zero or a negative value keeps
            // the default start.
            exoPlayer.seekTo(startPosition * 1000);
        }
    }

    /**
     * 设置播放源
     */

    public void prepareSources(int apiVersion, String... urls) {
        // The URLs play back to back in the order given.
        ConcatenatingMediaSource source = new ConcatenatingMediaSource();
        for (String url : urls) {
            source.addMediaSource(createMediaSource(Uri.parse(url), apiVersion));
        }
        // Passes resetPosition false so the seek from initPlayer survives, and resetState true so
        // the previous source and tracks are dropped.
        exoPlayer.prepare(source, false, true);

    }

    public void prepareWithSubtitle(int apiVersion, String url, String subtitle, long startPosition) {
        MediaSource mediaSource = createMediaSource(Uri.parse(url), apiVersion);
        Format textFormat = Format.createTextSampleFormat(null,
                MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, "");
        // The subtitle is read through a DefaultDataSourceFactory, not the cache factory; a plain
        // absolute path parses to a URI with no scheme, which DefaultDataSource reads as a local
        // file. C.TIME_UNSET leaves the duration unknown.
        MediaSource textMediaSource = new SingleSampleMediaSource.Factory(
                new DefaultDataSourceFactory(getContext(), getUserAgent())).createMediaSource(
                Uri.parse(subtitle), textFormat, C.TIME_UNSET);
        // Merging runs the video and text tracks on one shared timeline.
        MediaSource mergeMediaSource = new MergingMediaSource(mediaSource, textMediaSource);
        exoPlayer.prepare(mergeMediaSource, false, true);
    }

    /**
     * Returns 0 before initPlayer has run.
     */
    public long getCurrentPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public long getBufferPosition() {
        return exoPlayer.getBufferedPosition();
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    public void setPlayerState(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long ms) {
        // Seeks inside the window that is playing now.
        seekClamped(exoPlayer, exoPlayer.getCurrentWindowIndex(), ms);
    }

    public void setSpeed(float speed) {
        exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    /**
     * Seeks to a position within the given window, clamped to zero and, when the duration is
     * known, to the duration.
     *
     * @param windowIndex The window index.
     * @param positionMs  The seek position.
     */
    public final void seekClamped(Player player, int windowIndex, long positionMs) {
        // getDuration returns C.TIME_UNSET while the duration is unknown, and then only the lower
        // bound applies. With a 60000 ms duration, 75000 becomes 60000 and -500 becomes 0.
        long durationMs = player.getDuration();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        player.seekTo(windowIndex, Math.max(positionMs, 0L));
    }

    public final MediaSource createMediaSource(Uri uri, int apiVersion) {
        // A new HTTP factory is built for each source, carrying apiVersion, and the cache factory
        // wraps it.
        HttpDataSourceFactory httpDataSourceFactory = new HttpDataSourceFactory(
                getContext(),
                getUserAgent(),
                new DefaultBandwidthMeter(),
                apiVersion);

        DataSource.Factory dataSourceFactory = new CacheDataSourceFactory(getContext(), httpDataSourceFactory);
        // For example, "index.m3u8" maps to HLS, ".mpd" to DASH and ".ism" to SmoothStreaming;
        // anything else counts as progressive.
        int type = Util.inferContentType(uri.getLastPathSegment());
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, and load events arrive on that thread.
        mediaSource.addEventListener(new Handler(), sourceListener);
        return mediaSource;
    }

    public final String getUserAgent() {
        // Combines the app context's details with a fixed player name.
        return Util.getUserAgent(getContext(), "Qiqiuyun-Player-1.0.5");
    }

    /**
     * A listener receiving notifications from the {@link MediaSource}.
     */
    public MediaSourceEventListener sourceListener = new MediaSourceListenerAdapter() {

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Any response code outside the 2xx range yields InvalidResponseCodeException, not
            // only authorization failures.
            boolean authError = error instanceof HttpDataSource.InvalidResponseCodeException;
            // a key that cannot be built from the remote response surfaces as a nested InvalidKeyException
            boolean vodKeyNotCreated = error != null && error.getCause() != null
                    && error.getCause().getCause() instanceof InvalidKeyException;
            // Both flags are false for a null error, so error is non-null inside; other load
            // errors produce no callback here.
            if ((authError || vodKeyNotCreated) && eventListener != null) {
                eventListener.onError(new ResourceError(1025, error.getMessage(), "0"));
            }
        }
    };


}
