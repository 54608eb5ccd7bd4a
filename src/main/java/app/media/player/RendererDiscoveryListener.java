/*
 * Listens for renderer discovery events and reports each found item to `host` observers. When an
 * item's display name equals `rendererName`, it sends the player's `MediaPlayer` output to that
 * renderer, restarts playback, and releases the discoverers.
 */
package app.media.player;

import app.decoder.VlcPlayer;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;

public final class RendererDiscoveryListener implements RendererDiscoverer.EventListener {
    public final CastDiscoveryManager host;
    public final String rendererName;
    public final VlcPlayer player;

    public RendererDiscoveryListener(CastDiscoveryManager host, String rendererName, VlcPlayer player) {
        this.host = host;
        this.rendererName = rendererName;
        this.player = player;
    }

    @Override
    public void onEvent(org.videolan.libvlc.VLCEvent event) {
        CastDiscoveryManager host = this.host;
        String rendererName = this.rendererName;
        VlcPlayer player = this.player;
        RendererDiscoverer.Event rendererEvent = (RendererDiscoverer.Event) event;
        host.notifyObservers("Chromecast: Found renderer item " + rendererEvent.getItem().displayName);
        // A null `rendererName` never matches, so events only produce notifications.
        if (rendererName != null && rendererName.equals(rendererEvent.getItem().displayName)) {
            RendererItem rendererItem = rendererEvent.getItem();
            if (rendererItem != null) {
                player.logger.onInfo("Chromecast: RendererItem found " + rendererItem.displayName);
                MediaPlayer mediaPlayer = player.mediaPlayer;
                if (mediaPlayer != null) {
                    // Route playback to the discovered renderer and restart it there
                    mediaPlayer.setRenderer(rendererItem);
                    player.mediaPlayer.play();
                    player.updateAspectRatio();
                }
            }
            // Runs on every name match, even when `mediaPlayer` is null, so discovery stops after
            // the first matching item.
            host.releaseDiscoverers();
        }
    }
}
