package com.weldemex.cloud.core.biz;

import rx.Observable;

/**
 * No host is applied: url is used exactly as given.
 */
public interface CommonService {

    /**
     * The body text at url, read as UTF-8; network work on io, delivery on the main thread. An
     * HTTP error status arrives as a ResourceError.
     */
    Observable<String> getUrl(String url);
}
