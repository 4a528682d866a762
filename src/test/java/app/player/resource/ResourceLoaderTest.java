package app.player.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.player.entity.PlayerParam;
import com.weldemex.cloud.stub.StubCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ResourceLoader loader(PlayerParam.Builder builder) {
        return new ResourceLoader(context, builder.setResNo("video-1").build());
    }

    @Test
    public void startPositionIsInitPosThenRememberedThenZero() {
        loader(new PlayerParam.Builder()).savePosition(42);
        assertEquals(42, loader(new PlayerParam.Builder().setRememberLastPos(true)).getStartPosition());
        assertEquals(0, loader(new PlayerParam.Builder().setRememberLastPos(true).setInitPos(0)).getStartPosition());
        assertEquals(7, loader(new PlayerParam.Builder().setInitPos(7)).getStartPosition());
        assertEquals(0, loader(new PlayerParam.Builder()).getStartPosition());
    }

    @Test
    public void subtitleMayNotClimbOutOfItsFolder() {
        ResourceLoader loader = loader(new PlayerParam.Builder());
        PlayResource byResNo = new Gson().fromJson("{\"args\": {\"playlist\": \"http://h/a.m3u8?resNo=../../x&token=t\","
                + "\"subtitles\": [{\"name\": \"a.vtt\", \"url\": \"http://h/a.vtt\"}]}}", PlayResource.class);
        assertEquals("invalid resource no in Playlist",
                assertThrows(RuntimeException.class, () -> loader.loadSubtitle(byResNo)).getMessage());
        PlayResource byName = new Gson().fromJson("{\"args\": {\"playlist\": \"http://h/a.m3u8?resNo=r1&token=t\","
                + "\"subtitles\": [{\"name\": \"../../a.vtt\", \"url\": \"http://h/a.vtt\"}]}}", PlayResource.class);
        assertEquals("invalid subtitle name",
                assertThrows(RuntimeException.class, () -> loader.loadSubtitle(byName)).getMessage());
    }

    private static void await(List<Object> out, int size) throws InterruptedException {
        for (int i = 0; i < 2000 && out.size() < size; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playlistVariantsGiveLevelsAndTheChosenDefinition() throws Exception {
        StubCloud cloud = StubCloud.start(0);
        try {
            ResourceLoader loader = loader(new PlayerParam.Builder().setDefinition(ResourceDefinition.HD));
            String master = cloud.host() + "/hls/video-1/master.m3u8";
            List<Object> out = new ArrayList<>();
            loader.resourceService.getPlaylist(master, false).subscribe(out::add);
            await(out, 1);
            loader.playResource = new Gson().fromJson("{\"args\": {\"playlist\": \"" + master + "\"}}", PlayResource.class);
            loader.loadPlaylist().subscribe(out::add);
            await(out, 2);
            @SuppressWarnings("unchecked")
            List<M3U8Item> items = (List<M3U8Item>) out.get(0);
            assertEquals(2, items.size());
            assertEquals(ResourceDefinition.SD, items.get(0).getLevel());
            assertEquals("SD.m3u8?resNo=video-1", items.get(0).getUrl());
            assertEquals(ResourceDefinition.HD, items.get(1).getLevel());
            assertEquals(cloud.host() + "/hls/video-1/HD.m3u8?resNo=video-1", ((M3U8Item) out.get(1)).getUrl());
            assertEquals(cloud.host() + "/hls/video-1/SD.m3u8?resNo=video-1", loader.getDefinitionUrls().get("SD"));
        } finally {
            cloud.stop();
        }
    }
}
