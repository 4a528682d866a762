/*
 * Talks to the play API: it builds the /api/play query from the host and URL-encoded parameters,
 * fetches it with httpGet and reads the JSON into PlayResource with Gson, and fetches master
 * playlists and parses them into M3U8Items. Network work is deferred by fromCallable until
 * subscription, so errors from httpGet, toResourceError or Gson reach subscribers through onError.
 * Positions and the API version live in one private SharedPreferences file. The mutable host is
 * read at subscription time, not when the Observable is built.
 */
package com.weldemex.cloud.core.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.entity.ResourceError;
import com.weldemex.cloud.core.utils.WebvttParser;
import com.weldemex.cloud.player.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

public class ResourceServiceImpl implements ResourceService {

    public static final String DEFAULT_HOST = "https://cloud.weldemex.com";

    static final String PREFS_NAME = "weldemex_player";
    static final String KEY_POSITION_PREFIX = "position_";
    static final String KEY_API_VERSION = "api_version";
    static final int DEFAULT_API_VERSION = 2;

    private static final int TIMEOUT_MS = 15000;
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    /**
     * The NAME must follow ':' or ',', so an attribute such as VIDEO-NAME does not match; e.g.
     * #EXT-X-STREAM-INF:BANDWIDTH=800000,NAME="HD" gives HD.
     */
    private static final Pattern NAME_ATTRIBUTE = Pattern.compile("[:,]\\s*NAME=\"([^\"]*)\"");

    /**
     * Kept without a trailing slash, so host + "/api/play" has exactly one slash.
     */
    public String host = DEFAULT_HOST;

    public ResourceServiceImpl() {
    }

    @Override
    public void setHost(String host) {
        String value = host == null ? "" : host.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        this.host = value;
    }

    @Override
    public Observable<PlayResource> getPlayResource(String resNo, String token, String userId, String userName) {
        return Observable.fromCallable(() -> {
            // Built inside the callable, so a setHost between building and subscribing changes the
            // URL; encode turns a null parameter into an empty value rather than dropping it.
            String url = host + "/api/play?resNo=" + encode(resNo)
                    + "&token=" + encode(token)
                    + "&userId=" + encode(userId)
                    + "&userName=" + encode(userName);
            PlayResource resource = new Gson().fromJson(httpGet(url), PlayResource.class);
            // Gson gives null for an empty body, reported as code -1.
            if (resource == null) {
                throw new ResourceError(-1, "empty play resource", null);
            }
            return resource;
        }).compose(Utils.switch2Main());
    }

    @Override
    public Observable<List<M3U8Item>> getPlaylist(String url, boolean absolute) {
        // Parsing runs inside the callable too, so a URL that cannot be resolved arrives as
        // onError.
        return Observable.fromCallable(() -> parsePlaylist(url, httpGet(url), absolute))
                .compose(Utils.switch2Main());
    }

    @Override
    public int getPosition(Context context, String resNo) {
        // The key is the prefix plus resNo, e.g. "position_video-1"; a null resNo gives
        // "position_null".
        return prefs(context).getInt(KEY_POSITION_PREFIX + resNo, 0);
    }

    @Override
    public void savePosition(Context context, String resNo, int seconds) {
        // commit() rather than apply(): the value may be read back at once.
        prefs(context).edit().putInt(KEY_POSITION_PREFIX + resNo, seconds).commit();
    }

    @Override
    public int getApiVersion(Context context) {
        return prefs(context).getInt(KEY_API_VERSION, DEFAULT_API_VERSION);
    }

    @Override
    public void saveApiVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_API_VERSION, version).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * One item per #EXT-X-STREAM-INF line: its NAME attribute gives the level and the next
     * non-empty, non-tag line the URL. A variant whose NAME is missing or not a known level is
     * skipped, so one odd variant does not lose the others.
     */
    static List<M3U8Item> parsePlaylist(String url, String text, boolean absolute) throws IOException {
        List<M3U8Item> items = new ArrayList<>();
        // Accepts CRLF, CR and LF endings; split drops trailing empty strings.
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith(STREAM_INF)) {
                continue;
            }
            String uri = null;
            int next = i + 1;
            // Skips blank lines and other tags between the stream tag and its URI.
            for (; next < lines.length; next++) {
                String candidate = lines[next].trim();
                if (!candidate.isEmpty() && !candidate.startsWith("#")) {
                    uri = candidate;
                    break;
                }
            }
            ResourceDefinition level = levelOf(line);
            // When skipped, i is not advanced; the URI line is then seen by the outer loop but
            // ignored, as it does not start with the tag.
            if (uri == null || level == null) {
                continue;
            }
            // Together with the loop's i++, this moves past the URI line just used.
            i = next;
            items.add(new M3U8Item(level, absolute ? new URL(new URL(url), uri).toString() : uri));
        }
        return items;
    }

    private static ResourceDefinition levelOf(String streamInf) {
        Matcher m = NAME_ATTRIBUTE.matcher(streamInf);
        if (!m.find()) {
            return null;
        }
        try {
            // valueOf is case-sensitive: "HD" and " HD " match, while "hd" is skipped.
            return ResourceDefinition.valueOf(m.group(1).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * GETs url and returns the body as UTF-8 text. A non-2xx status is thrown as a ResourceError:
     * from the body's {"code", "message", "traceId"} when it is such JSON, else with the status as
     * code and the response message (or the body) as message. Shared with CommonServiceImpl.
     */
    static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Only 2xx is success; 3xx and above take the error path.
            if (status >= 200 && status < 300) {
                return WebvttParser.readText(connection.getInputStream());
            }
            InputStream errorStream = connection.getErrorStream();
            // getErrorStream can be null when there is no error body; an empty string then stands
            // in for it.
            String body = errorStream == null ? "" : WebvttParser.readText(errorStream);
            throw toResourceError(status, connection.getResponseMessage(), body);
        } finally {
            // Runs on both the success and the error path.
            connection.disconnect();
        }
    }

    static ResourceError toResourceError(int status, String responseMessage, String body) {
        try {
            // An empty body parses to JSON null and a body such as "Bad gateway" throws; both fall
            // through to the status.
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                JsonElement code = object.get("code");
                if (code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber()) {
                    // A numeric "code" takes the place of the HTTP status: a 403 with body
                    // {"code":4031,"message":"expired"} gives code 4031 and message "expired",
                    // with traceId null when absent.
                    return new ResourceError(code.getAsInt(), stringOf(object, "message"), stringOf(object, "traceId"));
                }
            }
        } catch (RuntimeException e) {
            // Not JSON: fall through to the status.
        }
        // A 500 with an empty response message and body "oops" gives ResourceError(500, "oops",
        // null).
        String message = responseMessage == null || responseMessage.isEmpty() ? body : responseMessage;
        return new ResourceError(status, message, null);
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // A number comes back as its text; an object or array value throws, is caught in
        // toResourceError, and the HTTP status is used instead.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
