package com.weldemex.cloud.player.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.weldemex.cloud.stub.StubCloud;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A ResourcePlayer in an Activity, as an app embeds it, against the stand-in cloud; the listener
 * records every event as text.
 */
public abstract class PlayerTestBase {

    public static StubCloud cloud;

    public Activity activity;
    public ResourcePlayer player;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<ResourceError> errors = new CopyOnWriteArrayList<>();
    public final List<Integer> versions = new CopyOnWriteArrayList<>();

    public final PlayerEventListener listener = new PlayerEventListener() {
        @Override
        public void onError(ResourceError error) {
            errors.add(error);
            events.add("error " + error.getCode());
        }

        @Override
        public void onPrepared(String data) {
            events.add("prepared " + data);
            versions.add(player.getApiVersion());
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            events.add("state " + playbackState);
        }

        @Override
        public void onVideoPrepared(List<ResourceDefinition> definitionList, Map<String, String> videoSource) {
            events.add("video " + definitionList + " " + videoSource);
        }

        @Override
        public void onPageChanged(int pageNum, int total) {
            events.add("page " + pageNum + "/" + total);
        }

        @Override
        public void onSwitchPlaylistPrepared(String data) {
            events.add("switched " + data);
        }
    };

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = StubCloud.start(0);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void setUpPlayer() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new ResourcePlayer(activity);
        cloud.log.clear();
        activity.setContentView(player);
    }

    @After
    public void releasePlayer() {
        player.release();
    }

    public PlayerParam.Builder param(String resNo) {
        return new PlayerParam.Builder()
                .setResNo(resNo)
                .setToken(StubCloud.data(resNo).get("token").getAsString())
                .setDebugHost(cloud.host())
                .setUserId("7")
                .setUserName("tester")
                .addPlayerEventListener(listener);
    }

    public boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    public long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    /**
     * Drives the main looper, and with it the player's clock, until the condition holds; bounded
     * in real time.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out; events: " + events, condition.getAsBoolean());
    }

    public void waitReady() {
        waitFor(() -> has("state 3"));
    }
}
