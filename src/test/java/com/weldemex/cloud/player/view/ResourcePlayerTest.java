package com.weldemex.cloud.player.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.offline.server.LocalProxy;
import app.player.view.WebPlayerView;

import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.entity.WatermarkLocation;

import com.google.android.exoplayer2.Player;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.utils.VideoCache;
import com.weldemex.cloud.stub.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import rx.Subscription;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResourcePlayerTest extends PlayerTestBase {

    @Test
    public void onlineVideoPlaysWithWatermarkAndFingerprint() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            player.load(param("video-1").setDefinition(ResourceDefinition.HD)
                    .setFingerprint("user-7", 2000).build());
            waitReady();
            assertTrue(events.get(0).startsWith("prepared {\"no\":\"video-1\""));
            assertTrue(has("video [SD, HD] {SD=" + cloud.host() + "/hls/video-1/SD.m3u8"));
            assertTrue(cloud.log.contains("/hls/video-1/HD.m3u8 2"));
            assertTrue(cloud.log.contains("/key/video-1 2"));
            assertTrue(cloud.log.contains("/subtitle/video-1/zh.vtt null"));
            assertEquals(View.VISIBLE, player.ivWatermark.getVisibility());
            assertEquals("user-7", player.tvFingerprint.getText().toString());
            assertTrue(VideoCache.getInstance(activity).getCacheSpace() > 20);
            int seconds = advanceUntilFingerprintShows(clock);
            assertTrue("shown after " + seconds + " s", seconds >= 10 && seconds <= 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(View.GONE, player.tvFingerprint.getVisibility());
            // A new dispatcher's first READY ends the cycle still waiting, so one cycle runs.
            Subscription waiting = player.mSubscription;
            events.clear();
            player.switchPlaylist();
            waitReady();
            assertTrue(waiting.isUnsubscribed());
            advanceUntilFingerprintShows(clock);
            // Released while shown: the fingerprint hides and never comes back.
            player.release();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(25, advanceUntilFingerprintShows(clock));
        } finally {
            RxJavaHooks.reset();
        }
    }

    private int advanceUntilFingerprintShows(TestScheduler clock) throws InterruptedException {
        Thread.sleep(100);
        int seconds = 0;
        while (player.tvFingerprint.getVisibility() != View.VISIBLE && seconds < 25) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            seconds++;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return seconds;
    }

    @Test
    public void watermarkTakesItsCornerSizeAndImage() {
        int[] corners = {Gravity.START | Gravity.TOP, Gravity.END | Gravity.TOP,
                Gravity.START | Gravity.BOTTOM, Gravity.END | Gravity.BOTTOM};
        for (WatermarkLocation location : WatermarkLocation.values()) {
            player.new PlayerEventDispatcher(param("video-1").setLocation(location).setWatermarkWidth(300).build(),
                    new PlayResource()).onPlayerStateChanged(true, Player.STATE_READY);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.ivWatermark.getLayoutParams();
            assertEquals(corners[location.ordinal()], params.gravity);
            assertEquals(200, params.width);
            assertEquals(80, params.height);
        }
        ColorDrawable drawable = new ColorDrawable(0x80FFFFFF);
        player.new PlayerEventDispatcher(param("video-1").setWatermarkWidth(300).setWatermarkHeight(120)
                .setWatermarkDrawable(drawable).build(), new PlayResource()).onPlayerStateChanged(true, Player.STATE_READY);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.ivWatermark.getLayoutParams();
        assertEquals(Gravity.END | Gravity.TOP, params.gravity);
        assertEquals(300, params.width);
        assertEquals(120, params.height);
        assertEquals(drawable, player.ivWatermark.getDrawable());
        player.new PlayerEventDispatcher(param("video-1").setWatermarkUrl(cloud.host() + "/mark.png").build(),
                new PlayResource()).onPlayerStateChanged(true, Player.STATE_READY);
        waitFor(() -> cloud.log.contains("/mark.png null"));
    }

    @Test
    public void subtitleIsShiftedByTheHeadAndPlayedFromItsFile() throws Exception {
        player.load(param("video-head").build());
        waitReady();
        File vtt = new File(Utils.getDownloadDirectory(1) + "/video-head/subtitles/en.vtt");
        String text = new String(Files.readAllBytes(vtt.toPath()), "UTF-8");
        assertTrue(text, text.contains("00:00:06.000 --> 00:00:09.000\nHello there"));
        assertEquals(Arrays.asList("/subtitle/video-head/en.vtt null"),
                cloud.log.stream().filter(l -> l.startsWith("/subtitle/")).collect(Collectors.toList()));
        waitFor(() -> has("state 4"));
        assertEquals(20, player.mResourceService.getPosition(activity, "video-head"));
    }

    @Test
    public void audioResourcePlaysItsPlaylist() {
        player.load(param("audio-1").build());
        waitReady();
        assertTrue(cloud.log.contains("/hls/audio-1/SD.m3u8 2"));
        assertNull(player.ivWatermark);
    }

    @Test
    public void documentPageTalksThroughTheBridge() {
        player.load(param("doc-1").build());
        waitFor(() -> player.mPagePlayerView != null);
        WebPlayerView page = player.mPagePlayerView;
        ShadowWebView web = shadowOf(page);
        assertEquals(cloud.host() + "/doc/doc-1/index.html?resNo=doc-1"
                + "&sdkVersion=1.0.5&sdkType=android&userId=7&userName=tester", web.getLastLoadedUrl());
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("JsBridge");
        bridge.postMessage("{\"action\": \"pagechanged\", \"data\": {\"page\": 2, \"total\": 9}}");
        bridge.postMessage("{\"action\": \"pagechanged\", \"data\": {\"page\": 3}}");
        waitFor(() -> has("page "));
        assertEquals(1, count("page "));
        assertTrue(has("page 2/9"));
        player.prevPage();
        assertEquals("javascript:(sendToPlayer({action: 'prevPage'}))", web.getLastEvaluatedJavascript());
        player.nextPage();
        assertEquals("javascript:(sendToPlayer({action: 'nextPage'}))", web.getLastEvaluatedJavascript());
        player.setCurrentPage(4);
        assertEquals("javascript:(sendToPlayer({action: 'setCurrentPage', data: 3}))", web.getLastEvaluatedJavascript());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            player.setCurrentPage(2);
            assertEquals("javascript:(sendToPlayer({action: 'setCurrentPage', data: 1}))", web.getLastLoadedUrl());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        player.release();
        assertEquals(-1, player.indexOfChild(page));
        assertNull(web.getJavascriptInterface("JsBridge"));
    }

    @Test
    public void pptResourceOpensItsPage() {
        player.load(param("ppt-1").build());
        waitFor(() -> player.mPagePlayerView != null);
        assertTrue(shadowOf(player.mPagePlayerView).getLastLoadedUrl().contains("/doc/ppt-1/"));
    }

    @Test
    public void localFilePlaysThroughLocalUri() throws Exception {
        File file = new File(activity.getCacheDir(), "local.aac");
        Files.write(file.toPath(), StubCloud.adts(3));
        player.load(new PlayerParam.Builder().setLocalUri(file.toURI().toString())
                .addPlayerEventListener(listener).build());
        waitReady();
        assertTrue(events.toString().contains("prepared {\"watermarkWidth\":0"));
        assertTrue(events.toString().contains("\"localUri\":\"" + file.toURI()));
    }

    @Test
    public void offlineResourcePlaysThroughTheLocalProxy() throws Exception {
        String resNo = "offline-1";
        File dir = new File(Utils.getDownloadDirectory(1), resNo);
        new File(dir, "subtitles").mkdirs();
        Files.write(new File(dir, "k.key").toPath(), StubCloud.key("video-1"));
        Files.write(new File(dir, "s0.aac").toPath(), StubCloud.segment("video-1", 0, 4));
        FileIOUtils.writeFileFromString(new File(dir, "subtitles/zh.vtt"), "WEBVTT\n\n00:01.000 --> 00:02.000\nhi\n");
        FileIOUtils.writeFileFromString(new File(dir, "index.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://localhost:8800/ext_x_key/k.key\",IV=0x0\n"
                + "#EXTINF:4.0,\nhttp://localhost:8800/ts/s0.aac?schoolId=1&fileGlobalId=2\n#EXT-X-ENDLIST\n");
        player.load(param("video-1").setResNo(resNo).build());
        assertTrue(events.get(0).startsWith("prepared {\"no\":\"offline-1\",\"offlineContent\":\"#EXTM3U"));
        waitReady();
        player.pause();
        assertTrue(LocalProxy.getInstance().server.paused);
        player.play();
        assertFalse(LocalProxy.getInstance().server.paused);
        player.release();
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8800));
        }
    }

    @Test
    public void controlsActOnThePlayerInSeconds() {
        player.load(param("video-1").build());
        waitReady();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        player.seekTo(12);
        player.setSpeed(1.5f);
        waitFor(() -> player.getCurrentPosition() >= 12);
        assertEquals(30, player.getDuration());
        assertTrue(player.getBufferedPosition() >= 12);
        assertEquals(1.5f, player.mMediaPlayerView.exoPlayer.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void switchDefinitionPlaysItsUrl() {
        player.load(param("video-1").build());
        waitReady();
        assertFalse(cloud.log.contains("/hls/video-1/HD.m3u8 2"));
        player.switchDefinition(ResourceDefinition.HD);
        waitFor(() -> cloud.log.contains("/hls/video-1/HD.m3u8 2"));
    }

    @Test
    public void switchPlaylistPlaysTheFollowResource() {
        player.load(param("video-1").build());
        waitReady();
        events.clear();
        player.seekTo(8);
        waitReady();
        events.clear();
        player.switchPlaylist();
        waitFor(() -> has("switched audio") && has("state 3"));
        assertTrue(cloud.log.contains("/hls/audio-1/SD.m3u8 2"));
        assertTrue(has("video [SD] {SD=" + cloud.host() + "/hls/audio-1/SD.m3u8"));
        assertTrue(player.getCurrentPosition() >= 8);
        player.release();
        player.load(param("video-head").build());
        waitFor(() -> player.mPresenter.playResource != null);
        player.switchPlaylist();
        assertEquals("不支持音视频切换", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseSavesThePositionThatRememberLastPosResumes() {
        player.load(param("video-1").build());
        waitReady();
        player.seekTo(8);
        waitFor(() -> player.getCurrentPosition() >= 8);
        player.release();
        events.clear();
        player.load(param("video-1").setRememberLastPos(true).build());
        waitFor(() -> has("video "));
        assertEquals(8, player.getCurrentPosition());
        waitReady();
        // release() emptied the cache; the next playback fills a new one.
        assertTrue(VideoCache.getInstance(activity).getCacheSpace() > 20);
        player.release();
        events.clear();
        player.load(param("video-1").setRememberLastPos(true).setInitPos(0).build());
        waitFor(() -> has("video "));
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void playApiErrorReachesOnError() {
        player.load(param("video-1").setToken("wrong").build());
        waitFor(() -> !errors.isEmpty());
        assertEquals(40301, errors.get(0).getCode());
        assertEquals("invalid token", errors.get(0).getMessage());
    }

    @Test
    public void refusedKeyIsRetriedOnceWithTheVersionToggled() throws Exception {
        player.load(param("video-locked").build());
        waitFor(() -> count("error 1025") >= 2);
        // A late error of the released first player may be the second 1025, so wait for the
        // retried load's own player error; any error still due then would retry again after
        // release() below.
        waitFor(() -> player.mMediaPlayerView != null && player.mMediaPlayerView.exoPlayer.getPlayerError() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(2, 1), versions);
        assertTrue(cloud.log.contains("/key/video-locked 2"));
        player.release();
        versions.clear();
        events.clear();
        player.load(param("video-locked-v1").build());
        waitFor(() -> count("error 1025") >= 2 && versions.size() >= 2);
        assertEquals(Arrays.asList(2, 2), versions);
        assertTrue(cloud.log.contains("/key/video-locked-v1 1"));
    }

    @Test
    public void emptyParamShowsToastAndLoadsNothing() {
        player.load(new PlayerParam.Builder().addPlayerEventListener(listener).build());
        assertEquals("播放器参数不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player.getChildCount());
        assertTrue(events.isEmpty());
    }
}
