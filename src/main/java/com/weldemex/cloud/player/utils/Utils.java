/*
 * Static view and RxJava helpers.
 */
package com.weldemex.cloud.player.utils;

import android.view.View;
import android.view.ViewGroup;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Utils {
    /**
     * Checks only direct children, comparing by reference, so a view nested deeper returns false.
     */
    public static boolean isContainChildView(ViewGroup parent, View view) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applied through compose, this subscribes upstream on the io scheduler and delivers emissions
     * on the Android main thread.
     */
    public static <T>Observable.Transformer<T, T> switch2Main() {
        return obj -> obj.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
