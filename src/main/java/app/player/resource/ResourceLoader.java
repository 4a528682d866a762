/*
 * Fetches a resource's play info, playlist and subtitle through services it builds itself, and
 * keeps what it learns in public fields for later calls. loadPlayResource, or its follow-token
 * variant, must emit before loadPlaylist, getPreviewParams or loadSubtitle's caller can use
 * playResource. loadPlaylist fills definitions and definitionUrls, which getDefinitionUrls then
 * reads. loadSubtitle takes the resource number from the playlist URL, checks that the paths stay
 * under the download directory, then fetches the first subtitle, converts it with WebvttParser and
 * writes it to disk, emitting the file path. Positions and the API version are stored through
 * resourceService.
 */
package app.player.resource;

import android.content.Context;
import android.text.TextUtils;

import com.weldemex.cloud.core.biz.CommonService;
import com.weldemex.cloud.core.biz.CommonServiceImpl;
import com.weldemex.cloud.core.biz.M3U8FileService;
import com.weldemex.cloud.core.biz.M3U8FileServiceImpl;
import com.weldemex.cloud.core.biz.ResourceService;
import com.weldemex.cloud.core.biz.ResourceServiceImpl;
import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.entity.M3U8Resource;
import com.weldemex.cloud.core.entity.PlayResource;
import com.weldemex.cloud.core.entity.ResourceDefinition;
import com.weldemex.cloud.core.utils.FileIOUtils;
import com.weldemex.cloud.core.utils.FileUtils;
import com.weldemex.cloud.core.utils.Utils;
import com.weldemex.cloud.core.utils.WebvttParser;
import com.weldemex.cloud.player.entity.PlayerParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Use case
 * 1. loadPlayResource()
 * 2. loadPlaylist()
 * 3. loadSubtitle()
 */

public class ResourceLoader implements ResourceApi {
    /**
     * Captures the text between "resNo=" and "&token=": "...?resNo=abc&token=x" gives "abc". The
     * quantifier is greedy, so "resNo=a&token=b&token=c" gives "a&token=b".
     */
    public static final Pattern RESOURCE_NO_PATTERN = Pattern.compile("resNo=([^>]+)&token=", Pattern.DOTALL);

    public ResourceService resourceService;

    /**
     * Null until loadPlayResource or loadPlayResourceByFollowToken emits, and replaced on each
     * emission.
     */
    public PlayResource playResource;

    public CommonService commonService;
    public M3U8FileService m3u8FileService;

    public List<ResourceDefinition> definitions;

    public PlayerParam playerParam;
    public Context context;
    /**
     * Refreshed from every emitted play resource, so each follow-token request sends the token
     * from the previous response.
     */
    public String followToken;

    /**
     * Keyed by level, so a duplicate level keeps only its last URL, while definitions keeps one
     * entry per playlist item.
     */
    public Map<ResourceDefinition, String> definitionUrls = new HashMap<>();

    public ResourceLoader(Context context, PlayerParam playerParam) {
        this.context = context;
        this.playerParam = playerParam;
        definitions = new ArrayList<>();
        commonService = new CommonServiceImpl();
        resourceService = new ResourceServiceImpl();
        m3u8FileService = new M3U8FileServiceImpl();

        // The debug host overrides the service host only when it is non-empty.
        if (!TextUtils.isEmpty(this.playerParam.getDebugHost())) {
            resourceService.setHost(this.playerParam.getDebugHost());
        }
    }

    /**
     * 加载资源信息
     */

    public Observable<PlayResource> loadPlayResource() {
        // The fields are set in doOnNext, so nothing changes until a subscriber receives the
        // resource.
        return resourceService.getPlayResource(playerParam.getResNo(), playerParam.getToken(), playerParam.getUserId(), playerParam.getUserName())
                .doOnNext(playResource -> {
                    this.playResource = playResource;
                    this.followToken = this.playResource.getArgs().getFollowToken();
                });
    }

    public Observable<PlayResource> loadPlayResourceByFollowToken() {
        // Before any load has emitted, followToken is still null and is passed on as null.
        return resourceService.getPlayResource(playerParam.getResNo(), followToken, playerParam.getUserId(), playerParam.getUserName())
                .doOnNext(playResource -> {
                    this.playResource = playResource;
                    this.followToken = this.playResource.getArgs().getFollowToken();
                });
    }

    /**
     * 加载播放列表
     *
     * @return M3U8Item Observable
     */

    public Observable<M3U8Item> loadPlaylist() {
        // Requires playResource to be set, because the playlist URL is read from it when this
        // method runs, not when it is subscribed.
        return resourceService.getPlaylist(playResource.getArgs().getPlaylist(), true)
                .flatMap((List<M3U8Item> playlist) -> {
                    // Clearing first keeps URLs and levels from an earlier playlist from outliving a reload.
                    definitionUrls.clear();
                    definitions.clear();
                    for (M3U8Item item : playlist) {
                        definitionUrls.put(item.getLevel(), item.getUrl());
                    }
                    for (M3U8Item item : playlist) {
                        definitions.add(item.getLevel());
                    }
                    // Picks the item whose level is the same constant as the saved definition. For
                    // example, if the saved level matches the second item, that item is emitted;
                    // if none matches, the first item is.
                    ResourceDefinition lastDefinition = playerParam.getDefinition();
                    if (lastDefinition != null) {
                        for (int i = 0; i < playlist.size(); i++) {
                            if (playlist.get(i).getLevel() == lastDefinition) {
                                return Observable.just(playlist.get(i));
                            }
                        }
                    }
                    // An empty playlist makes get(0) throw inside flatMap, and the failure reaches
                    // the subscriber as an error.
                    return Observable.just(playlist.get(0));
                });
    }

    /**
     * 生成播放器状态统计用的参数
     */

    public Map<String, String> getPreviewParams() {
        Map<String, String> params = new HashMap<>();
        // The boolean is concatenated into the text "true" or "false".
        params.put("isPreview", playResource.getArgs().isPreview() + "");
        return params;
    }

    /**
     * An initPos of zero or more always wins, so 0 starts from the beginning even when remembering
     * is on. With initPos -1 and remembering on, the stored position is used; otherwise playback
     * starts at 0.
     */
    public int getStartPosition() {
        if (playerParam.getInitPos() >= 0) {
            return playerParam.getInitPos();
        }
        if (playerParam.isRememberLastPos()) {
            return resourceService.getPosition(context, playerParam.getResNo());
        }
        return 0;
    }

    /**
     * The downloaded resource for resNo, or null when it was not downloaded.
     */
    public M3U8Resource checkIsCache(String resNo) {
        return m3u8FileService.getM3U8Resource(resNo);
    }

    public void saveApiVersion(int version) {
        resourceService.saveApiVersion(context, version);
    }

    /**
     * Saved under the param's resNo, where getStartPosition reads it back.
     */
    public void savePosition(int seconds) {
        resourceService.savePosition(context, playerParam.getResNo(), seconds);
    }

    /**
     * definitionUrls keyed by the definition's name.
     */
    public Map<String, String> getDefinitionUrls() {
        // Builds a new map on each call, so editing the result leaves definitionUrls unchanged.
        Map<String, String> urls = new HashMap<>();
        for (Map.Entry<ResourceDefinition, String> entry : definitionUrls.entrySet()) {
            urls.put(entry.getKey().name(), entry.getValue());
        }
        return urls;
    }

    /**
     * The three RuntimeExceptions are thrown synchronously, before any Observable exists. Only the
     * first subtitle is used, and an empty subtitle list throws there too. Fetching and writing
     * happen later, on a new thread.
     */
    public final Observable<String> loadSubtitle(PlayResource playResource) {
        String currentResNo = null;
        Matcher m = RESOURCE_NO_PATTERN.matcher(playResource.getArgs().getPlaylist());
        if (m.find()) {
            currentResNo = m.group(1);
        }
        if (TextUtils.isEmpty(currentResNo)) {
            throw new RuntimeException("can not find resource no in Playlist");
        }
        String rootPath = Utils.getDownloadDirectory(1);
        String dirPath = rootPath + "/" + currentResNo;
        File subtitleDir = new File(dirPath + "/subtitles");
        // A resource number containing ".." can resolve outside the download root; isInside
        // rejects that case here.
        if (!isInside(new File(rootPath), subtitleDir)) {
            throw new RuntimeException("invalid resource no in Playlist");
        }
        if (FileUtils.createOrExistsDir(subtitleDir)) {
            // The file name comes from the play resource, so it is checked the same way against
            // subtitleDir.
            File subtitle = new File(subtitleDir.getAbsoluteFile().toString() + "/" + playResource.getArgs().getSubtitles().get(0).getName());
            if (!isInside(subtitleDir, subtitle)) {
                throw new RuntimeException("invalid subtitle name");
            }
            // Creates the file up front, and the result is not checked; the write below fills it.
            FileUtils.createOrExistsFile(subtitle);
            return commonService.getUrl(playResource.getArgs().getSubtitles().get(0).getUrl())
                    .observeOn(Schedulers.newThread())
                    .flatMap((String text) -> {
                        // getBytes uses the platform default charset.
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(text.getBytes());
                        WebvttParser webvttParser = new WebvttParser();
                        // The head length is multiplied by 1000 before it is passed to the parser;
                        // a head length of 5 is passed as 5000.
                        FileIOUtils.writeFileFromString(subtitle, webvttParser.parse(inputStream, playResource.getArgs().getHeadLength() * 1000));
                        return Observable.just(subtitle.getAbsolutePath());
                    });
        } else {
            throw new RuntimeException("can not create subtitle directory!");
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator appended to the base stops
     * "/root/ab" from counting as inside "/root/a". A target equal to the base returns false, and
     * an IOException also returns false, so callers throw.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
