/*
 * Fetches a URL's body as text through ResourceServiceImpl.httpGet, only on subscription, with
 * Utils.switch2Main choosing the threads.
 */
package com.weldemex.cloud.core.biz;

import com.weldemex.cloud.player.utils.Utils;

import rx.Observable;

public class CommonServiceImpl implements CommonService {

    public CommonServiceImpl() {
    }

    @Override
    public Observable<String> getUrl(String url) {
        return Observable.fromCallable(() -> ResourceServiceImpl.httpGet(url))
                .compose(Utils.switch2Main());
    }
}
