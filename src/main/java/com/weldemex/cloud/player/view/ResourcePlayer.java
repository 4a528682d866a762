/*
 * A FrameLayout that plays one resource chosen by load(): a local URI, a cached M3U8 served
 * through LocalProxy, or a resource fetched by ResourceLoader and routed by type to an
 * ExoPlayerView (video, audio) or a WebPlayerView (PPT, document). load() must run before
 * switchPlaylist(), switchDefinition() and release(), since they use mPresenter without a null
 * check. Video and local playback events pass through a PlayerEventDispatcher, which adds the
 * watermark and moving fingerprint on the first ready state, saves the position at the end and
 * reloads once in the other API version on error code 1025. The API version stored through
 * ResourceService is shared state read by the online, offline, audio and definition prepare calls.
 * release() tears down the views, the fingerprint cycle, the proxy and the video cache.
 */
package com.weldemex.cloud.player.view;

import app.offline.server.LocalProxy;
import app.player.resource.ResourceLoader;
import app.player.view.ExoPlayerView;
import app.player.view.SubtitleSubscriber;
import app.player.view.WebPlayerView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.weldemex.cloud.core.biz.ResourceService;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.core.http.SubscriberProcessor;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.player.R;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.entity.WatermarkLocation;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.player.utils.Const;
import com.weldemex.cloud.player.utils.VideoCache;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResourcePlayer extends FrameLayout implements PlayerControl {

    /**
     * Created anew by each load() and by the local-URI path; it holds the param whose listener
     * receives events, plus the start position, definitions and follow token.
     */
    public ResourceLoader mPresenter;

    public ExoPlayerView mMediaPlayerView;

    public WebPlayerView mPagePlayerView;

    public Context mContext;

    /**
     * Kept so the retry in PlayerEventDispatcher.onError can call load() again with the same
     * parameters; null until the first load().
     */
    public PlayerParam mParam;

    /**
     * Set by switchPlaylist() so initVideoView keeps the running player instead of calling
     * initPlayer again; only load() and initLocalResourceView clear it.
     */
    public boolean isSwitchPlaylist = false;

    /**
     * Guards the decode retry: onError retries only while this is false; it is set true after the
     * retried load() and cleared by release().
     */
    public boolean isTryLoadResource;

    /**
     * Stores the API version per Context; getApiVersion() reads it back for each prepare call.
     */
    public ResourceService mResourceService = new ResourceServiceImpl();

    public ImageView ivWatermark;

    public TextView tvFingerprint;

    /**
     * The pending delay of the fingerprint cycle; it is replaced on each cycle and unsubscribed by
     * release().
     */
    public Subscription mSubscription;

    /**
     * The last scheduled hide task, kept so release() can remove it from tvFingerprint's queue
     * before it starts another cycle.
     */
    public Runnable hideFingerprint;

    public ResourcePlayer(@NonNull Context context) {
        this(context,null);
    }

    public ResourcePlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ResourcePlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mParam = null;
        // Each new instance resets the stored API version to 2, so a version switched by an
        // earlier retry does not carry over.
        mResourceService.saveApiVersion(getContext(), 2);
    }

    /**
     * Checks by identity, so a player view that was removed from this layout is added back by
     * initAudio.
     */
    private boolean isContainView(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    private void playLocalResourceOnline(PlayerParam param) {
        // Local files pass version 0 to prepareSources instead of the stored API version.
        initLocalResourceView(param);
        mMediaPlayerView.prepareSources(0, param.getLocalUri());
    }

    private PlayerEventListener initLocalResourceView(PlayerParam param) {
        // isSwitchPlaylist is cleared just before the check below, so this path always calls
        // initPlayer.
        mPresenter = new ResourceLoader(mContext, param);
        isSwitchPlaylist = false;
        if (mMediaPlayerView == null) {
            mMediaPlayerView = new ExoPlayerView(mContext);
            addView(mMediaPlayerView);
        }
        // A null resource means the dispatcher never adds the watermark or fingerprint for local
        // files.
        PlayerEventDispatcher listener = new PlayerEventDispatcher(param,null);
        mMediaPlayerView.eventListener = listener;
        if (!isSwitchPlaylist) {
            mMediaPlayerView.initPlayer(mPresenter.getStartPosition());
            isSwitchPlaylist = false;
        }
        // Reports the param itself as JSON, where the other paths report the fetched or cached
        // resource.
        mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(param));
        return listener;
    }

    /**
     * Shared by online, offline and playlist-switch playback: reuses the existing player view,
     * installs a fresh dispatcher whose started flag begins false, and initializes the player at
     * the presenter's start position unless a playlist switch is in progress.
     */
    private PlayerEventListener initVideoView(PlayResource resource, PlayerParam param) {
        if (mMediaPlayerView == null) {
            mMediaPlayerView =  new ExoPlayerView(mContext);
            addView(mMediaPlayerView);
        }
        PlayerEventDispatcher listener = new PlayerEventDispatcher(param, resource);
        mMediaPlayerView.eventListener = listener;
        if (!isSwitchPlaylist) {
            mMediaPlayerView.initPlayer(mPresenter.getStartPosition());
            isSwitchPlaylist = false;
        }
        return listener;
    }

    private void playOnline(PlayResource resource, PlayerParam param) {

        PlayerEventListener listener = initVideoView(resource, param);

        // Runs for each M3U8Item the presenter emits; the listener receives the definitions first,
        // so they can be listed before the stream is prepared.
        mPresenter.loadPlaylist().subscribe(new PlaylistObserver() {

            @Override
            public void onNext(M3U8Item item) {
                listener.onVideoPrepared(
                        mPresenter.definitions,
                        mPresenter.getDefinitionUrls());
                List<PlayResource.Subtitle> subtitles = resource.getArgs().getSubtitles();
                // Example: head length 30 and length 600 give end 630, the bound passed along with
                // the subtitle.
                long start = resource.getArgs().getHeadLength();
                long end = start + resource.getArgs().getLength();
                // With a positive head length the subtitles are fetched through loadSubtitle and
                // handed to SubtitleSubscriber on the main thread, which gets this observer to
                // reach the player; otherwise only the first subtitle URL is prepared directly
                // with the stream.
                if (subtitles != null && subtitles.size() > 0 && resource.getArgs().getHeadLength() > 0) {
                    mPresenter.loadSubtitle(resource)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SubtitleSubscriber(this, item, end));
                } else if (subtitles != null && subtitles.size() > 0) {
                    mMediaPlayerView.prepareWithSubtitle(
                            getApiVersion(),
                            item.getUrl(),
                            subtitles.get(0).getUrl(),
                            end
                    );
                } else {
                    mMediaPlayerView.prepareSources(getApiVersion(), item.getUrl());
                }
            }
        });
    }

    /**
     * Cached resources play from a playlist URL on the local proxy, with an optional subtitle file
     * taken from the resource's download folder.
     */
    private void playOffline(M3U8Resource resource, PlayerParam param) {
        // Cached resources are served through the local proxy
        LocalProxy.getInstance().requestStart(resource.getNo());
        // A blank PlayResource is passed so the dispatcher sees a non-null resource and shows the
        // watermark and fingerprint for cached playback too.
        initVideoView(new PlayResource(), param);
        // The playlist is requested from the local proxy by resource number, so requestStart has
        // to come first.
        String url = "http://localhost:8800/playlist/" + resource.getNo() + ".m3u8";
        File subtitleFile = null;
        File subFolder = new File(Utils.getDownloadDirectory(1) + "/" + resource.getNo() + "/subtitles");
        if (subFolder.exists()) {
            // The last non-null entry wins; File.listFiles gives no ordering, so with several
            // files the chosen subtitle is not fixed.
            for (File file : subFolder.listFiles()) {
                if (file != null) {
                    subtitleFile = file;
                }
            }
        }
        if (subtitleFile!= null) {
            // Offline subtitles get an end of 0, unlike the online end computed from head length
            // and length.
            mMediaPlayerView.prepareWithSubtitle(getApiVersion(), url, subtitleFile.getAbsolutePath(), 0);
        } else {
            mMediaPlayerView.prepareSources(getApiVersion(), url);
        }

    }

    /**
     * Audio uses the caller's listener directly rather than a dispatcher, so no watermark,
     * fingerprint, end-of-play save or 1025 retry happens, and it starts at param.getInitPos()
     * instead of the presenter's start position.
     */
    private void initAudio(PlayResource resource, PlayerParam param) {
        if (mMediaPlayerView == null) {
            mMediaPlayerView = new ExoPlayerView(mContext);
        }
        if (!isContainView(mMediaPlayerView)) {
            addView(mMediaPlayerView);
        }
        mMediaPlayerView.eventListener = param.getPlayerEventListener();
        mMediaPlayerView.initPlayer(param.getInitPos());
        mMediaPlayerView.prepareSources(getApiVersion(), resource.getArgs().getPlaylist());
    }

    /**
     * A new page view is created per call and added after start(); release() removes it and
     * releases its bridge.
     */
    private void initDocument(PlayResource resource, PlayerParam param) {
        mPagePlayerView = new WebPlayerView(mContext);
        mPagePlayerView.listener = param.getPlayerEventListener();
        mPagePlayerView.buildUrl(resource.getArgs().getWebViewUrl(), param.getUserId(), param.getUserName());
        mPagePlayerView.start();
        addView(mPagePlayerView);
    }

    /**
     * Read fresh each time, so a version saved by load() or switchEncryptionMode() takes effect on
     * the next prepare.
     */
    public final int getApiVersion() {
        return mResourceService.getApiVersion(mContext);
    }

    /**
     * Creates the image view once and reuses it; bringToFront keeps it above the player view added
     * earlier.
     */
    private void addWatermark(PlayerParam param, PlayResource resource) {
        if (ivWatermark == null) {
            ivWatermark = new ImageView(mContext);
            ivWatermark.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(ivWatermark);
        }
        ivWatermark.setVisibility(VISIBLE);
        ivWatermark.bringToFront();
        // The cast holds because addView in a FrameLayout gives the child
        // FrameLayout.LayoutParams.
        LayoutParams layoutParams = (LayoutParams) ivWatermark.getLayoutParams();
        // Both dimensions must be positive to be used; width 200 with height 0 falls back to both
        // Const sizes.
        if (param.getWatermarkWidth() > 0 && param.getWatermarkHeight() > 0) {
            layoutParams.width = param.getWatermarkWidth();
            layoutParams.height = param.getWatermarkHeight();
        } else {
            layoutParams.width = Const.WATERMARK_WIDTH;
            layoutParams.height = Const.WATERMARK_HEIGHT;
        }
        layoutParams.gravity = getLocation(param.getLocation());
        // A non-empty URL takes precedence over the drawable.
        if (!TextUtils.isEmpty(param.getWatermarkUrl())) {
            Glide.with(mContext).load(param.getWatermarkUrl()).into(ivWatermark);
        } else {
            ivWatermark.setImageDrawable(param.getWatermarkDrawable());
        }
        ivWatermark.setLayoutParams(layoutParams);
    }

    /**
     * Null and any value not listed, such as a top-right location, map to the top-right corner.
     */
    private int getLocation(WatermarkLocation location) {
        if (location != null) {
            switch (location) {
                case TOP_LEFT:
                    return Gravity.START | Gravity.TOP;
                case BOTTOM_LEFT:
                    return Gravity.START | Gravity.BOTTOM;
                case BOTTOM_RIGHT:
                    return Gravity.END | Gravity.BOTTOM;
            }
        }
        return Gravity.END | Gravity.TOP;
    }

    private void addFingerprint(PlayerParam param) {
        // The view is built once, so a later load() with another fingerprint name keeps the first
        // text.
        if (tvFingerprint == null) {
            tvFingerprint = new TextView(mContext);
            tvFingerprint.setText(param.getFingerprintName());
            tvFingerprint.setTextColor(getResources().getColor(android.R.color.white));
            tvFingerprint.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.es_finger_print));
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            tvFingerprint.setLayoutParams(layoutParams);
            tvFingerprint.setBackgroundColor(mContext.getResources().getColor(R.color.es_fingerprint_bg));
            tvFingerprint.setVisibility(GONE);
            addView(tvFingerprint);
        }
        // Without a name the hidden view is added but no cycle starts.
        if (param.getFingerprintName() != null) {
            showFingerprint(tvFingerprint, param.getFingerprintShowUpTime());
        }
    }

    private void showFingerprint(TextView fingerprint, int showUpTime) {
        // Each cycle waits 10 to 20 seconds, shows the fingerprint for showUpTime milliseconds,
        // hides it and schedules the next cycle; a cycle still waiting is unsubscribed first, so
        // only one runs and release() can stop it.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The cast truncates, so each wait is a whole number of seconds from 10 to 19.
        mSubscription = Observable.just(true)
                .subscribeOn(Schedulers.io())
                .delay((long) (10 + Math.random() * 10), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SubscriberProcessor<Boolean>() {

                    @Override
                    public void onNext(Boolean aBoolean) {
                        showAtRandomPosition();
                    }

                    private void showAtRandomPosition() {
                        // Example: a 1080-pixel-wide parent and a 200-pixel-wide text give an X
                        // from 0 up to 880, keeping the text inside the parent.
                        int parentWidth = ((ViewGroup) fingerprint.getParent()).getWidth();
                        int parentHeight = ((ViewGroup) fingerprint.getParent()).getHeight();
                        float randomX = (float) (Math.random() * (parentWidth - fingerprint.getWidth()));
                        float randomY = (float) (Math.random() * (parentHeight - fingerprint.getHeight()));
                        fingerprint.setX(randomX);
                        fingerprint.setY(randomY);
                        fingerprint.setVisibility(VISIBLE);
                        // showUpTime is used as milliseconds; storing the runnable lets release()
                        // cancel the hide and with it the next cycle.
                        fingerprint.postDelayed(hideFingerprint = ()-> {
                            fingerprint.setVisibility(GONE);
                            showFingerprint(fingerprint, showUpTime);
                        }, showUpTime);
                    }
                });
    }

    /**
     * Toggles the stored version: 2 becomes 1 and any other value becomes 2.
     */
    private void switchEncryptionMode() {
        int version = mResourceService.getApiVersion(getContext());
        mResourceService.saveApiVersion(getContext(), version == 2 ?
                1 : 2);
    }

    /**
     * Entry point: a local URI skips the resNo check and the cache; otherwise a cached
     * M3U8Resource is played offline, and only on a cache miss is the resource fetched.
     */
    public void load(PlayerParam param) {
        mParam = param;
        // 本地视频优先
        if(param != null && !TextUtils.isEmpty(param.getLocalUri())){
            playLocalResourceOnline(param);
            return;
        }
        // resNo为空时 提示参数不能为空
        if (param == null || TextUtils.isEmpty(param.getResNo())) {
            Toast.makeText(mContext, "播放器参数不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        mPresenter = new ResourceLoader(mContext, param);
        isSwitchPlaylist = false;
        // The presenter is replaced before the cache check, so the previous presenter's state is
        // dropped.
        M3U8Resource resource = mPresenter.checkIsCache(param.getResNo());
        if (resource != null) {
            mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(resource));
            playOffline(resource, param);
        } else {
            mPresenter.loadPlayResource()
                .subscribe(new SubscriberProcessor<PlayResource>() {

                    public void onError(ResourceError e) {
                        mPresenter.playerParam.getPlayerEventListener().onError(e);
                    }

                    public void onNext(PlayResource playResource) {
                        mPresenter.playerParam.getPlayerEventListener().onPrepared(new Gson().toJson(playResource));
                        // The server's version is saved before dispatching, so the prepare calls
                        // below use it through getApiVersion().
                        mPresenter.saveApiVersion(playResource.getVersion());
                        switch (playResource.getType()) {
                            case VIDEO: {
                                playOnline(playResource, param);
                                break;
                            }
                            case AUDIO: {
                                initAudio(playResource, param);
                                break;
                            }
                            case PPT:
                            case DOCUMENT: {
                                initDocument(playResource, param);
                                break;
                            }
                            // Unknown types are reported through onPrepared but nothing is played.
                            default: {
                                break;
                            }
                        }
                    }
                });
        }
    }

    @Override
    public void play() {
        if (mMediaPlayerView != null) {
            mMediaPlayerView.setPlayerState(true);
        }
        // The proxy server exists only while offline playback has started it, hence the null
        // check; resuming it keeps it in step with the player.
        LocalProxy localProxy = LocalProxy.getInstance();
        if (localProxy.server != null) {
            localProxy.server.setPaused(false);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayerView != null) {
            if (mMediaPlayerView.isPlaying()) {
                mMediaPlayerView.setPlayerState(false);
            }
        }
        LocalProxy localProxy = LocalProxy.getInstance();
        if (localProxy.server != null) {
            localProxy.server.setPaused(true);
        }
    }

    @Override
    public void seekTo(int second) {
        if (mMediaPlayerView != null) {
            // Seconds in, milliseconds to the player: 90 becomes 90000.
            mMediaPlayerView.seekTo(second * 1000);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (mMediaPlayerView != null) {
            mMediaPlayerView.setSpeed(speed);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Integer division truncates: 12999 ms reads as 12 seconds.
        return mMediaPlayerView != null ? mMediaPlayerView.getCurrentPosition() / 1000 : 0;
    }

    @Override
    public long getBufferedPosition() {
        return mMediaPlayerView != null ? mMediaPlayerView.getBufferPosition() / 1000 : 0;
    }

    @Override
    public long getDuration() {
        return mMediaPlayerView != null ? mMediaPlayerView.getDuration() / 1000 : 0;
    }

    /**
     * Only possible when the presenter holds a follow token; mPresenter must already exist from
     * load(), or this throws.
     */
    @Override
    public void switchPlaylist() {
        if (mPresenter.followToken != null) {
            isSwitchPlaylist = true;
            // playOnline reuses the running player because the flag is now set, and the listener
            // hears onSwitchPlaylistPrepared after the new stream was requested.
            mPresenter.loadPlayResourceByFollowToken()
                .subscribe(new SubscriberProcessor<PlayResource>() {

                    public void onError(ResourceError e) {
                        mPresenter.playerParam.getPlayerEventListener().onError(e);
                    }

                    public void onNext(PlayResource playResource) {
                        playOnline(playResource, mPresenter.playerParam);
                        mPresenter.playerParam.getPlayerEventListener()
                            .onSwitchPlaylistPrepared(playResource.getArgs().getPlaylistType());
                    }
                });
        } else {
            Toast.makeText(mContext, "不支持音视频切换", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void switchDefinition(ResourceDefinition definition) {
        // A definition with no URL, or an empty one, leaves the current stream playing.
        String url = mPresenter.definitionUrls.get(definition);
        if (!TextUtils.isEmpty(url)) {
            mMediaPlayerView.prepareSources(getApiVersion(), url);
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayerView != null && mMediaPlayerView.isPlaying();
    }

    @Override
    public void prevPage() {
        if (mPagePlayerView != null) {
            // Page commands go to the page script; with no page view they do nothing.
            mPagePlayerView.evaluateScript("javascript:(sendToPlayer({action: 'prevPage'}))");
        }
    }

    @Override
    public void nextPage() {
        if (mPagePlayerView != null) {
            mPagePlayerView.evaluateScript("javascript:(sendToPlayer({action: 'nextPage'}))");
        }
    }

    @Override
    public void setCurrentPage(int page) {
        if (mPagePlayerView != null) {
            // Callers count pages from 1, the page view from 0: page 1 becomes 0.
            mPagePlayerView.setCurrentPage(page - 1);
        }
    }

    @Override
    public void release() {
        if (mMediaPlayerView != null) {
            // The position is saved before the player is released and the reference cleared, since
            // it can't be read afterwards.
            mPresenter.savePosition((int) (mMediaPlayerView.getCurrentPosition() / 1000));
            removeView(mMediaPlayerView);
            if (mMediaPlayerView.exoPlayer != null) {
                mMediaPlayerView.exoPlayer.release();
            }
            mMediaPlayerView = null;
        }
        if (mPagePlayerView != null) {
            removeView(mPagePlayerView);
            mPagePlayerView.releaseBridge();
            mPagePlayerView = null;
        }
        if (ivWatermark != null) {
            // The watermark is only hidden, so the next addWatermark reuses the same view.
            ivWatermark.setVisibility(GONE);
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (tvFingerprint != null) {
            // Removing the pending hide stops it from scheduling another cycle after the
            // subscription is gone.
            tvFingerprint.removeCallbacks(hideFingerprint);
            tvFingerprint.setVisibility(GONE);
        }
        // Resetting lets a later load get its own retry.
        isTryLoadResource = false;
        LocalProxy.getInstance().requestRelease();
        VideoCache.clear(mContext);
    }
    
    /**
     * The subscriber of the chosen M3U8Item in playOnline; SubtitleSubscriber reaches the player
     * through resourcePlayer.
     */
    public abstract class PlaylistObserver extends SubscriberProcessor<M3U8Item> {
        /**
         * Gives subscribers built with this observer a handle on the outer player.
         */
        public final ResourcePlayer resourcePlayer = ResourcePlayer.this;
    }

    /**
     * Wraps the caller's listener for video and local playback, forwarding every event after its
     * own handling.
     */
    public final class PlayerEventDispatcher implements PlayerEventListener {

        public PlayerEventListener listener;

        public boolean started;

        public PlayerParam param;

        public PlayResource resource;

        public PlayerEventDispatcher(PlayerParam param, PlayResource resource) {
            // A missing listener fails at construction, since every forward below dereferences it.
            if (param.getPlayerEventListener() != null) {
                this.listener = param.getPlayerEventListener();
                this.param = param;
                this.resource = resource;
            } else {
                throw new RuntimeException("PlayerEventListener cannot null ！");
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // started belongs to this dispatcher, so the overlays are added once per prepared
            // stream.
            if (playbackState == Player.STATE_READY && !started) {
                if (resource != null) {
                    addWatermark(param, resource);
                    addFingerprint(param);
                }
                started = true;
            }
            if (playbackState == Player.STATE_ENDED) {
                // Saving at the end records the final position through the presenter.
                mPresenter.savePosition((int) (mMediaPlayerView.getCurrentPosition() / 1000));
            }
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onVideoPrepared(List<ResourceDefinition> definitionList, Map<String, String> videoSource) {
            listener.onVideoPrepared(definitionList, videoSource);
        }

        @Override
        public void onError(ResourceError error) {
            listener.onError(error);
            // Decryption failed: retry once with the other encryption mode
            if (!isTryLoadResource && error != null && error.getCode() == 1025) {
                Log.e("ENCRYPT_DATA_ERROR", "解码失败");
                release();
                switchEncryptionMode();
                load(mParam);
                isTryLoadResource = true;
            }
        }
    }

}
