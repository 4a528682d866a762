/*
 * Defines a handler for named actions that arrive with string data, plus a default helper that
 * returns a result to a page's JavaScript. callback serializes the result with Gson and runs it as
 * a function call in the given WebView on the Android main thread.
 */
package com.weldemex.cloud.player.js;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.weldemex.cloud.player.listener.PlayerEventListener;
import com.google.gson.Gson;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public interface JsAction {

    void handleAction(Context application, String data);

    default void callback(WebView webView, String callback, Object result, PlayerEventListener listener) {
        // The single empty item carries no data; it only triggers onNext. observeOn then moves the
        // WebView work to the main thread, and immediate() keeps the subscription on the caller's
        // thread.
        Observable.create(subscriber -> subscriber.onNext(""))
                .subscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {
                        // Nothing is sent if the result is null or the callback name is null or
                        // empty.
                        if (result != null && callback != null && !"".equals(callback)) {
                            String data = new Gson().toJson(result);
                            // For example, callback "onDone" with a result that serializes to
                            // {"a":1} gives javascript:onDone({"a":1}).
                            String method = "javascript:" + callback + "(" + data + ")";
                            // evaluateJavascript exists from KITKAT on; older versions run the
                            // script through a javascript: URL.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                webView.loadUrl(method);
                            } else {
                                webView.evaluateJavascript(method, null);
                            }
                        }
                    }
                });
    }
}
