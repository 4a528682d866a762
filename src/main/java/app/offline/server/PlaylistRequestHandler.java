/*
 * Answers requests for one downloaded resource, named by resNo, so it can be played offline. After
 * a Host check, the path decides the reply: playlist text from the M3U8 service, a key file, or a
 * .ts segment found by name in the resource's download folder. A request matching none of these
 * leaves the response as the service created it.
 */
package app.offline.server;

import android.text.TextUtils;
import android.util.Log;

import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class PlaylistRequestHandler implements HttpRequestHandler {

    public M3U8FileService m3u8Service;
    public String resNo;

    public PlaylistRequestHandler(String resNo) {
        m3u8Service = new M3U8FileServiceImpl();
        this.resNo = resNo;
    }

    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws IOException {
        Header hostHeader = httpRequest.getFirstHeader("Host");
        if (hostHeader == null) {
            return;
        }
        // A Host value passes only if it is a prefix of localhost:8800, so both localhost and
        // localhost:8800 pass. Any other value leaves the response unset.
        if (!"localhost:8800".startsWith(hostHeader.getValue())) {
            return;
        }
        RequestLine line = httpRequest.getRequestLine();
        // Drops the leading slash, so /playlist.m3u8 becomes playlist.m3u8.
        String uriPath = line.getUri().substring(1);
        if (uriPath.startsWith("playlist")) {
            Log.d("flag--", "handle: ");
            M3U8Resource resource = m3u8Service.getM3U8Resource(this.resNo); //读取m3u8 文件
            // The charset passed here decides how the playlist text is turned into bytes.
            StringEntity entity = new StringEntity(resource.getOfflineContent(), "utf-8");
            entity.setContentType("application/vnd.apple.mpegurl");
            entity.setContentEncoding("utf-8");
            httpResponse.setEntity(entity);
            return;
        }
        //读取 ext_x_key 对应的 key 文件
        if (uriPath.startsWith("ext_x_key")) {
            // Skips the nine characters of ext_x_key plus one separator, so ext_x_key/aes.key
            // gives aes.key.
            String keyFileName = uriPath.substring(10);
            File resourceDirectory = new File(Utils.getDownloadDirectory(1) + "/" + resNo);
            if (!resourceDirectory.exists() && resourceDirectory.listFiles() == null) {
                throw new RuntimeException("Resource Directory is not exist");
            }

            File keyFile = null;
            // Matches only exact names among the folder's direct entries, and keyFile stays null
            // if none matches.
            for (File file : resourceDirectory.listFiles()) {
                if (keyFileName.equals(file.getName())) {
                    keyFile = file;
                    break;
                }
            }

            String content = FileIOUtils.readFile2String(keyFile);
            if (content == null) {
                Log.e("flag--", "key not exists!");
                content = "";
            }
            // No charset is given here, so the library default decides how the key text becomes
            // bytes.
            StringEntity stringEntity = new StringEntity(content);
            stringEntity.setContentType("text/html");
            stringEntity.setContentEncoding("utf-8");
            httpResponse.setEntity(stringEntity);
            return;
        }
        //播放具体ts 文件
        if (uriPath.contains("schoolId=") && uriPath.contains("fileGlobalId=")) {
            // The capture starts after the last slash, because the lookahead forbids a later one,
            // and runs up to schoolId=. For example, seg/a.ts?x=1&schoolId=7&fileGlobalId=9 gives
            // a.ts?x=1&. A path with no slash matches nothing and leads to the exception below.
            Pattern pattern = Pattern.compile("(/)(?!.*\\1)([^>]+)?schoolId=", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(uriPath);
            String segmentName = null;
            if (matcher.find()) {
                segmentName = matcher.group(2);
            }
            if (!TextUtils.isEmpty(segmentName)) {
                // Dropping the last character gives a.ts?x=1, and cutting at the first question
                // mark gives a.ts.
                String subStr = segmentName.substring(0, segmentName.length() - 1);
                String[] split = subStr.split("[?]");
                segmentName = split[0];
            } else {
                throw new RuntimeException("offline play:can not find segmentName in url");
            }
            File resourceDirectory = new File(Utils.getDownloadDirectory(1) + "/" + resNo);
            if (!resourceDirectory.exists() && resourceDirectory.listFiles() == null) {
                throw new RuntimeException("Resource Directory is not exist");
            }

            File targetFile = null;
            for (File file : resourceDirectory.listFiles()) {
                if (segmentName.equals(file.getName())) {
                    targetFile = file;
                    break;
                }
            }
            // A segment missing from the folder gets a 404 with no body.
            if (targetFile == null) {
                Log.e("playlist", "file not exists!");
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);//ts不存在
                return;
            }

            // FileEntity streams the file, and ResponseContent sets Content-Length from its size.
            FileEntity fileEntity = new FileEntity(targetFile, "video/mp2t");
            httpResponse.setEntity(fileEntity);
        }
    }
}
