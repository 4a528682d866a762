package app.offline.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRequestHandlerTest {

    private HttpResponse get(String host, String uri) throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("GET", uri);
        request.addHeader("Host", host);
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        new PlaylistRequestHandler("res-9").handle(request, response, null);
        return response;
    }

    @Test
    public void routesPlaylistKeyAndSegmentsOfItsResourceOnly() throws Exception {
        File dir = new File(Utils.getDownloadDirectory(1), "res-9");
        dir.mkdirs();
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (i * 17 + 128);
        }
        Files.write(new File(dir, "k.key").toPath(), key);
        Files.write(new File(dir, "s1.ts").toPath(), new byte[]{1, 2, 3});
        FileIOUtils.writeFileFromString(new File(dir, "index.m3u8"), "#EXTM3U\n");

        assertNull(get("example.com", "/playlist/res-9.m3u8").getEntity());
        assertEquals("#EXTM3U\n", EntityUtils.toString(get("localhost:8800", "/playlist/res-9.m3u8").getEntity()));
        assertArrayEquals(key, EntityUtils.toByteArray(get("localhost:8800", "/ext_x_key/k.key").getEntity()));
        assertArrayEquals(new byte[]{1, 2, 3}, EntityUtils.toByteArray(
                get("localhost:8800", "/a/b/s1.ts?schoolId=5&fileGlobalId=6").getEntity()));
        assertEquals(404, get("localhost:8800", "/a/s2.ts?schoolId=5&fileGlobalId=6").getStatusLine().getStatusCode());
    }
}
