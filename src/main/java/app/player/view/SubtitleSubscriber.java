/*
 * Receives the local subtitle path emitted by a subtitle load, then prepares the owner's player
 * view with the item's URL, that path and the stored time.
 */
package app.player.view;

import com.weldemex.cloud.core.entity.M3U8Item;
import com.weldemex.cloud.core.http.SubscriberProcessor;
import com.weldemex.cloud.player.view.ResourcePlayer;

public class SubtitleSubscriber extends SubscriberProcessor<String> {

    public final M3U8Item item;
    public final long time;
    public final ResourcePlayer.PlaylistObserver owner;

    public SubtitleSubscriber(ResourcePlayer.PlaylistObserver owner, M3U8Item item, long time) {
        this.owner = owner;
        this.item = item;
        this.time = time;
    }

    @Override
    public void onNext(String path) {
        // The owner's resourcePlayer and its view must already exist when the path arrives.
        owner.resourcePlayer.mMediaPlayerView.prepareWithSubtitle(owner.resourcePlayer.getApiVersion(), item.getUrl(), path, time);
    }
}
