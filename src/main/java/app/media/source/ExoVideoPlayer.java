/*
 * Adapts an ExoPlayer instance to the StubPlayer interface. init builds the track selector, load
 * control and player from a PlayerConfig and registers this object as a listener; refreshUi or
 * hideOverlay then prepare a media source that createMediaSource picks from mediaUrl. Player
 * callbacks update shared fields such as playbackState2 and aspectRatio and are turned into
 * PlayerEvent notifications. Calls from the activity become seeks, volume changes, track overrides
 * and view visibility changes. Track lists and track selection share one scheme: the type is used
 * as a renderer index, a list code is a track group index, and -1 means disable.
 */
package app.media.source;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;

import de.zenrotec.dreamplayer.exo.ui.ScaledVideoView;
import com.google.android.exoplayer2.ui.SubtitleView;
import de.zenrotec.tvh.player.R;

import app.media.player.BasePlayerActivity;
import app.media.player.CodeMessagePair;
import app.media.player.PlayerBase;
import app.media.player.PlayerConfig;
import app.media.player.PlayerEvent;
import app.media.player.PlayerListener;
import app.media.player.StubPlayer;
import app.util.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The EventTime overloads of AnalyticsListener only run when init registered this object as an
 * analytics listener. The overloads without EventTime come from Player.EventListener,
 * VideoListener and TextOutput, and only they drive state and events.
 */
public class ExoVideoPlayer extends StubPlayer implements Player.EventListener, AnalyticsListener, VideoListener, TextOutput {
    /**
     * Created in init and set to null by onReleased. Of the methods that use it, only
     * setPlayingFlag, getPosition and setLooping check for null.
     */
    public SimpleExoPlayer player;
    /**
     * Created in init before the player, because the player builder takes it. setTrackByType,
     * buildTrackList and findActiveTrackIndex all read its current mapped track info.
     */
    public DefaultTrackSelector trackSelector;
    /**
     * -1 means no video size has been reported. onVideoSizeChanged sets it, hideOverlay resets it
     * to -1, and getDisplayRatio returns it whenever it is not -1.
     */
    public float aspectRatio = -1.0f;

    /**
     * Only stores the activity. player and trackSelector stay null until init runs.
     */
    public ExoVideoPlayer(BasePlayerActivity activity) {
        super(activity);
    }
    /**
     * Set by refreshUi, hideOverlay and resumePlayback, and cleared by pausePlayback. isPlaying
     * combines it with playbackState2, so it records what was asked for rather than what the
     * player reports.
     */
    public boolean playing2;
    /**
     * Makes onPlayerStateChanged send PLAYING at most once per prepared stream. refreshUi and
     * hideOverlay reset it.
     */
    public boolean playbackStarted = false;

    /**
     * Mirrors the last value passed to setSubtitleVisible. While it is false,
     * getSubtitleTrackIndex reports -1 even if a text track is selected.
     */
    public boolean subtitlesEnabled;

    /**
     * The last state passed to onPlayerStateChanged. It stays -1 until the first callback, and
     * isPlaying treats -1 like ready.
     */
    public int playbackState2 = -1;

    /**
     * Only runs after selectSubtitleTrack has added this object as a text output. Without a
     * subtitle view the cues are dropped without logging.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (displayInfo.subtitleView != null) {
            SubtitleView subtitleView = displayInfo.subtitleView;

            logger.onInfo(MessageUtils.startBuilder("Subtitle: Cues ").append(cues.size()).toString());

            subtitleView.setCues(cues);
        }
    }

    /**
     * Type 1 is used as the renderer index, so the index refers to a group in the list that
     * getAudioTracks builds, and -1 disables that renderer.
     */
    @Override
    public boolean selectAudioTrack(int index) {
        boolean success = setTrackByType(index, 1);

        logger.onInfo("Setting audio track " + index + ": " + success);

        return success;
    }

    /**
     * Only logs the group and selection counts. Track lists are rebuilt on demand by
     * buildTrackList, not cached here.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {
        logger.onTitleChanged(MessageUtils.startBuilder("Mediaplayer: onTracksChanged ").append(trackGroups.length).append(" / ").append(trackSelections.length)
                .toString());

        logger.onInfo("Track active:" + trackGroups.length + " / " + trackSelections.length);
    }

    /**
     * Requests the seek and then reports MOVIEPOSITION_SET without waiting for the seek to finish.
     */
    @Override
    public void setVolume(float pos) {
        logger.onTitleChanged("POS: setMovieposition: " + pos);

        // pos is a fraction of the duration, as in VlcPlayer: 0.5 seeks to the middle.
        player.seekTo((long) (pos * player.getDuration()));

        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    /**
     * Text output and visibility are only managed when a subtitle view exists. Otherwise the call
     * just changes the selector parameters.
     */
    @Override
    public boolean selectSubtitleTrack(int index) {
        boolean success = setTrackByType(index, 3);
        logger.onInfo("Subtitles: Setting subtitle track " + index + ": " + success);

        if (displayInfo.subtitleView != null) {
            // Removing first means a second selection does not register this object twice as a
            // text output.
            player.removeTextOutput(this);
            if (index != -1) {
                // The list held in player.getCurrentCues() is passed to onCues at once, so the view
                // has cues before the next update. An empty list is skipped.
                if (!player.getCurrentCues().isEmpty()) {
                    onCues(player.getCurrentCues());
                }
                player.addTextOutput(this);

                setSubtitleVisible(true);
            }
            else {
                setSubtitleVisible(false);
            }
        }

        return success;
    }

    /**
     * Maps a 0..100 value to player volume. For example, 50 gives 0.5, 150 is clamped to 1.0 and
     * -5 to 0.0.
     */
    @Override
    public void setAudioDelay(int value) {
        float volume = Util.constrainValue(value / 100.0f, 0.0f, 1.0f);
        // Skips the call when the volume would not change.
        if (player.getVolume() != volume) {
            player.setVolume(volume);
        }
    }

    /**
     * VideoListener callback; it only logs the new surface size.
     */
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        logger.onTitleChanged("onSurfaceSizeChanged: " + width + "/" + height);
    }

    /**
     * true shows the surface view and false hides it with INVISIBLE, so the view keeps its layout
     * space. Nothing happens when no surface view is configured.
     */
    @Override
    public void setMuted(boolean muted) {
        if (displayInfo.surfaceView != null) {
            if (muted) {
                displayInfo.surfaceView.setVisibility(View.VISIBLE);
            } else {
                displayInfo.surfaceView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        logger.onInfo("Mediaplayer: onPlaybackParametersChanged: " + playbackParameters);
    }

    /**
     * Relative seek in seconds from the current position, clamped at zero.
     */
    @Override
    public void setScale(int seconds) {
        logger.onInfo(MessageUtils.concatWithInt("Skip seconds ", seconds));
        // Example: at 5000 ms with seconds = -10, nextPos is -5000 and is clamped to 0; with
        // seconds = 30 it is 35000.
        long nextPos = player.getCurrentPosition() + seconds * 1000;
        if (nextPos < 0) {
            nextPos = 0;
        }

        // set movie position
        player.seekTo(nextPos);
        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    /**
     * newFollowingUrl is not read here. STOPPED is only sent when a player exists.
     */
    @Override
    public void setPlayingFlag(boolean newFollowingUrl) {
        // Nothing happens without a player. The position is saved only for a movie (ignoreCache),
        // and the save happens before player.stop(false).
        if (player != null) {
            logger.onTitleChanged("Mediaplayer: stopMedia");

            if (ignoreCache) {
                saveMoviePosition();
            }
            // With false, stop keeps the current media and position, so the player can be prepared
            // again later.
            player.stop(false);

            logger.onTitleChanged("Mediaplayer: stopMedia finished");

            notifyEvent(PlayerEvent.STOPPED);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        logger.onTitleChanged("Mediaplayer: onIsPlayingChanged: " + isPlaying);
    }

    /**
     * Starts the stream at mediaUrl. It relies on init having created player.
     */
    @Override
    public void refreshUi() {
        // playbackStarted is reset so that onPlayerStateChanged reports PLAYING once more for the
        // new stream. playing2 is set before prepare(...) is called, so isPlaying can already be true when the first
        // state callbacks arrive.
        logger.onTitleChanged(MessageUtils.startBuilder("Mediaplayer: create and start stream: ").append(mediaUrl).toString());
        playbackStarted = false;
        setSubtitleVisible(false);
        notifyEvent(PlayerEvent.PREPARING);
        // Wall-clock start time in milliseconds, kept in the inherited lastPosition field.
        lastPosition = new Date().getTime();
        player.setPlayWhenReady(true);
        playing2 = true;
        // The two true arguments reset the position and the player state, so the new source starts
        // from its default position.
        player.prepare(createMediaSource(), true, true);
        logger.onTitleChanged("Mediaplayer: create and start stream finished");
    }

    /**
     * Scans only the renderer whose index equals type. It returns the first group index that has a
     * selected track, or -1 when no mapped info exists yet, the renderer has no groups, or nothing
     * is selected.
     */
    public final int findActiveTrackIndex(int type) {
        TrackSelectionArray selections = player.getCurrentTrackSelections();
        TrackGroupArray tracks = null;

        TrackSelection selection = null;

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
                if (rendererIndex == type) {
                    tracks = trackInfo.getTrackGroups(rendererIndex);
                    // The selection for a disabled renderer can be null. isTrackSelected then
                    // returns false, so the result is -1.
                    selection = selections.get(rendererIndex);

                    if (tracks.length > 0) {
                        for (int groupIndex = 0; groupIndex < tracks.length; groupIndex++) {
                            TrackGroup group = tracks.get(groupIndex);
                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {

                                logger.onInfo(MessageUtils.startBuilderWithInts("Track active: Renderer/Group ", rendererIndex, " / ", groupIndex, "/").append(isTrackSelected(selection, group, trackIndex)).toString());

                                if (isTrackSelected(selection, group, trackIndex)) {
                                    logger.onInfo(MessageUtils.concatWithInt("Track active result: ", groupIndex));
                                    // The result is a group index, not a track index, which
                                    // matches the codes from buildTrackList and the override made
                                    // by setTrackByType.
                                    return groupIndex;
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Compares the group by reference, so only the exact TrackGroup object held by the selection
     * matches.
     */
    public static boolean isTrackSelected(
            @Nullable TrackSelection selection, TrackGroup group, int track) {
        // get the selection for this track group

        return selection != null && selection.getTrackGroup() == group
                && selection.indexOf(track) != -1;
    }

    /**
     * A ratio stored by onVideoSizeChanged takes priority. Otherwise the ratio is computed from
     * the current video format, and 0 is returned when no size is known.
     */
    @Override
    public double getDisplayRatio() {
        if (aspectRatio != -1) {
            logger.onTitleChanged(MessageUtils.startBuilder("ASPECT: Video Aspect Ratio: ").append(aspectRatio).toString());

            return aspectRatio;
        }

        // Example: a 1280x720 format gives 1.7778, while 720x576 or 704x576 is replaced by 4/3 on
        // the next step.
        double aspectRatio = (double) getSurfaceWidth() / (double) getSurfaceHeight();

        if ((getSurfaceWidth() == 720 || getSurfaceWidth() == 704) && getSurfaceHeight() == 576) {
            aspectRatio = 4.0 / 3.0;
        }

        // Dividing doubles by zero gives Infinity or NaN rather than an exception, so the zero
        // check can safely come after the division.
        if (getSurfaceWidth() == 0 || getSurfaceHeight() == 0) {
            logger.onTitleChanged("ASPECT: Aspect Ratio Fallback: 0.0");

            return 0;
        }

        logger.onTitleChanged("ASPECT: " + getSurfaceWidth() + "/" + getSurfaceHeight());
        logger.onTitleChanged("ASPECT: Aspect Ratio: " + aspectRatio);

        return aspectRatio;
    }

    /**
     * Wraps the given upstream factory in a progressive media source factory; used for file URLs
     * and for the plain-URL fallback.
     */
    @NonNull
    public final ProgressiveMediaSource.Factory buildDataSourceFactory(DataSource.Factory factory) {
        DefaultExtractorsFactory assetDataSource = new DefaultExtractorsFactory();
        synchronized (assetDataSource) {
            assetDataSource.setTsExtractorFlags(8);
        }
        return new ProgressiveMediaSource.Factory(factory);
    }

    /**
     * Builds one entry per track group of renderer type. The label comes from the group's first
     * format, and the code is the group index.
     */
    public List<CodeMessagePair> buildTrackList(int type) {
        List<CodeMessagePair> result = new ArrayList<>();

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector
                .getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int k = 0; k < mappedTrackInfo.getTrackGroups(type).length; k++) {
                Format format1 = mappedTrackInfo.getTrackGroups(type).get(k).getFormat(0);
                // Example: language "deu" with mime "audio/mpeg-L2" gives "[deu] (mpeg-L2)". For
                // type 1 with two channels this becomes "[deu] (Stereo)" before
                // translateAudioName.
                String name = MessageUtils.startBuilder("[").append(format1.language).append("] (").append(format1.sampleMimeType).append(")").toString().replace("audio/", "").replace("application/", "");

                // 1 = audio, 3 = text, 2 = video
                if (type == 1) {
                    if (format1.channelCount == 2) {
                        name = name.replace("mpeg-L2", "Stereo");
                    }
                    name = translateAudioName(name);
                } else if (type == 3) {
                    name = translateSubtitleName(name);
                } else if (type == 2 && name != null) {
                    name = translateLanguageCodes(name);
                }

                // k matches the group index that setTrackByType overrides and findActiveTrackIndex
                // returns, so list codes round-trip.
                result.add(new CodeMessagePair(k, name));
            }
        }

        return result;
    }

    /**
     * The prefix checks run in order. A URL containing ".m3u" anywhere, such as "x.m3u8?a=1", goes
     * to HLS, and any other URL, including a null one, reaches the last branch.
     */
    public MediaSource createMediaSource() {

        if (mediaUrl != null && mediaUrl.startsWith("file:")) {

            final Context context = this.context;
            String userAgent = Util.getUserAgent(context, "Exoplayer");
            return buildDataSourceFactory(new DefaultDataSourceFactory(context, userAgent)).createMediaSource(Uri.parse(mediaUrl));
        }
        else if (mediaUrl != null && mediaUrl.startsWith("rtsp:")) {
            return new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl)));
        }
        else if (mediaUrl != null && mediaUrl.contains(".m3u")) {

            // HLS segments are fetched through HttpDataSourceFactory, which is built with this
            // player.
            HttpDataSourceFactory httpDataSourceFactory = new HttpDataSourceFactory(this);
            HlsMediaSource.Factory dataSourceFactory = new HlsMediaSource.Factory(
                    httpDataSourceFactory);
            Uri uri = Uri.parse(mediaUrl);
            return dataSourceFactory.createMediaSource(uri);
        }
        else {
            // The fallback loads the URL progressively through BasicAuthDataSourceFactory, built
            // from this player and the parsed URI.
            Uri uri = Uri.parse(mediaUrl);
            return buildDataSourceFactory(new BasicAuthDataSourceFactory(this, uri)).createMediaSource(uri);
        }
    }

    /**
     * Returns the active audio group index through getVideoHeight, or -1 when none is selected.
     */
    @Override
    public Integer getAudioTrackIndex() {
        return getVideoHeight();
    }

    /**
     * The list starts with a -1 entry, which setTrackByType treats as disabling the audio
     * renderer.
     */
    @Override
    public List<CodeMessagePair> getAudioTracks() {
        List<CodeMessagePair> result = buildTrackList(1);

        // Add disable option.
        CodeMessagePair pair = new CodeMessagePair(-1, context.getString(R.string.disable_audio));
        // Inserting at 0 shifts the other entries but keeps their codes, because codes are group
        // indices and not list positions.
        result.add(0, pair);

        return result;
    }

    /**
     * Only the subtitlesEnabled flag changes when there is no subtitle view.
     */
    public final void setSubtitleVisible(boolean show) {
        logger.onInfo("Subtitles: setSubtitlesEnabled " + show);
        subtitlesEnabled = show;
        if (displayInfo.subtitleView != null) {
            if (show) {
                displayInfo.subtitleView.setVisibility(View.VISIBLE);
                // Applies the system captioning style and text size before the view is brought in
                // front of the video surface.
                displayInfo.subtitleView.setUserDefaultStyle();
                displayInfo.subtitleView.setUserDefaultTextSize();
                displayInfo.subtitleView.bringToFront();

            }
            else
                displayInfo.subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true once parameters are set, false when no mapped info exists yet or any step
     * throws. The override always picks track 0 of the given group.
     */
    public final boolean setTrackByType(int index, int type) {
        logger.onTitleChanged("Mediaplayer: setTrackByType: " + index + " type: " + type);
        boolean change;
        try {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector
                    .getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(type);
                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(
                        index, 0);

                // A negative index disables the whole renderer, for example -1 from the disable
                // entry. Any other index enables it and applies the override.
                if (index < 0) {
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setRendererDisabled(type, true).setSelectionOverride(type,
                                    rendererTrackGroups, override));
                } else {
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setRendererDisabled(type, false).setSelectionOverride(type,
                                    rendererTrackGroups, override));
                }

                change = true;
            }
            else
                change = false;
        } catch (Exception e) {
            logger.onInfo("Mediaplayer: setTrackByType failed for track " + index + " type: " + type);

            change = false;
        }

        return change;
    }

    /**
     * Returns the same networkCaching value that init passes to the load control as the buffer
     * needed before playback starts.
     */
    @Override
    public int getBufferLength() {
        return displayInfo.networkCaching;
    }

    /**
     * Returns the selected audio group index from findActiveTrackIndex with type 1.
     */
    @Override
    public int getVideoHeight() {
        return findActiveTrackIndex(1);
    }

    /**
     * When no audio group is active, the -1 result matches the disable entry, so its label is
     * returned. "" is returned only if no code matches.
     */
    @Override
    public String getCurrentAudioName() {
        List<CodeMessagePair> tracks = getAudioTracks();
        for (CodeMessagePair current: tracks) {
            if (current.code == getVideoHeight()) {
                return current.message;
            }
        }

        return "";
    }

    /**
     * Looks up the active text group only while subtitles are shown.
     */
    @Override
    public int getSubtitleTrackIndex() {
        if (subtitlesEnabled) {
            return findActiveTrackIndex(3);
        }
        else
            return -1;
    }

    /**
     * Duration in whole seconds, truncated. For example, 125900 ms gives 125.
     */
    @Override
    public long getTimestamp() {
        return player.getDuration() / 1000;
    }

    @Override
    public float getPosition() {
        // A fraction of the duration, as in VlcPlayer. The result is 0 when no player exists or
        // the duration is not known yet.
        return player != null && player.getDuration() > 0 ? (float) player.getCurrentPosition() / player.getDuration() : 0;
    }

    /**
     * Does nothing with the given value.
     */
    @Override
    public void setTimestamp(long curposition) {
    }

    @Override
    public long getDuration2() {
        return 0;
    }

    /**
     * Current position in whole seconds, truncated. For example, 90500 ms gives 90.
     */
    @Override
    public int getState() {
        return (int) (player.getCurrentPosition() / 1000);
    }

    /**
     * Label made from the numeric player state, for example "EXO: 3" while ready.
     */
    @Override
    public String getMediaTitle() {
        return MessageUtils.startBuilder("EXO: ").append(player.getPlaybackState()).toString();
    }

    /**
     * Reads the saved fraction for mediaUrl from the shared PlayerBase.savedPositions map. For
     * example, 0.42 is returned as is, while a missing entry or 1.0 gives 0.
     */
    @Override
    public float getSpeed() {
        Float savedPosition = PlayerBase.savedPositions.get(mediaUrl);
        // The saved value is a fraction of the duration; a position at the end gives 0.
        if (savedPosition == null || savedPosition >= 1) {
            return 0;
        }

        return savedPosition;
    }

    /**
     * Returns the subtitle group index from getSubtitleTrackIndex, or -1 when subtitles are
     * hidden.
     */
    @Override
    public Integer getVolumeLevel() {
        return getSubtitleTrackIndex();
    }

    /**
     * After filtering, codes keep their group indices, so gaps can appear. For example, groups 0
     * (teletext) and 1 give codes -1 and 1.
     */
    @Override
    public List<CodeMessagePair> getSubtitleTracks() {
        List<CodeMessagePair> result = buildTrackList(3);

        // Add disable option.
        final CodeMessagePair pair = new CodeMessagePair(-1, context.getString(R.string.disable_subtitles));
        result.add(0, pair);

        // Remove teletext.
        for (int i = result.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps the remaining indices valid while entries are removed.
            if (result.get(i).message.toLowerCase().contains("teletext")) {
                result.remove(i);
            }
        }

        return result;
    }

    /**
     * Returns the subtitle view from the config, which may be null.
     */
    @Override
    public View getOverlayView() {
        return displayInfo.subtitleView;
    }

    @Override
    public SurfaceView getSurfaceView() {
        if (displayInfo.surfaceView != null) {
            return displayInfo.surfaceView;
        } 
        return null;
    }

    @Override
    public int getSurfaceHeight() {
        // The result is 0 while player.getVideoFormat() is null. getDisplayRatio and applyFullSize
        // divide by this value.
        if (player.getVideoFormat() != null) {
            return player.getVideoFormat().height;
        }
        return 0;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: onPositionDiscontinuity: ", reason));
    }

    @Override
    public int getSurfaceWidth() {
        if (player.getVideoFormat() != null) {
            return player.getVideoFormat().width;
        }
        return 0;
    }

    /**
     * Reports volume as a percentage, the inverse of setAudioDelay. For example, volume 0.5 gives
     * 50.
     */
    @Override
    public int getBufferPercent() {
        return (int) (player.getVolume() * 100);
    }

    /**
     * True only while the last reported state was 4.
     */
    @Override
    public boolean isBuffering() {
        return playbackState2 == 4;
    }

    /**
     * Before the first state callback, playbackState2 is -1, so the result follows playing2 alone.
     */
    @Override
    public boolean isPlaying() {
        // 4 = ended, 2 = buffering, 1 = idle
        return (playbackState2 != 4
                && playbackState2 != 2
                && playbackState2 != 1 && playing2);
    }

    /**
     * Must run before any method that uses player or trackSelector. The config, context and
     * listener are kept in inherited fields for later calls.
     */
    @Override
    public void init(Context context, PlayerConfig info, PlayerListener callback) {
        displayInfo = info;
        this.context = context;
        logger = callback;

        DefaultRenderersFactory renderersFactory = new RendererFactory(context, info.extensionRenderers, info.rendererOptions, Boolean.FALSE);
        if (info.extensionRenderers) {
            // 1 is the library value that turns extension renderers on next to the built-in ones.
            renderersFactory.setExtensionRendererMode(1);
        }

        trackSelector = new DefaultTrackSelector(context);

        if (info.tunnelingEnabled) {
            // Tunneling is switched on only when enabled; the player then requests the audio
            // session id from AudioManager.
            trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(true));
        }

        if (info.customCodecSelector) {
            renderersFactory.setMediaCodecSelector(new DecoderInfoSelector(this));
        }

        // Buffers between 15 s and 50 s. Playback starts after networkCaching ms are buffered and
        // resumes 5 s after a rebuffer. With time prioritized, the 64 KiB byte target does not cap
        // loading, and no back buffer is kept.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, 65536))
                .setBufferDurationsMs(15000, 50000, info.networkCaching, 5000)
                .setTargetBufferBytes(65536).setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(0, false).build();

        // Player callbacks are delivered on this looper, which is the calling thread's looper or
        // the main looper.
        Looper looper = Util.getCurrentOrMainLooper();
        Clock clock = Clock.DEFAULT;
        AnalyticsCollector analyticsCollector = new AnalyticsCollector(clock);

        // shared bandwidth meter instance
        DefaultBandwidthMeter bandwidthMeter;
        // Shares one bandwidth meter across the application instead of creating one per player.
        bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);

        player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter)
                .setAnalyticsCollector(analyticsCollector).setClock(clock).setLooper(looper).build();

        // Takes the scaling mode directly from the config.
        player.setVideoScalingMode(info.videoScalingMode);

        // When surfaceView is set, videoView, subtitlesView and subtitleView must be non-null as
        // well.
        if (info.surfaceView != null) {
            info.videoView.setVisibility(View.GONE);
            info.surfaceView.setVisibility(View.VISIBLE);
            info.subtitlesView.setVisibility(View.GONE);
            info.subtitleView.setVisibility(View.VISIBLE);

            player.setVideoSurfaceHolder(info.surfaceView == null ? null
                    : info.surfaceView.getHolder());
            player.setVideoSurfaceHolder(info.surfaceView.getHolder());
        }

        // This registration drives onPlayerStateChanged, onPlayerError and the other EventListener
        // callbacks that send PlayerEvents.
        player.addListener(this);

        // Only when isCancelled2() returns true are this and an EventLogger added as analytics
        // listeners.
        if (callback.isCancelled2()) {
            player.addAnalyticsListener(this);
            EventLogger eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
        }
        
        // Needed for onVideoSizeChanged, which is the only place aspectRatio gets a real value.
        player.addVideoListener(this);

        logger.onTitleChanged("Mediaplayer: initMediaPlayer finished");
    }

    /**
     * The EventListener variant; it is the only error callback that sends ERROR.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        logger.onInfo("Mediaplayer: onPlayerError: " + error);
        // Stored before ERROR is sent, so a handler of that event already sees this error's text.
        fallbackUrl = error.toString();
        notifyEvent(PlayerEvent.ERROR);
    }

    @Override
    public void onSeekProcessed() {
        logger.onInfo("Mediaplayer: onSeekProcessed");
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return ignoreCache;
    }

    /**
     * Pauses and clears playing2, so isPlaying turns false at once, even before the next state
     * callback.
     */
    @Override
    public void pausePlayback() {
        player.setPlayWhenReady(false);
        playing2 = false;
    }

    /**
     * This and the EventTime callbacks that follow only log, unless noted.
     */
    @Override
    public void onAudioSessionIdChanged(AnalyticsListener.EventTime eventTime,
            int audioSessionId) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onAudioSessionId ", audioSessionId));
    }

    @Override
    public void onAudioUnderrun(AnalyticsListener.EventTime eventTime,
            int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        logger.error(MessageUtils.concatWithInt("Mediaplayer: Trace: onAudioUnderrun ", bufferSize));
    }

    @Override
    public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime,
            int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        logger.onInfo("Mediaplayer: Trace: onBandwidthEstimate " + totalLoadTimeMs +
                "/" + totalBytesLoaded + "/" + bitrateEstimate);
    }

    @Override
    public void onDecoderDisabled(AnalyticsListener.EventTime eventTime, int trackType,
            DecoderCounters decoderCounters) {
        logger.onInfo(MessageUtils.startBuilderWithInt("Mediaplayer: Trace: onDecoderDisabled ", trackType, "/")
                .append(decoderCounters != null ? String.valueOf(decoderCounters.decoderInitCount) : "")
                .toString());
    }

    @Override
    public void onDecoderEnabled(AnalyticsListener.EventTime eventTime, int trackType,
            DecoderCounters decoderCounters) {
        logger.onInfo(MessageUtils.startBuilderWithInt("Mediaplayer: Trace: onDecoderEnabled ", trackType, "/")
                .append(decoderCounters != null ? String.valueOf(decoderCounters.decoderInitCount) : "")
                .toString());
    }

    @Override
    public void onDecoderInitialized(AnalyticsListener.EventTime eventTime, int trackType,
            String decoderName, long initializationDurationMs) {
        logger.onInfo("Mediaplayer: Trace: onDecoderInitialized " + trackType +
                "/" + decoderName + "/" + initializationDurationMs);
    }

    @Override
    public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType,
            Format format) {
        logger.onInfo("Mediaplayer: Trace: onDecoderInputFormatChanged " + trackType +
                "/" + format);
    }

    @Override
    public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime,
            MediaLoadData mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onDownstreamFormatChanged: ").append(mediaLoadData.dataType).toString());
    }

    @Override
    public void onDrmKeysLoaded(AnalyticsListener.EventTime eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmKeysLoaded");
    }

    @Override
    public void onDrmKeysRestored(AnalyticsListener.EventTime eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmKeysRestored");
    }

    @Override
    public void onDrmSessionAcquired(AnalyticsListener.EventTime eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionAcquired");
    }

    @Override
    public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception e) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionManagerError " + e);
    }

    @Override
    public void onDrmSessionReleased(AnalyticsListener.EventTime eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionReleased");
    }

    /**
     * Besides logging, sends DROPPED_FRAMES. This only happens when init registered analytics
     * listeners.
     */
    @Override
    public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames,
            long eventTime1) {
        logger.error("Mediaplayer: Trace: onDroppedVideoFrames " + droppedFrames + "/" + eventTime1);

        notifyEvent(PlayerEvent.DROPPED_FRAMES);
    }

    @Override
    public void onLoadCanceled(AnalyticsListener.EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadCanceled: ").append(loadEventInfo.dataSpec).toString());
    }

    @Override
    public void onLoadCompleted(AnalyticsListener.EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadCompleted: ").append(loadEventInfo.dataSpec).toString());
    }

    @Override
    public void onLoadError(AnalyticsListener.EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {
        logger.onInfo("Mediaplayer: Trace: onLoadError: " + error);
    }

    @Override
    public void onLoadStarted(AnalyticsListener.EventTime eventTime,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadStarted: ").append(loadEventInfo.dataSpec).toString());
    }

    @Override
    public void onMetadata(AnalyticsListener.EventTime eventTime, Metadata metadata) {
        logger.onInfo("Mediaplayer: Trace: onMetadata " + metadata);
    }

    @Override
    public void onPlaybackParametersChanged(AnalyticsListener.EventTime eventTime,
            PlaybackParameters playbackParameters) {
        logger.onInfo("Mediaplayer: Trace: onPlaybackParametersChanged: " + playbackParameters);
    }

    /**
     * Only logs; the ERROR event comes from the EventListener variant.
     */
    @Override
    public void onPlayerError(AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
        logger.error("Mediaplayer: Trace: onPlayerError: " + error);
    }

    /**
     * Only logs; state tracking happens in the EventListener variant.
     */
    @Override
    public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime,
            boolean playWhenReady, int playbackState) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onPlayerStateChanged: ", playbackState));
    }

    @Override
    public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onPositionDiscontinuity: ", reason));
    }

    @Override
    public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object surface, long renderTimeMs) {
        logger.onInfo("Mediaplayer: Trace: onRenderedFirstFrame " + surface);
    }

    @Override
    public void onSeekProcessed(AnalyticsListener.EventTime eventTime) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onSeekStarted ").append(eventTime.eventPlaybackPositionMs).toString());
    }

    @Override
    public void onSeekStarted(AnalyticsListener.EventTime eventTime) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onSeekStarted ").append(eventTime.eventPlaybackPositionMs).toString());
    }

    @Override
    public void onSurfaceSizeChanged(AnalyticsListener.EventTime eventTime, int width,
            int height) {
        logger.onInfo("Mediaplayer: Trace: onSurfaceSizeChanged " + width + "/" + height);
    }

    @Override
    public void onTimelineChanged(AnalyticsListener.EventTime eventTime, int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onTimelineChanged: ", reason));
    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, TrackGroupArray ignored,
            TrackSelectionArray trackSelections) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onTracksChanged: ").append(ignored.length).append("/").append(trackSelections.length).toString());
    }

    /**
     * Computes the display ratio from the pixel size and the pixel aspect, stores it, and sends
     * SIZE_CHANGED.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        float ratio;
        if (height != 0 && width != 0) {
            // Example: 1920x1080 with pixel ratio 1.0 gives 1.7778, and 704x576 gives 1.2222. A
            // zero dimension gives 1.0.
            ratio = width * pixelWidthHeightRatio / height;
        } else {
            ratio = 1.0f;
        }
        // 576-line sources 544 or 720 pixels wide are shown as 16:9
        if ((width == 544 || width == 720) && height == 576) {
            ratio = 1.7777778f;
        }
        // Set before SIZE_CHANGED is sent, so getDisplayRatio already returns this value when
        // listeners react.
        aspectRatio = ratio;
        notifyEvent(PlayerEvent.SIZE_CHANGED);
        logger.onInfo(MessageUtils.startBuilderWithInts("ASPECT: ", displayInfo.displayAspectSetting, "/", displayInfo.displayScaleSetting, "/")
                .append(width).append("/").append(height).append("/")
                .append(pixelWidthHeightRatio).append("/").append(ratio).toString());
    }

    @Override
    public void onVolumeChanged(AnalyticsListener.EventTime eventTime, float volume) {
        logger.onInfo("Mediaplayer: Trace: onVolumeChanged " + volume);
    }

    /**
     * Counterpart of pausePlayback; it does not prepare a source, so a stream must already be
     * prepared.
     */
    @Override
    public void resumePlayback() {
        player.setPlayWhenReady(true);
        playing2 = true;
    }

    /**
     * Releases only when set is true and a player exists. player stays non-null until onReleased
     * clears it.
     */
    @Override
    public void setLooping(boolean set) {
        if (player != null && set) {
            logger.onTitleChanged("Mediaplayer: releaseMedia");

            // release() unregisters the noisy-audio receiver only while it is registered, drops the
            // audio focus, wake and wifi locks, the surface and the media source.
            // After this, player.getCurrentCues() is empty, so selectSubtitleTrack has no stored
            // cues to push into the view.
            player.release();

            logger.onTitleChanged("Mediaplayer: releaseMedia finished");
        }
    }

    /**
     * Clears the reference; afterwards only the methods that check for null can run without
     * failing.
     */
    @Override
    public void onReleased() {
        player = null;
    }

    /**
     * Stores the state before branching, so the isPlaying call below already sees the new value.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        logger.onTitleChanged(MessageUtils.concatWithInt("Mediaplayer: onPlayerStateChanged: ", playbackState));
        playbackState2 = playbackState;

        // 2 = buffering, 4 = ended, 3 = ready
        if (playbackState == 2) {
            notifyEvent(PlayerEvent.BUFFERING);
        } else if (playbackState == 4) {
            notifyEvent(PlayerEvent.END_REACHED);
        } else if (playbackState == 3) {
            // Example: a resume that reaches state 3 sends PLAYING the first time only. A state 3
            // while playing2 is false sends PAUSED each time.
            if (isPlaying()) {
                if (!playbackStarted) {
                    playbackStarted = true;
                    notifyEvent(PlayerEvent.PLAYING);
                }
            } else {
                notifyEvent(PlayerEvent.PAUSED);
            }
        }
    }

    /**
     * Unlike refreshUi, it does not log the URL and it requires a non-null player.
     */
    @Override
    public void hideOverlay() {
        // This follows the same sequence as refreshUi, but it also clears aspectRatio so that the
        // previous video's ratio is not reused. It calls player.stop(false) before preparing the new
        // source.
        playbackStarted = false;
        setSubtitleVisible(false);
        // Back to -1, so getDisplayRatio computes from the format until the new video reports its
        // size.
        aspectRatio = -1;
        player.stop(false);

        notifyEvent(PlayerEvent.PREPARING);
        lastPosition = new Date().getTime();
        player.setPlayWhenReady(true);
        playing2 = true;
        player.prepare(createMediaSource(), true, true);
    }

    /**
     * Resets a ScaledVideoView to factor 1 and ignores width and height. SURFACE_SIZE_CHANGED is
     * sent even when there is no surface view.
     */
    @Override
    public void applyDisplaySize(int width, int height) {
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null && surfaceView instanceof ScaledVideoView) {
            ScaledVideoView scaledView = (ScaledVideoView) surfaceView;
            double factor = 1;
            scaledView.setScaleFactor(factor);
        }

        notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    /**
     * Scales the video to cover the display by taking the larger of the width and height factors,
     * and centres it.
     */
    @Override
    public void applyFullSize(int width, int height) {
        logger.onTitleChanged("ASPECT: Surface Fit Screen");
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            // Example: a 1920x1080 display with 720x576 video gives 2.667 and 1.875, so 2.667 is
            // used. With no video format both divisors are 0, and the factors become Infinity.
            double factor = (1.0 * displayInfo.getDisplayWidth()
                    / getSurfaceWidth()) * 1.0;
            double factor2 = (1.0 * displayInfo.displayHeight
                    / getSurfaceHeight()) * 1.0;

            if (surfaceView instanceof ScaledVideoView) {
                ScaledVideoView scaledView = (ScaledVideoView) surfaceView;

                scaledView.setScaleFactor(Math.max(factor, factor2));
            }

            // The surface is sized in video pixels and centred (-1 is RelativeLayout.TRUE);
            // enlarging it is left to the ScaledVideoView scale factor.
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                    getSurfaceWidth(), getSurfaceHeight());
            videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            videoParams.width = getSurfaceWidth();
            videoParams.height = getSurfaceHeight();
            surfaceView.setLayoutParams(videoParams);
            // set subtitle params
            if (displayInfo.subtitleView != null) {
                RelativeLayout.LayoutParams subParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                subParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                displayInfo.subtitleView.setLayoutParams(subParams);
            }

            notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
        }
    }

    /**
     * Only logs timeline changes.
     */
    @Override
    public void onTimelineChanged(Timeline timeline,
            @Nullable Object manifest, int reason) {
        logger.onTitleChanged("Mediaplayer: onTimelineChanged");
    }

    /**
     * pos is in seconds; for example, 90 seeks to 90000 ms.
     */
    @Override
    public void seekToPosition(int pos) {
        logger.onTitleChanged(MessageUtils.concatWithInt("POS: Seek to ", pos));

        player.seekTo(pos * 1000);
        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    @Override
    public void onRenderedFirstFrame() {
        logger.onTitleChanged("onRenderedFirstFrame");
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width,
            int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        logger.onInfo(MessageUtils.startBuilderWithInts("Mediaplayer: Trace: onVideoSizeChanged ", width, "/", height, "/").append(pixelWidthHeightRatio).toString());
    }

    /**
     * Passes the call on to the interface default.
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.EventListener.super.onRepeatModeChanged(repeatMode);
    }

    /**
     * Shuffle mode changes are ignored.
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean enabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onIsPlayingChanged(AnalyticsListener.EventTime eventTime, boolean isPlaying) {
        AnalyticsListener.super.onIsPlayingChanged(eventTime, isPlaying);
    }

    /**
     * Loading changes are ignored.
     */
    @Override
    public void onLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(AnalyticsListener.EventTime eventTime, int reason) {
        AnalyticsListener.super.onPlaybackSuppressionReasonChanged(eventTime, reason);
    }
}
