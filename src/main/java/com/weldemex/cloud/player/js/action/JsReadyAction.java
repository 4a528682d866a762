/*
 * Handles the ready message by posting the action string, wrapped in a HandleResult, on the shared
 * RxBus. Its callback does nothing, so ready results never reach the PlayerEventListener.
 */
package com.weldemex.cloud.player.js.action;

import android.content.Context;
import android.webkit.WebView;

import com.weldemex.cloud.player.js.HandleResult;
import com.weldemex.cloud.player.js.JsAction;
import com.weldemex.cloud.player.js.RxBus;
import com.weldemex.cloud.player.listener.PlayerEventListener;

public class JsReadyAction implements JsAction {
    public static final String ACTION = "ready";

    @Override
    public void handleAction(Context context, String action) {
        HandleResult result = new HandleResult();
        result.setData(action);
        RxBus.getInstance().post(result);
    }

    @Override
    public void callback(WebView webview, String function, Object result, PlayerEventListener listener) {

    }
}
