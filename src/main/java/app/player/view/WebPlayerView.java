/*
 * A web view that loads the hybrid player page. buildUrl must run before start, which loads
 * pendingUrl. listener should be set before start, because start passes it to the JsBridge
 * singleton along with the page-change and ready actions. releaseBridge destroys that shared
 * singleton. setCurrentPage sends a message to the page script through evaluateScript.
 */
package app.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import app.player.listener.PlayerControl;

import com.weldemex.cloud.player.js.JsBridge;
import com.weldemex.cloud.player.js.action.JsPageChangeAction;
import com.weldemex.cloud.player.js.action.JsReadyAction;
import com.weldemex.cloud.player.listener.PlayerEventListener;

/**
 * A view as hybrid web player
 */
public class WebPlayerView extends WebView implements PlayerControl {

    public Context context;
    public String pendingUrl;
    public PlayerEventListener listener;

    public WebPlayerView(Context context) {
        super(context);
        this.context = context;
    }

    public void buildUrl(String url, String userId, String userName) {
        // The appended text begins with "&", so url must already carry a query. userId and
        // userName are percent-encoded so characters such as "&" or spaces cannot split the query;
        // "a b" becomes "a%20b".
        this.pendingUrl = url + String.format("&sdkVersion=%s&sdkType=android&userId=%s&userName=%s",
                "1.0.5", Uri.encode(userId), Uri.encode(userName));
    }

    public void start() {
        JsBridge.getInstance().init(context, this, listener)
                .addJsAction(JsPageChangeAction.ACTION, JsPageChangeAction.class)
                .addJsAction(JsReadyAction.ACTION, JsReadyAction.class);
        this.loadUrl(pendingUrl);
    }

    public void releaseBridge() {
        JsBridge.getInstance().destroy();
    }

    public void setCurrentPage(int position) {
        evaluateScript(String.format("javascript:(sendToPlayer({action: 'setCurrentPage', data: %d}))", position));
    }

    public final void evaluateScript(String script) {
        // evaluateJavascript exists only from KitKat on; older versions run the script as a
        // "javascript:" URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.loadUrl(script);
        } else {
            this.evaluateJavascript(script, null);
        }
    }
}
