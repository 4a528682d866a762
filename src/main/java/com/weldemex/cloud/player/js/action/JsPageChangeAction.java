/*
 * Handles the page-change message from the web page. handleAction wraps the raw action string in a
 * HandleResult and posts it on the shared RxBus. callback later parses the JSON result and
 * forwards the page number and total to the PlayerEventListener.
 */
package com.weldemex.cloud.player.js.action;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.weldemex.cloud.player.js.HandleResult;
import com.weldemex.cloud.player.js.JsAction;
import com.weldemex.cloud.player.js.RxBus;
import com.weldemex.cloud.player.listener.PlayerEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class JsPageChangeAction implements JsAction {
    public static final String ACTION = "pagechanged";

    @Override
    public void handleAction(Context context, String action) {
        HandleResult result = new HandleResult();
        result.setData(action);
        RxBus.getInstance().post(result);
    }

    @Override
    public void callback(WebView webview, String function, Object result, PlayerEventListener listener) {
        try {
            JSONObject data = new JSONObject(result.toString());
            JSONObject info = new JSONObject(data.get("data").toString());
            int pageNum = 0;
            if (info.has("page")) {
                pageNum = info.getInt("page");
            }
            // When both keys are present, "pageNum" overrides "page". When neither is present,
            // page 0 is reported.
            if (info.has("pageNum")) {
                pageNum = info.getInt("pageNum");
            }
            // A missing "total" makes getInt throw, so the listener is skipped and the error is
            // only logged.
            listener.onPageChanged(pageNum, info.getInt("total"));
        } catch (JSONException e) {
            Log.d("QiqiuyunSDK", e.getMessage());
        }
    }
}
