package app.media.source;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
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
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.google.android.exoplayer2.util.Util;

import d.e.b.b.c1.m;
import d.e.b.b.h1.h0.i_2;
import d.e.b.b.h1.h0.s.h_2;
import d.e.b.b.h1.s;
import d.e.b.b.h1.v;
import d.e.b.b.i1.k;
import d.e.b.b.k0;
import d.e.b.b.l0;
import d.e.b.b.l1.j_2;
import d.e.b.b.l1.o;
import d.e.b.b.l1.q;
import d.e.b.b.l1.w;
import d.e.b.b.m0;
import d.e.b.b.n1.n;
import d.e.b.b.p;
import d.e.b.b.u;
import d.e.b.b.v0;
import d.e.b.b.w0;
import d.e.b.b.x;

import de.zenrotec.dreamplayer.exo.ui.ScaledVideoView;
import de.zenrotec.dreamplayer.exo.ui.SubtitleView;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExoVideoPlayer extends StubPlayer implements m0.a, d.e.b.b.z0.c_2, n, k {
    public v0 player;
    public DefaultTrackSelector trackSelector;
    /**
     * The value -1 means not yet known. onVideoSizeChanged sets it, and hideOverlay resets it.
     */
    public float aspectRatio = -1.0f;

    public ExoVideoPlayer(BasePlayerActivity activity) {
        super(activity);
    }
    public boolean playing2;
    public boolean playbackStarted = false;

    public boolean subtitlesEnabled;

    /**
     * The value is -1 until t delivers the first playback state.
     */
    public int playbackState2 = -1;

    @Override
    public void A(List<d.e.b.b.i1.b> cues) {
        // cues must be non-null, because its size is logged.
        if (displayInfo.subtitleView != null) {
            SubtitleView subtitleView = displayInfo.subtitleView;

            logger.onInfo(MessageUtils.startBuilder("Subtitle: Cues ").append(cues.size()).toString());

            subtitleView.setCues(cues);
        }
    }

    @Override
    public boolean selectAudioTrack(int index) {
        boolean success = setTrackByType(index, 1);

        logger.onInfo("Setting audio track " + index + ": " + success);

        return success;
    }

    @Override
    public void D(TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {
        logger.onTitleChanged(MessageUtils.startBuilder("Mediaplayer: onTracksChanged ").append(trackGroups.a).append(" / ").append(trackSelections.length)
                .toString());

        logger.onInfo("Track active:" + trackGroups.a + " / " + trackSelections.length);
    }

    @Override
    public void setVolume(float pos) {
        logger.onTitleChanged("POS: setMovieposition: " + pos);

        // The fractional part of pos is dropped before it is passed to player.a.
        player.a((long) pos);

        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    @Override
    public boolean selectSubtitleTrack(int index) {
        boolean success = setTrackByType(index, 3);
        logger.onInfo("Subtitles: Setting subtitle track " + index + ": " + success);

        if (displayInfo.subtitleView != null) {
            player.h.remove(this);
            if (index != -1) {
                // The list held in player.A is passed to A at once, so the view has cues before
                // the next update. An empty list is skipped.
                if (!player.A.isEmpty()) {
                    A(player.A);
                }
                player.h.add(this);

                setSubtitleVisible(true);
            }
            else {
                setSubtitleVisible(false);
            }
        }

        return success;
    }

    @Override
    public void setAudioDelay(int value) {
        // value is read as a percentage and clamped to 0..1. For example, 50 gives 0.5, 250 gives
        // 1.0 and -10 gives 0.0. Nothing is stored or notified when the value is unchanged.
        player.z();
        float volume = Util.constrainValue(value / 100.0f, 0.0f, 1.0f);
        if (player.y != volume) {
            player.y = volume;
            player.l();
            for (d.e.b.b.a1.k audioListener : player.g) {
                audioListener.c(volume);
            }
        }
    }

    @Override
    public void G(int width, int height) {
        logger.onTitleChanged("onSurfaceSizeChanged: " + width + "/" + height);
    }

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
    public void H(k0 playbackParameters) {
        logger.onInfo("Mediaplayer: onPlaybackParametersChanged: " + playbackParameters);
    }

    @Override
    public void setScale(int seconds) {
        logger.onInfo(MessageUtils.concatWithInt("Skip seconds ", seconds));
        // seconds * 1000 is computed in int, so it is exact only for magnitudes up to 2,147,483
        // seconds. A negative result is clamped to 0. For example, at 5000 with seconds -10 the
        // sum is -5000, which becomes 0.
        long nextPos = player.getCurrentPosition() + seconds * 1000;
        if (nextPos < 0) {
            nextPos = 0;
        }

        // set movie position
        player.a(nextPos);
        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    @Override
    public void setPlayingFlag(boolean newFollowingUrl) {
        // Nothing happens without a player. The position is saved only when savePositionOnStop is
        // set, and the save happens before player.k(false).
        if (player != null) {
            logger.onTitleChanged("Mediaplayer: stopMedia");

            if (savePositionOnStop) {
                saveMoviePosition();
            }
            player.k(false);

            logger.onTitleChanged("Mediaplayer: stopMedia finished");

            notifyEvent(PlayerEvent.STOPPED);
        }
    }

    @Override
    public void J(boolean isPlaying) {
        logger.onTitleChanged("Mediaplayer: onIsPlayingChanged: " + isPlaying);
    }

    @Override
    public void refreshUi() {
        // playbackStarted is reset so that t reports PLAYING once more for the new stream.
        // playing2 is set before e(...) is called, so isPlaying can already be true when the first
        // state callbacks arrive.
        logger.onTitleChanged(MessageUtils.startBuilder("Mediaplayer: create and start stream: ").append(mediaUrl).toString());
        playbackStarted = false;
        setSubtitleVisible(false);
        notifyEvent(PlayerEvent.PREPARING);
        // lastPosition holds milliseconds since the epoch, taken just before the stream is
        // prepared.
        lastPosition = new Date().getTime();
        player.u(true);
        playing2 = true;
        player.e(createMediaSource(), true, true);
        logger.onTitleChanged("Mediaplayer: create and start stream finished");
    }

    /**
     * Returns the group index, not the track index, of the first group of renderer `type` that
     * holds a selected track. It returns -1 when there is no mapped info, when type is not below
     * the renderer count, or when nothing is selected.
     */
    public final int findActiveTrackIndex(int type) {
        player.z();
        TrackSelectionArray selections = player.c.s_2.i.selections;
        TrackGroupArray tracks = null;

        TrackSelection selection = null;

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
                if (rendererIndex == type) {
                    tracks = trackInfo.getTrackGroups(rendererIndex);
                    // This can be null when the renderer has no selection; isTrackSelected then
                    // yields false.
                    selection = selections.get(rendererIndex);

                    if (tracks.a > 0) {
                        for (int groupIndex = 0; groupIndex < tracks.a; groupIndex++) {
                            TrackGroup group = tracks.b[groupIndex];
                            for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {

                                logger.onInfo(MessageUtils.startBuilderWithInts("Track active: Renderer/Group ", rendererIndex, " / ", groupIndex, "/").append(isTrackSelected(selection, group, trackIndex)).toString());

                                if (isTrackSelected(selection, group, trackIndex)) {
                                    logger.onInfo(MessageUtils.concatWithInt("Track active result: ", groupIndex));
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

    public static boolean isTrackSelected(
            @Nullable TrackSelection selection, TrackGroup group, int track) {
        // get the selection for this track group

        return selection != null && selection.getTrackGroup() == group
                && selection.indexOf(track) != -1;
    }

    @Override
    public double getDisplayRatio() {
        // A ratio taken from the video size takes precedence over one derived from the surface
        // size.
        if (aspectRatio != -1) {
            logger.onTitleChanged(MessageUtils.startBuilder("ASPECT: Video Aspect Ratio: ").append(aspectRatio).toString());

            return aspectRatio;
        }

        // Doubles are divided before the zero check, so a zero height gives Infinity or NaN
        // instead of an exception; the check further down then returns 0.
        double aspectRatio = (double) getSurfaceWidth() / (double) getSurfaceHeight();

        // 720x576 would give 1.25 and 704x576 about 1.222. Both are reported as 4:3, about 1.3333.
        if ((getSurfaceWidth() == 720 || getSurfaceWidth() == 704) && getSurfaceHeight() == 576) {
            aspectRatio = 4.0 / 3.0;
        }

        if (getSurfaceWidth() == 0 || getSurfaceHeight() == 0) {
            logger.onTitleChanged("ASPECT: Aspect Ratio Fallback: 0.0");

            return 0;
        }

        logger.onTitleChanged("ASPECT: " + getSurfaceWidth() + "/" + getSurfaceHeight());
        logger.onTitleChanged("ASPECT: Aspect Ratio: " + aspectRatio);

        return aspectRatio;
    }

    @NonNull
    public final s.b buildDataSourceFactory(j_2.a factory) {
        d.e.b.b.e1.f_2 assetDataSource = new d.e.b.b.e1.f_2();
        synchronized (assetDataSource) {
            assetDataSource.a = 8;
        }
        return new s.b(factory);
    }

    /**
     * Builds one entry per track group of renderer `type`. The entry code is the group index,
     * which is the same numbering that findActiveTrackIndex returns and setTrackByType accepts.
     * The label comes from the group's first format, with "audio/" and "application/" removed. The
     * list is empty when no mapped info exists yet.
     */
    public List<CodeMessagePair> buildTrackList(int type) {
        List<CodeMessagePair> result = new ArrayList<>();

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector
                .getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            for (int k = 0; k < mappedTrackInfo.getTrackGroups(type).a; k++) {
                Format format1 = mappedTrackInfo.getTrackGroups(type).b[k].b[0];
                String name = MessageUtils.startBuilder("[").append(format1.A).append("] (").append(format1.i).append(")").toString().replace("audio/", "").replace("application/", "");

                // 1 = audio, 3 = text, 2 = video
                if (type == 1) {
                    if (format1.v == 2) {
                        name = name.replace("mpeg-L2", "Stereo");
                    }
                    name = translateAudioName(name);
                } else if (type == 3) {
                    name = translateSubtitleName(name);
                } else if (type == 2 && name != null) {
                    name = translateLanguageCodes(name);
                }

                result.add(new CodeMessagePair(k, name));
            }
        }

        return result;
    }

    public v createMediaSource() {

        // Routes are tried in this order: "file:" prefix, then "rtsp:" prefix, then any URL
        // containing ".m3u" (which covers ".m3u8"). A file: URL containing ".m3u" therefore takes
        // the file route. A null mediaUrl falls through to the last branch.
        if (mediaUrl != null && mediaUrl.startsWith("file:")) {

            final Context context = this.context;
            String userAgent = Util.getUserAgent(context, "Exoplayer");
            return buildDataSourceFactory(new q(context, userAgent)).a(Uri.parse(mediaUrl));
        }
        else if (mediaUrl != null && mediaUrl.startsWith("rtsp:")) {
            d.e.b.b.h1.j0.m.a.c_2 sdpParser = Assertions.checkNotNull(new d.e.b.b.h1.j0.a());
            return new d.e.b.b.h1.j0.d_2(Uri.parse(mediaUrl), sdpParser, player, null);
        }
        else if (mediaUrl != null && mediaUrl.contains(".m3u")) {

            HttpDataSourceFactory httpDataSourceFactory = new HttpDataSourceFactory(this);
            HlsMediaSource.Factory dataSourceFactory = new HlsMediaSource.Factory(
                    httpDataSourceFactory);
            Uri uri = Uri.parse(mediaUrl);
            i_2 hlsDataSourceFactory = dataSourceFactory.a_4;
            d.e.b.b.h1.h0.j_2 extractorFactory = dataSourceFactory.b;
            d.e.b.b.h1.q loaderFactory = dataSourceFactory.e;
            m drmSessionManager = dataSourceFactory.f;
            w loadErrorPolicy = dataSourceFactory.g;
            h_2 playlistParserFactory = dataSourceFactory.c;
            // The playlist tracker is built from the same data source factory, error policy and
            // parser factory that the HlsMediaSource receives.
            d.e.b.b.h1.h0.s.c_2 playlistTracker = new d.e.b.b.h1.h0.s.c_2(hlsDataSourceFactory, loadErrorPolicy, playlistParserFactory);
            int metadataType = dataSourceFactory.h;
            return new HlsMediaSource(uri, hlsDataSourceFactory, extractorFactory, loaderFactory, drmSessionManager,
                    loadErrorPolicy, playlistTracker, false, metadataType, false, null, null);
        }
        else {
            Uri uri = Uri.parse(mediaUrl);
            return buildDataSourceFactory(new BasicAuthDataSourceFactory(this, uri)).a(uri);
        }
    }

    @Override
    public Integer getAudioTrackIndex() {
        return getVideoHeight();
    }

    @Override
    public List<CodeMessagePair> getAudioTracks() {
        List<CodeMessagePair> result = buildTrackList(1);

        // Add disable option.
        CodeMessagePair pair = new CodeMessagePair(-1, context.getString(R.string.disable_audio));
        // The -1 entry at the front matches setTrackByType, where a negative index disables the
        // renderer.
        result.add(0, pair);

        return result;
    }

    /**
     * The flag is updated even when no subtitle view exists. While it is false,
     * getSubtitleTrackIndex reports -1.
     */
    public final void setSubtitleVisible(boolean show) {
        logger.onInfo("Subtitles: setSubtitlesEnabled " + show);
        subtitlesEnabled = show;
        if (displayInfo.subtitleView != null) {
            if (show) {
                displayInfo.subtitleView.setVisibility(View.VISIBLE);
                displayInfo.subtitleView.setUserDefaultStyle();
                displayInfo.subtitleView.setUserDefaultTextSize();
                displayInfo.subtitleView.bringToFront();

            }
            else
                displayInfo.subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * index is a group index; the override always picks track 0 of that group. A negative index
     * disables the renderer, while a non-negative one enables it. Both paths set an override. The
     * method returns true once parameters are applied. It returns false when no mapped info exists
     * or when any exception is thrown; the exception is logged and not rethrown.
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

    @Override
    public int getAspectMode() {
        return displayInfo.bufferForPlaybackMs;
    }

    @Override
    public int getVideoHeight() {
        return findActiveTrackIndex(1);
    }

    @Override
    public String getCurrentAudioName() {
        // When no audio group is active, findActiveTrackIndex returns -1, so this matches the
        // "disable" entry added at the front. The method returns "" only if nothing matches.
        List<CodeMessagePair> tracks = getAudioTracks();
        for (CodeMessagePair current: tracks) {
            if (current.code == getVideoHeight()) {
                return current.message;
            }
        }

        return "";
    }

    @Override
    public int getSubtitleTrackIndex() {
        // The result is -1 while subtitles are hidden, even if a text track is selected.
        if (subtitlesEnabled) {
            return findActiveTrackIndex(3);
        }
        else
            return -1;
    }

    @Override
    public long getTimestamp() {
        player.z();
        // The division truncates; 95500 becomes 95.
        return player.c.getDuration() / 1000;
    }

    @Override
    public float getPosition() {
        // The result is 0 when no player exists.
        return player != null? player.getCurrentPosition() : 0;
    }

    @Override
    public void setTimestamp(long curposition) {
    }

    @Override
    public long getDuration2() {
        return 0;
    }

    @Override
    public int getState() {
        // The result is in whole seconds of the current position, truncated.
        return (int) (player.getCurrentPosition() / 1000);
    }

    @Override
    public String getMediaTitle() {
        return MessageUtils.startBuilder("EXO: ").append(player.getPlaybackState()).toString();
    }

    @Override
    public float getSpeed() {
        Float savedPosition = PlayerBase.savedPositions.get(mediaUrl);
        // The saved value is compared against the duration scaled back by 1000. If the duration is
        // 95 and the saved value is 95000 or more, the result is 0. A duration of 0 or less skips
        // that check.
        if (savedPosition == null || (getTimestamp() > 0 && savedPosition >= getTimestamp() * 1000)) {
            return 0;
        }

        return savedPosition;
    }

    @Override
    public Integer getVolumeLevel() {
        return getSubtitleTrackIndex();
    }

    @Override
    public List<CodeMessagePair> getSubtitleTracks() {
        List<CodeMessagePair> result = buildTrackList(3);

        // Add disable option.
        final CodeMessagePair pair = new CodeMessagePair(-1, context.getString(R.string.disable_subtitles));
        result.add(0, pair);

        // Remove teletext.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).message.toLowerCase().contains("teletext")) {
                result.remove(i);
            }
        }

        return result;
    }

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
        // The result is 0 while player.r is null. getDisplayRatio and applyFullSize divide by this
        // value.
        if (player.r != null) {
            return player.r.o;
        }
        return 0;
    }

    @Override
    public void g(int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: onPositionDiscontinuity: ", reason));
    }

    @Override
    public int getSurfaceWidth() {
        if (player.r != null) {
            return player.r.n;
        }
        return 0;
    }

    @Override
    public int getBufferPercent() {
        // This reverses the scaling in setAudioDelay; a stored 0.5 gives 50.
        return (int) (player.y * 100);
    }

    @Override
    public boolean isBuffering() {
        return playbackState2 == 4;
    }

    @Override
    public boolean isPlaying() {
        // 4 = ended, 2 = buffering, 1 = idle
        return (playbackState2 != 4
                && playbackState2 != 2
                && playbackState2 != 1 && playing2);
    }

    @Override
    public void initPlayer(Context context, PlayerConfig info, PlayerListener callback) {
        // The fields are set first because every later step and every callback logs through logger
        // and reads displayInfo.
        displayInfo = info;
        this.context = context;
        logger = callback;

        d.e.b.b.w renderersFactory = new RendererFactory(context, info.extensionRenderers, info.rendererOptions, Boolean.FALSE);
        if (info.extensionRenderers) {
            renderersFactory.b = 1;
        }

        trackSelector = new DefaultTrackSelector(context);

        if (info.tunnelingEnabled) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A fresh audio session id is requested from AudioManager only when tunneling is
            // enabled.
            trackSelector.setTunnelingAudioSessionId(audioManager.generateAudioSessionId());
        }

        if (info.customCodecSelector) {
            renderersFactory.c = new DecoderInfoSelector(this);
        }

        u loadControl = new u(new d.e.b.b.l1.n(true, 65536), 15000, 15000,
                50000, info.bufferForPlaybackMs, 5000, 65536, true, 0, false);

        Looper looper = Util.getLooper();
        Clock clock = Clock.DEFAULT;
        d.e.b.b.z0.a analyticsCollector = new d.e.b.b.z0.a(clock);

        // shared bandwidth meter instance
        o bandwidthMeter;
        // Only one bandwidth meter is created, under the class lock, and it is shared by all
        // instances of this player.
        synchronized (o.class) {
            if (o.s == null) {
                o.a builder = new o.a(context);
                o.s = new o(builder.a, builder.b, builder.c, builder.d_4, builder.e);
            }
            bandwidthMeter = o.s;
        }

        player = new v0(context, renderersFactory,
                trackSelector, loadControl, null, bandwidthMeter,
                analyticsCollector, clock, looper);

        player.m(info.videoScalingMode);

        // When surfaceView is set, secondaryVideoView, secondarySubtitleView and subtitleView must
        // be non-null as well.
        if (info.surfaceView != null) {
            info.secondaryVideoView.setVisibility(View.GONE);
            info.surfaceView.setVisibility(View.VISIBLE);
            info.secondarySubtitleView.setVisibility(View.GONE);
            info.subtitleView.setVisibility(View.VISIBLE);

            player.o(info.surfaceView == null ? null
                    : info.surfaceView.getHolder());
            player.o(info.surfaceView.getHolder());
        }

        player.z();
        player.c.h.addIfAbsent(new d.e.b.b.q.a(this));

        // Only when isCancelled2() returns true are this and an EventLogger added to player.m.a.
        if (callback.isCancelled2()) {
            player.z();
            player.m.a.add(this);
            EventLogger eventLogger = new EventLogger(trackSelector);
            player.z();
            player.m.a.add(eventLogger);
        }
        
        player.f.add(this);

        logger.onTitleChanged("Mediaplayer: initMediaPlayer finished");
    }

    @Override
    public void l(x error) {
        logger.onInfo("Mediaplayer: onPlayerError: " + error);
        // The error text is stored before ERROR is sent, so handlers can read it from fallbackUrl.
        fallbackUrl = error.toString();
        notifyEvent(PlayerEvent.ERROR);
    }

    @Override
    public void m() {
        logger.onInfo("Mediaplayer: onSeekProcessed");
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return savePositionOnStop;
    }

    @Override
    public void pausePlayback() {
        // Clearing playing2 makes isPlaying false whatever the player state is.
        player.u(false);
        playing2 = false;
    }

    @Override
    public void onAudioSessionId(d.e.b.b.z0.c_2.a eventTime,
            int audioSessionId) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onAudioSessionId ", audioSessionId));
    }

    @Override
    public void onAudioUnderrun(d.e.b.b.z0.c_2.a eventTime,
            int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        logger.error(MessageUtils.concatWithInt("Mediaplayer: Trace: onAudioUnderrun ", bufferSize));
    }

    @Override
    public void onBandwidthEstimate(d.e.b.b.z0.c_2.a eventTime,
            int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        logger.onInfo("Mediaplayer: Trace: onBandwidthEstimate " + totalLoadTimeMs +
                "/" + totalBytesLoaded + "/" + bitrateEstimate);
    }

    @Override
    public void onDecoderDisabled(d.e.b.b.z0.c_2.a eventTime, int trackType,
            d.e.b.b.b1.d_2 decoderCounters) {
        logger.onInfo(MessageUtils.startBuilderWithInt("Mediaplayer: Trace: onDecoderDisabled ", trackType, "/")
                .append(decoderCounters != null ? String.valueOf(decoderCounters.a) : "")
                .toString());
    }

    @Override
    public void onDecoderEnabled(d.e.b.b.z0.c_2.a eventTime, int trackType,
            d.e.b.b.b1.d_2 decoderCounters) {
        logger.onInfo(MessageUtils.startBuilderWithInt("Mediaplayer: Trace: onDecoderEnabled ", trackType, "/")
                .append(decoderCounters != null ? String.valueOf(decoderCounters.a) : "")
                .toString());
    }

    @Override
    public void onDecoderInitialized(d.e.b.b.z0.c_2.a eventTime, int trackType,
            String decoderName, long initializationDurationMs) {
        logger.onInfo("Mediaplayer: Trace: onDecoderInitialized " + trackType +
                "/" + decoderName + "/" + initializationDurationMs);
    }

    @Override
    public void onDecoderInputFormatChanged(d.e.b.b.z0.c_2.a eventTime, int trackType,
            Format format) {
        logger.onInfo("Mediaplayer: Trace: onDecoderInputFormatChanged " + trackType +
                "/" + format);
    }

    @Override
    public void onDownstreamFormatChanged(d.e.b.b.z0.c_2.a eventTime,
            d.e.b.b.h1.w.c_2 mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onDownstreamFormatChanged: ").append(mediaLoadData.a).toString());
    }

    @Override
    public void onDrmKeysLoaded(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmKeysLoaded");
    }

    @Override
    public void onDrmKeysRestored(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmKeysRestored");
    }

    @Override
    public void onDrmSessionAcquired(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionAcquired");
    }

    @Override
    public void onDrmSessionManagerError(d.e.b.b.z0.c_2.a eventTime, Exception e) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionManagerError " + e);
    }

    @Override
    public void onDrmSessionReleased(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onDrmSessionReleased");
    }

    @Override
    public void onDroppedVideoFrames(d.e.b.b.z0.c_2.a eventTime, int droppedFrames,
            long eventTime1) {
        logger.error("Mediaplayer: Trace: onDroppedVideoFrames " + droppedFrames + "/" + eventTime1);

        notifyEvent(PlayerEvent.DROPPED_FRAMES);
    }

    @Override
    public void onLoadCanceled(d.e.b.b.z0.c_2.a eventTime,
            d.e.b.b.h1.w.b loadEventInfo, d.e.b.b.h1.w.c_2 mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadCanceled: ").append(loadEventInfo.a).toString());
    }

    @Override
    public void onLoadCompleted(d.e.b.b.z0.c_2.a eventTime,
            d.e.b.b.h1.w.b loadEventInfo, d.e.b.b.h1.w.c_2 mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadCompleted: ").append(loadEventInfo.a).toString());
    }

    @Override
    public void onLoadError(d.e.b.b.z0.c_2.a eventTime,
            d.e.b.b.h1.w.b loadEventInfo, d.e.b.b.h1.w.c_2 mediaLoadData, IOException error,
            boolean wasCanceled) {
        logger.onInfo("Mediaplayer: Trace: onLoadError: " + error);
    }

    @Override
    public void onLoadStarted(d.e.b.b.z0.c_2.a eventTime,
            d.e.b.b.h1.w.b loadEventInfo, d.e.b.b.h1.w.c_2 mediaLoadData) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onLoadStarted: ").append(loadEventInfo.a).toString());
    }

    @Override
    public void onMediaPeriodCreated(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onMediaPeriodCreated");
    }

    @Override
    public void onMediaPeriodReleased(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onMediaPeriodReleased");
    }

    @Override
    public void onMetadata(d.e.b.b.z0.c_2.a eventTime, Metadata metadata) {
        logger.onInfo("Mediaplayer: Trace: onMetadata " + metadata);
    }

    @Override
    public void onPlaybackParametersChanged(d.e.b.b.z0.c_2.a eventTime,
            k0 playbackParameters) {
        logger.onInfo("Mediaplayer: Trace: onPlaybackParametersChanged: " + playbackParameters);
    }

    @Override
    public void onPlayerError(d.e.b.b.z0.c_2.a eventTime, x error) {
        logger.error("Mediaplayer: Trace: onPlayerError: " + error);
    }

    @Override
    public void onPlayerStateChanged(d.e.b.b.z0.c_2.a eventTime,
            boolean playWhenReady, int playbackState) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onPlayerStateChanged: ", playbackState));
    }

    @Override
    public void onPositionDiscontinuity(d.e.b.b.z0.c_2.a eventTime, int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onPositionDiscontinuity: ", reason));
    }

    @Override
    public void onReadingStarted(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo("Mediaplayer: Trace: onReadingStarted");
    }

    @Override
    public void onRenderedFirstFrame(d.e.b.b.z0.c_2.a eventTime, Surface surface) {
        logger.onInfo("Mediaplayer: Trace: onRenderedFirstFrame " + surface);
    }

    @Override
    public void onSeekProcessed(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onSeekStarted ").append(eventTime.e).toString());
    }

    @Override
    public void onSeekStarted(d.e.b.b.z0.c_2.a eventTime) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onSeekStarted ").append(eventTime.e).toString());
    }

    @Override
    public void onSurfaceSizeChanged(d.e.b.b.z0.c_2.a eventTime, int width,
            int height) {
        logger.onInfo("Mediaplayer: Trace: onSurfaceSizeChanged " + width + "/" + height);
    }

    @Override
    public void onTimelineChanged(d.e.b.b.z0.c_2.a eventTime, int reason) {
        logger.onInfo(MessageUtils.concatWithInt("Mediaplayer: Trace: onTimelineChanged: ", reason));
    }

    @Override
    public void onTracksChanged(d.e.b.b.z0.c_2.a eventTime, TrackGroupArray ignored,
            TrackSelectionArray trackSelections) {
        logger.onInfo(MessageUtils.startBuilder("Mediaplayer: Trace: onTracksChanged: ").append(ignored.a).append("/").append(trackSelections.length).toString());
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        float ratio;
        if (height != 0 && width != 0) {
            // For example, 1920x1080 with pixel ratio 1.0 gives about 1.7778. A zero width or
            // height gives 1.0.
            ratio = width * pixelWidthHeightRatio / height;
        } else {
            ratio = 1.0f;
        }
        // 576-line sources 544 or 720 pixels wide are shown as 16:9
        if ((width == 544 || width == 720) && height == 576) {
            ratio = 1.7777778f;
        }
        // The ratio is stored before SIZE_CHANGED is sent, so handlers that read getDisplayRatio
        // see the new value.
        aspectRatio = ratio;
        notifyEvent(PlayerEvent.SIZE_CHANGED);
        logger.onInfo(MessageUtils.startBuilderWithInts("ASPECT: ", displayInfo.displayAspectSetting, "/", displayInfo.displayScaleSetting, "/")
                .append(width).append("/").append(height).append("/")
                .append(pixelWidthHeightRatio).append("/").append(ratio).toString());
    }

    @Override
    public void onVolumeChanged(d.e.b.b.z0.c_2.a eventTime, float volume) {
        logger.onInfo("Mediaplayer: Trace: onVolumeChanged " + volume);
    }

    @Override
    public void resumePlayback() {
        player.u(true);
        playing2 = true;
    }

    @Override
    public void setLooping(boolean set) {
        if (player != null && set) {
            logger.onTitleChanged("Mediaplayer: releaseMedia");

            player.z();
            d.e.b.b.o noisyReceiver = player.n;
            // The receiver is unregistered only while noisyReceiver.c is set, and the flag is
            // cleared afterwards. Android's unregisterReceiver throws IllegalArgumentException for
            // a receiver that is not registered, so a second call must not reach it.
            if (noisyReceiver.c) {
                noisyReceiver.a.unregisterReceiver(noisyReceiver.b);
                noisyReceiver.c = false;
            }
            player.p.a = false;
            player.q.a = false;
            p audioFocus = player.o;
            audioFocus.c = null;
            audioFocus.a();
            player.c.o();
            player.g();
            Surface surface = player.s_2;
            // The surface is released only when player.t is set. In every case the reference is
            // dropped.
            if (surface != null) {
                if (player.t) {
                    surface.release();
                }
                player.s_2 = null;
            }
            v mediaSource = player.z;
            if (mediaSource != null) {
                mediaSource.c(player.m);
                player.z = null;
            }
            if (player.C) {
                ((PriorityTaskManager) Assertions.checkNotNull(null)).remove(0);
                player.C = false;
            }
            player.l.d(player.m);
            // After this, player.A is empty, so selectSubtitleTrack has no stored cues to push
            // into the view.
            player.A = Collections.emptyList();

            logger.onTitleChanged("Mediaplayer: releaseMedia finished");
        }
    }

    @Override
    public void onReleased() {
        // After this, only getPosition, setPlayingFlag and setLooping check for a null player.
        // Every other method that touches player throws a NullPointerException.
        player = null;
    }

    @Override
    public void t(boolean playWhenReady, int playbackState) {
        logger.onTitleChanged(MessageUtils.concatWithInt("Mediaplayer: onPlayerStateChanged: ", playbackState));
        playbackState2 = playbackState;

        // 2 = buffering, 4 = ended, 3 = ready
        if (playbackState == 2) {
            notifyEvent(PlayerEvent.BUFFERING);
        } else if (playbackState == 4) {
            notifyEvent(PlayerEvent.END_REACHED);
        } else if (playbackState == 3) {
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

    @Override
    public void hideOverlay() {
        // This follows the same sequence as refreshUi, but it also clears aspectRatio so that the
        // previous video's ratio is not reused. It calls player.k(false) before preparing the new
        // source.
        playbackStarted = false;
        setSubtitleVisible(false);
        aspectRatio = -1;
        player.k(false);

        notifyEvent(PlayerEvent.PREPARING);
        lastPosition = new Date().getTime();
        player.u(true);
        playing2 = true;
        player.e(createMediaSource(), true, true);
    }

    @Override
    public void applyDisplaySize(int width, int height) {
        SurfaceView surfaceView = getSurfaceView();
        // The scale is reset to 1 only for a ScaledVideoView. SURFACE_SIZE_CHANGED is sent even
        // when no surface view exists.
        if (surfaceView != null && surfaceView instanceof ScaledVideoView) {
            ScaledVideoView scaledView = (ScaledVideoView) surfaceView;
            double factor = 1;
            scaledView.setScaleFactor(factor);
        }

        notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    @Override
    public void applyFullSize(int width, int height) {
        logger.onTitleChanged("ASPECT: Surface Fit Screen");
        SurfaceView surfaceView = getSurfaceView();
        if (surfaceView != null) {
            // The scale is computed per axis as display size over surface size, and the larger
            // factor is used so the video covers both dimensions. For example, a 1920x1080 display
            // and a 720x576 surface give 2.667 and 1.875, so 2.667 is used. A zero surface size
            // makes the factor Infinity.
            double factor = (1.0 * displayInfo.getDisplayWidth()
                    / getSurfaceWidth()) * 1.0;
            double factor2 = (1.0 * displayInfo.displayHeight
                    / getSurfaceHeight()) * 1.0;

            if (surfaceView instanceof ScaledVideoView) {
                ScaledVideoView scaledView = (ScaledVideoView) surfaceView;

                scaledView.setScaleFactor(Math.max(factor, factor2));
            }

            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                    getSurfaceWidth(), getSurfaceHeight());
            // -1 is the value of RelativeLayout.TRUE.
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

    @Override
    public void y(w0 timeline,
            @Nullable Object manifest, int reason) {
        logger.onTitleChanged("Mediaplayer: onTimelineChanged");
    }

    @Override
    public void seekToPosition(int pos) {
        logger.onTitleChanged(MessageUtils.concatWithInt("POS: Seek to ", pos));

        // pos * 1000 is also computed in int, so it is exact only up to 2,147,483.
        player.a(pos * 1000);
        notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
    }

    @Override
    public void z() {
        logger.onTitleChanged("onRenderedFirstFrame");
    }

    @Override
    public void onVideoSizeChanged(d.e.b.b.z0.c_2.a eventTime, int width,
            int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        logger.onInfo(MessageUtils.startBuilderWithInts("Mediaplayer: Trace: onVideoSizeChanged ", width, "/", height, "/").append(pixelWidthHeightRatio).toString());
    }

    @Override
    public void b(int repeatMode) {
        l0.d(this, repeatMode);
    }

    @Override
    public void f(boolean enabled) {
    }

    @Override
    public void o(w0 timeline, int reason) {
        l0.h(this, timeline, reason);
    }

    @Override
    public void onIsPlayingChanged(d.e.b.b.z0.c_2.a eventTime, boolean isPlaying) {
        d.e.b.b.z0.b.a(this, eventTime, isPlaying);
    }

    @Override
    public void onLoadingChanged(d.e.b.b.z0.c_2.a eventTime, boolean isLoading) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(d.e.b.b.z0.c_2.a eventTime, int reason) {
        d.e.b.b.z0.b.b(this, eventTime, reason);
    }
}
