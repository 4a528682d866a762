package com.weldemex.cloud.core.http;

import android.util.Log;

import com.weldemex.cloud.core.entity.ResourceError;

import rx.Subscriber;

/**
 * A Subscriber whose errors always arrive as ResourceError; subclasses write onNext and may
 * override onError(ResourceError).
 */
public abstract class SubscriberProcessor<T> extends Subscriber<T> {

    private static final String TAG = "SubscriberProcessor";

    /**
     * Completion needs no action by default.
     */
    @Override
    public void onCompleted() {
    }

    /**
     * A ResourceError is passed on as it is; any other error becomes code -1 with its message.
     */
    @Override
    public final void onError(Throwable e) {
        if (e instanceof ResourceError) {
            onError((ResourceError) e);
        } else {
            // String.valueOf turns a null message into the text "null".
            onError(new ResourceError(-1, String.valueOf(e.getMessage()), null));
        }
    }

    /**
     * The default only logs; override it to react.
     */
    public void onError(ResourceError e) {
        Log.e(TAG, "code: " + e.getCode() + ", message: " + e.getMessage(), e);
    }
}
