/*
 * Callbacks through which a player reports state changes, errors, info, titles and volume.
 */
package app.media.player;

public interface PlayerListener {

	void onStateChanged(PlayerEvent event);

	void error(String message);

	void onInfo(String description);

	void onTitleChanged(String title);

	void onVolumeChanged(float volume);

	boolean isCancelled2();
}
