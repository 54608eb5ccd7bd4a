/*
 * Lists the playback states, size and display changes, and play, pause and skip actions that
 * PlayerListener.onStateChanged receives.
 */
package app.media.player;

/**
 * An event in the player.
 */
public enum PlayerEvent {
	PREPARING,
	PLAYING,
	PAUSED,
	ERROR,
	TIMEOUT,
	BUFFERING,
	BUFFERING_AFTER_START,
	END_REACHED,
	STOPPED,
	DROPPED_FRAMES,
	SIZE_CHANGED,
	SURFACE_SIZE_CHANGED,
	VOUT,
	M3U_EVENT_CHANGED,
	DISPLAY_SETTINGS_CHANGED,
	MOVIEPOSITION_SET,
	ACTION_NEXT,
	ACTION_PREV,
	ACTION_PAUSE,
	ACTION_PLAY,
	RELEASE_COMPLETE
}
