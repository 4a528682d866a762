package app.player.listener;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

/**
 * Overrides each callback shown here with an empty body, so a subclass overrides only the events
 * it handles. ExoPlayerView uses it that way for onLoadError. The period and reading callbacks are
 * no longer part of MediaSourceEventListener and are kept as plain methods.
 */
public class MediaSourceListenerAdapter implements MediaSourceEventListener {
    /**
     * Called when a period is created.
     *
     * @param windowIndex  The timeline window index to which the created period belongs.
     * @param mediaPeriodId The identifier of the created period.
     */
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    /**
     * Called when a period is released.
     *
     * @param windowIndex  The timeline window index to which the released period belongs.
     * @param mediaPeriodId The identifier of the released period.
     */
    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }

    /**
     * Called when a load begins.
     *
     * @param windowIndex   The timeline window index.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} that loads data, or null if the load is not
     *                      associated with a specific media period (e.g. when loading a media manifest).
     * @param loadEventInfo The {@link LoadEventInfo} defining the load event.
     * @param mediaLoadData The {@link MediaLoadData} defining the data being loaded.
     */
    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * Called when a load ends.
     *
     * @param windowIndex   The timeline window index.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} that was loaded, or null if the load was not
     *                      associated with a specific media period (e.g. when loading a media manifest).
     * @param loadEventInfo The {@link LoadEventInfo} defining the load event.
     * @param mediaLoadData The {@link MediaLoadData} defining the data being loaded.
     */
    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * Called when a load is canceled.
     *
     * @param windowIndex   The timeline window index.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} that was loaded, or null if the load was not
     *                      associated with a specific media period (e.g. when loading a media manifest).
     * @param loadEventInfo The {@link LoadEventInfo} defining the load event.
     * @param mediaLoadData The {@link MediaLoadData} defining the data being loaded.
     */
    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    /**
     * Called when data is removed from the back of the media buffer, typically so that it can be
     * re-buffered using a different representation.
     *
     * @param windowIndex      The timeline window index.
     * @param mediaPeriodId    The {@link MediaSource.MediaPeriodId} to which the media data that was discarded
     *                         belongs.
     * @param mediaLoadData    The {@link MediaLoadData} defining the data that was discarded.
     */
    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    /**
     * Called when the format of the media being consumed by a renderer changes.
     *
     * @param windowIndex           The timeline window index.
     * @param mediaPeriodId         The {@link MediaSource.MediaPeriodId} that was being read by the renderers, or
     *                              null if the reading was not associated with a specific media period.
     * @param mediaLoadData         The {@link MediaLoadData} defining the renderer consuming the format.
     */
    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    /**
     * Called when the source starts being consumed by a renderer.
     *
     * @param windowIndex    The timeline window index.
     * @param mediaPeriodId  The {@link MediaSource.MediaPeriodId} the source gives to the renderers for reading.
     */
    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

    }
}
