/*
 * Implements ExoPlayer's Player interface on PlayerBase without any media of its own: play, pause
 * and track skipping become PlayerEvent notifications through notifyEvent, and most other members
 * ignore their input or return fixed values. The stub acts as if it sits at window 1, between a
 * previous window 0 and a next window 2, so next() and previous() reach seekTo with index 2 or 0,
 * which fires ACTION_NEXT or ACTION_PREV, while seeks within the current window only log. Its one
 * field, playing, is the only state it changes. The class is abstract, so only a subclass can be
 * instantiated.
 */
package app.media.player;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Collections;
import java.util.List;

public abstract class StubPlayer extends PlayerBase implements Player {

    /**
     * Starts in the playing state, so getPlayWhenReady() reports true until
     * setPlayWhenReady(false) is called.
     */
    public boolean playing = true;

    public StubPlayer(BasePlayerActivity player) {
        super(player);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playing;
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        // The flag is stored before the event fires, so anything reacting to the event reads the
        // new value; the event fires even when the value is unchanged.
        playing = play;

        if (play)
            notifyEvent(PlayerEvent.ACTION_PLAY);
        else
            notifyEvent(PlayerEvent.ACTION_PAUSE);
    }

    /**
     * Does nothing, and stop() delegates here, so stopping neither changes playing nor fires an
     * event.
     */
    @Override
    public void stop(boolean playWhenReady) {

    }

    @Override
    public PlaybackParameters getPlaybackParameters() {

        // Callers get null instead of a PlaybackParameters object and must check for it.
        return null;
    }

    @Override
    public void removeListener(Player.EventListener listener) {

    }

    @Override
    public int getPlaybackState() {
        // Fixed state value; it does not follow play, pause or stop.
        return 3;
    }

    @Override
    public int getCurrentWindowIndex() {
        // Window 1 is the middle of the fixed indices 0, 1 and 2; seekTo(long) and
        // seekToDefaultPosition() use it, and seekTo only logs for it.
        return 1;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public boolean hasNext() {
        // Returns true, so getAvailableCommands includes skipping to the next and previous item.
        return true;
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    /**
     * No position is tracked: the content position is 0, while getCurrentPosition, getDuration and
     * getContentDuration return -1.
     */
    @Override
    public long getContentPosition() {
        return 0;
    }

    @Override
    public long getContentDuration() {
        return -1L;
    }

    @Override
    public Timeline getCurrentTimeline() {
        // A fresh timeline is created on each call. It reports one window, and getWindow sets
        // isDynamic on the window passed in, or on a new one when that is null.
        return new Timeline() {
            @Override
            public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
                if (window == null)
                    window = new Timeline.Window();
                window.isDynamic = true;
                return window;
            }

            @Override
            public int getWindowCount() {
                return 1;
            }

            @Override
            public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
                return null;
            }

            @Override
            public int getPeriodCount() {
                return 0;
            }

            @Override
            public int getIndexOfPeriod(Object uid) {
                return 0;
            }

            @Override
            public Object getUidOfPeriod(int periodIndex) {
                return null;
            }
        };
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        // Returns false, and isCurrentWindowLive delegates here, so that reports false too.
        return false;
    }

    @Override
    public long getCurrentPosition() {
        return -1L;
    }

    @Override
    public long getDuration() {
        return -1L;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        // Keeps COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM in the available commands.
        return true;
    }

    @Override
    public int getNextWindowIndex() {
        // Next is 2 and previous is 0 so that next() and previous() land on the two indices seekTo
        // maps to events.
        return 2;
    }

    @Override
    public int getPreviousWindowIndex() {
        return 0;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // The position appears only in the log message; nothing is stored.
        onInfo("seekTo: " + windowIndex + " / " + positionMs);
        // Window 2 fires ACTION_NEXT and window 0 fires ACTION_PREV; any other index, such as 1
        // from seekTo(long), only logs.
        if (windowIndex == 2)
            notifyEvent(PlayerEvent.ACTION_NEXT);
        else if (windowIndex == 0)
            notifyEvent(PlayerEvent.ACTION_PREV);
    }

    // The other Player members. This stub holds no media list, tracks, surface or listeners, so
    // they answer as an empty local player; play, pause and the seeks go through the members above.

    @Override
    public Looper getApplicationLooper() {
        // Reports the main thread's looper as the one used to access the player.
        return Looper.getMainLooper();
    }

    /**
     * Listeners are not stored, so none receive callbacks; events reach the app only through
     * notifyEvent.
     */
    @Override
    public void addListener(Player.EventListener listener) {
    }

    @Override
    public void addListener(Player.Listener listener) {
    }

    @Override
    public void removeListener(Player.Listener listener) {
    }

    /**
     * The media item setters are ignored; the stub holds no items.
     */
    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startWindowIndex, long startPositionMs) {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
    }

    @Override
    public void addMediaItem(int index, MediaItem mediaItem) {
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
    }

    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
    }

    @Override
    public void removeMediaItem(int index) {
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
    }

    @Override
    public void clearMediaItems() {
    }

    @Override
    public boolean isCommandAvailable(int command) {
        // Builds the command set anew on each call and tests membership.
        return getAvailableCommands().contains(command);
    }

    @Override
    public Player.Commands getAvailableCommands() {
        // With the answers above, the set holds play/pause, seeking in the current item, and
        // skipping to the previous and next item.
        return new Player.Commands.Builder().add(COMMAND_PLAY_PAUSE)
                .addIf(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, isCurrentWindowSeekable())
                .addIf(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, hasPrevious())
                .addIf(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, hasNext()).build();
    }

    /**
     * No-op: there is no media to prepare.
     */
    @Override
    public void prepare() {
    }

    @Override
    public int getPlaybackSuppressionReason() {
        // No suppression or error is reported.
        return PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    @Override
    public ExoPlaybackException getPlaybackError() {
        return null;
    }

    @Override
    public void play() {
        // Goes through setPlayWhenReady, so play fires ACTION_PLAY and pause fires ACTION_PAUSE.
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setRepeatMode(int repeatMode) {
    }

    @Override
    public int getRepeatMode() {
        return REPEAT_MODE_OFF;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void seekToDefaultPosition() {
        // Uses window 1 with an unset position, so seekTo only logs.
        seekToDefaultPosition(getCurrentWindowIndex());
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    @Override
    public void previous() {
        // Window 0 with an unset position, which seekTo turns into ACTION_PREV.
        seekTo(getPreviousWindowIndex(), C.TIME_UNSET);
    }

    @Override
    public void next() {
        // Window 2, which seekTo turns into ACTION_NEXT.
        seekTo(getNextWindowIndex(), C.TIME_UNSET);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    @Override
    public void stop() {
        // Delegates to stop(boolean), which does nothing.
        stop(false);
    }

    @Override
    public void release() {
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        // Empty track info: no groups, and a selection array with no selections.
        return TrackGroupArray.EMPTY;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray();
    }

    @Override
    public List<Metadata> getCurrentStaticMetadata() {
        return Collections.emptyList();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return MediaMetadata.EMPTY;
    }

    @Override
    public Object getCurrentManifest() {
        return null;
    }

    @Override
    public Object getCurrentTag() {
        return null;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return null;
    }

    @Override
    public int getMediaItemCount() {
        return 0;
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return null;
    }

    @Override
    public long getBufferedPosition() {
        // Nothing is buffered; getContentBufferedPosition delegates here and also reports 0.
        return 0;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isCurrentWindowLive() {
        return isCurrentWindowDynamic();
    }

    @Override
    public long getCurrentLiveOffset() {
        // The live offset and ad indices are unset, matching isPlayingAd returning false.
        return C.TIME_UNSET;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public float getVolume() {
        // Volume always reads 1f; no member here changes it.
        return 1f;
    }

    /**
     * The surface and view setters are ignored; the stub renders nothing.
     */
    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
    }

    @Override
    public VideoSize getVideoSize() {
        // No video size, cues or device info are known.
        return VideoSize.UNKNOWN;
    }

    @Override
    public List<Cue> getCurrentCues() {
        return Collections.emptyList();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public int getDeviceVolume() {
        // Device volume reads 0 and the device reads as unmuted; the device volume setters are
        // ignored.
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceVolume(int volume) {
    }

    @Override
    public void increaseDeviceVolume() {
    }

    @Override
    public void decreaseDeviceVolume() {
    }

    @Override
    public void setDeviceMuted(boolean muted) {
    }
}
