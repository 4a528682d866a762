/*
 * Plays one video resource end to end inside a Robolectric test: it builds an Activity, puts a
 * ResourcePlayer in it as content view, and loads "video-1" from a StubCloud with quality,
 * watermark, fingerprint and user settings plus a listener that prints events. The test thread
 * then drives the paused main looper in 50 ms steps until a READY state is seen or 20 s of wall
 * time pass, then runs 60 more steps. The ready flag is the only state shared between the listener
 * and that loop. It then prints the position, releases the player and stops the cloud, and fails
 * only after that cleanup.
 */
package com.weldemex.cloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.entity.WatermarkLocation;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.player.view.ResourcePlayer;
import com.weldemex.cloud.stub.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The host app's part, as an app does it: an Activity holds a ResourcePlayer that plays a video
 * resource from the stand-in cloud of stubs/. Robolectric is the Android host.
 * Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Written by onPlayerStateChanged and read by the wait loop; volatile so the loop sees the
     * write whichever thread makes it.
     */
    private volatile boolean ready;

    @Test
    public void play() throws Exception {
        StubCloud cloud = StubCloud.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourcePlayer player = new ResourcePlayer(activity);
        activity.setContentView(player);

        // The token is read from the cloud's own data for the same resource number, so it matches
        // what that cloud serves for "video-1".
        player.load(new PlayerParam.Builder()
                .setDebugHost(cloud.host())
                .setResNo("video-1")
                .setToken(StubCloud.data("video-1").get("token").getAsString())
                .setDefinition(ResourceDefinition.HD)
                .setWatermarkDrawable(new ColorDrawable(0x80FFFFFF))
                .setLocation(WatermarkLocation.BOTTOM_RIGHT)
                .setFingerprint("user 7", 3000)
                .setUserId("7")
                .setUserName("example")
                .addPlayerEventListener(new PlayerEventListener() {
                    @Override
                    public void onPrepared(String data) {
                        System.out.println("onPrepared " + data);
                    }

                    @Override
                    public void onVideoPrepared(List<ResourceDefinition> definitions, Map<String, String> urls) {
                        System.out.println("onVideoPrepared " + definitions + " " + urls);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        System.out.println("onPlayerStateChanged " + playbackState);
                        // OR-ed in, so once any READY state is seen the flag stays true even if
                        // later states (buffering, ended) follow.
                        ready |= playbackState == Player.STATE_READY;
                    }

                    @Override
                    public void onError(ResourceError error) {
                        System.out.println("onError " + error.getCode() + " " + error.getMessage());
                    }
                })
                .build());

        // The main looper drives the player's clock: until READY, then three more seconds of play.
        long end = System.currentTimeMillis() + 20000;
        // The deadline is wall-clock time, separate from the looper time that idle50ms advances.
        while (!ready && System.currentTimeMillis() < end) {
            idle50ms();
        }
        // 60 steps of 50 ms give 3000 ms of looper time, the three seconds of play.
        for (int i = 0; i < 60; i++) {
            idle50ms();
        }
        System.out.println("position " + player.getCurrentPosition() + " s of " + player.getDuration() + " s");
        // Release and stop come before the check, so the not-ready case also frees the player and
        // the cloud.
        player.release();
        cloud.stop();
        if (!ready) {
            throw new AssertionError("the player did not get ready");
        }
    }

    private static void idle50ms() throws InterruptedException {
        // The main looper is paused under Robolectric: this runs only the tasks due within the
        // next 50 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The short real sleep gives background threads, such as the ones loading from the cloud,
        // wall time to post their results.
        Thread.sleep(5);
    }
}
