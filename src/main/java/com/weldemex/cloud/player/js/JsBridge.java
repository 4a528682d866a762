package com.weldemex.cloud.player.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.weldemex.cloud.player.listener.PlayerEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

/**
 * One bridge per process between the page in a WebView and the player. The page posts JSON such
 * as {"action": "pagechanged", "data": {...}, "callback": "fn"} to window.JsBridge.postMessage;
 * the JsAction registered under the action handles it, and the HandleResult it posts on RxBus
 * goes to that action's callback.
 */
public class JsBridge {

    /**
     * The name the page calls as window.JsBridge; destroy removes it under the same name.
     */
    public static final String NAME = "JsBridge";

    /**
     * Created eagerly; getInstance always returns this one object.
     */
    public static final JsBridge INSTANCE = new JsBridge();

    public Context context;
    public WebView webView;
    public PlayerEventListener listener;
    public Subscription subscription;
    /**
     * Maps an action name to a class; each message gets a fresh instance.
     */
    public final Map<String, Class<? extends JsAction>> actions = new HashMap<>();

    /**
     * The action that handles the current message, and the page function it names; RxBus
     * delivers synchronously, so the result posted during handleAction belongs to them.
     */
    public JsAction currentAction;
    public String currentCallback;

    public static JsBridge getInstance() {
        return INSTANCE;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public JsBridge init(Context context, WebView webView, PlayerEventListener listener) {
        // destroy drops the previous WebView's interface, the old subscription and the registered
        // actions. Calls to addJsAction must therefore come after init.
        destroy();
        this.context = context;
        this.webView = webView;
        this.listener = listener;
        // Without JavaScript enabled, the page cannot call postMessage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, NAME);
        // A result posted outside handle finds currentAction null and is dropped.
        subscription = RxBus.getInstance().toObservable(HandleResult.class).subscribe(result -> {
            if (currentAction != null) {
                currentAction.callback(this.webView, currentCallback, result.getData(), this.listener);
            }
        });
        return this;
    }

    public JsBridge addJsAction(String action, Class<? extends JsAction> actionClass) {
        actions.put(action, actionClass);
        return this;
    }

    /**
     * Called by the page on the WebView's JavaScript thread; the message is handled on the main
     * thread, where the player's other events arrive.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        // Runs on the JavaScript thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> handle(message));
    }

    public synchronized void handle(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Class<? extends JsAction> actionClass = actions.get(json.optString("action"));
            if (actionClass == null) {
                return;
            }
            // Needs an accessible no-argument constructor; otherwise the failure is logged and the
            // message is dropped.
            currentAction = actionClass.newInstance();
            // A missing callback gives null, which is passed on to the action as it is.
            currentCallback = json.optString("callback", null);
            // The action receives the whole message text, not only its data.
            currentAction.handleAction(context, message);
        } catch (JSONException | ReflectiveOperationException e) {
            Log.d("JsBridge", "can not handle message: " + message, e);
        } finally {
            // Cleared in finally, so a later result cannot reach an earlier message's callback.
            currentAction = null;
            currentCallback = null;
        }
    }

    public void destroy() {
        if (webView != null) {
            webView.removeJavascriptInterface(NAME);
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = null;
        webView = null;
        listener = null;
        context = null;
        // Registered actions are cleared as well, so they must be added again after the next init.
        actions.clear();
    }
}
