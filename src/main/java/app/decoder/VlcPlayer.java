/*
 * Drives playback through libVLC. createPlayer builds one LibVLC engine from the PlayerConfig
 * options, and a MediaPlayer is recreated from it on demand; each stream gets its own Media with
 * decoder, caching and cast options from addMediaOptions. init must run first, because it stores
 * the config, context and logger that the other methods read. refreshUi attaches the video and
 * subtitle views, registers this object as the video-output callback, then starts playback or
 * hands it to cast renderer discovery. libVLC callbacks write shared state (playback flags,
 * length, frame size, sample aspect ratio) that the size and aspect methods later turn into libVLC
 * scale, aspect and window-size settings.
 */
package app.decoder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

import de.zenrotec.dreamplayer.vlc.ScaledVideoView;

import app.media.player.BasePlayerActivity;
import app.media.player.CastDiscoveryManager;
import app.media.player.CastStateObserver;
import app.media.player.CodeMessagePair;
import app.media.player.PlayerConfig;
import app.media.player.PlayerEvent;
import app.media.player.PlayerListener;
import app.media.player.RendererDiscoveryListener;
import app.media.player.StubPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Implements the libVLC video-output callback and layout listener, so attachViews(this) in
 * refreshUi routes surface and frame-size notifications here. The generic onEvent and
 * onCastStateChanged bodies are empty; player and media events go to the listener fields further
 * down.
 */
public class VlcPlayer extends StubPlayer implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, VLCEvent.Listener, CastStateObserver {
    /**
     * Engine instance, built only when null in createPlayer and kept when the player is recreated.
     * setLooping(true) releases and nulls it, and hideOverlay rebuilds it when it is null or
     * released.
     */
    public LibVLC libVlc;
    /**
     * While true, updateAspectRatio skips the superclass layout pass. setMuted(false) sets it and
     * setMuted(true) clears it.
     */
    public boolean videoHidden;
    /**
     * Replaced by createPlayer, which stops and releases the previous instance first, and set to
     * null by onReleased.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Set true when refreshUi finds a connected cast session and starts renderer discovery instead
     * of local play. isMuted reports this flag.
     */
    public boolean castActive;
    /**
     * Raised by hideOverlay while the same URL is reloaded and cleared when buffering reaches 100;
     * isPlaying reports false in between.
     */
    public boolean mediaReplacing = false;
    /**
     * Set on the first buffering-100 event of a stream, so PLAYING is notified once per start.
     * getDisplayRatio ignores SAR data until it is set.
     */
    public boolean playbackStarted = false;
    /**
     * Sample aspect ratio from the last non-empty video layout; 0 means not known yet. hideOverlay
     * resets it to 0.
     */
    public int sarNum = 0;
    public int sarDen = 0;
    /**
     * Frame size from onNewVideoLayout after its resolution adjustments. When positive, it takes
     * precedence over the current track size in getSurfaceWidth and getSurfaceHeight.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    /**
     * Length carried by the last LengthChanged event. getTimestamp falls back to it when the
     * player reports no length.
     */
    public long lengthMillis = 0;
    /**
     * Counts TimeChanged events; nothing in this class reads it.
     */
    public long timeChangedCount = 0;
    /**
     * True once a layout with non-zero width and height has arrived. Selects the branch taken in
     * applyFullSize.
     */
    public boolean hasVideoSize = false;
    /**
     * Only the activity is passed on here; config, context and logger are assigned later by init.
     */
    public VlcPlayer(BasePlayerActivity activity) {
        super(activity);
    }

    /**
     * Returns false without calling libVLC when no player exists. Either way the outcome is
     * logged.
     */
    @Override
    public boolean selectAudioTrack(int id) {
        boolean success = mediaPlayer != null && mediaPlayer.setAudioTrack(id);
        logger.onInfo("Setting audio track " + id + ": " + success);
        return success;
    }

    /**
     * Treats pos as a fraction of the whole media and sets it as the playback position, then
     * notifies MOVIEPOSITION_SET. seekToPosition reaches this method with a computed fraction.
     */
    @Override
    public void setVolume(float pos) {
        if (mediaPlayer != null) {
            logger.onTitleChanged("POS: Set movie position " + pos);
            // A request for exactly the end (1.0) is turned into 0, so playback starts from the
            // beginning instead.
            if (pos == 1) pos = 0;
            mediaPlayer.setPosition(pos);
            notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
        }
    }

    @Override
    public boolean selectSubtitleTrack(int id) {
        try {
            // Exceptions thrown by libVLC while switching the subtitle track are logged and
            // reported as false.
            boolean success = (mediaPlayer != null) && mediaPlayer.setSpuTrack(id);
            logger.onInfo("Setting subtitle track " + id + ": " + success);
            return success;
        } catch (Exception e) {
            logger.error("ERROR " + e.getMessage());
            return false;
        }
    }

    /**
     * Passes the integer straight to libVLC's volume setter. Does nothing before a player exists.
     */
    @Override
    public void setAudioDelay(int delay) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(delay);
        }
    }

    /**
     * Does nothing without a video view. true clears videoHidden and reapplies the aspect layout;
     * false sets videoHidden so later aspect updates are skipped.
     */
    @Override
    public void setMuted(boolean muted) {
        if (displayInfo.videoView != null) {
            if (muted) {
                videoHidden = false;
                updateAspectRatio();
            } else {
                videoHidden = true;
                // Width and height are written into the view's existing layout params object
                // rather than into a new one.
                displayInfo.videoView.getLayoutParams().width = 0;
                displayInfo.videoView.getLayoutParams().height = 0;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            }
        }
    }

    /**
     * Cast state is checked only once, when refreshUi starts a stream; later changes are not acted
     * on here.
     */
    @Override
    public void onCastStateChanged(int newState) {

    }

    /**
     * Relative seek by stepSize seconds. The halved step and the media length from getTimestamp go
     * to computeSeekPosition, which returns a new fractional position.
     */
    @Override
    public void setScale(int stepSize) {
        logger.onInfo("Skip seconds " + stepSize);
        if (mediaPlayer != null) {
            float pos = computeSeekPosition((int) getTimestamp(), mediaPlayer.getPosition(), stepSize / 2);
            // When getTimestamp is 0 and the halved step is positive, the division in
            // computeSeekPosition yields positive infinity, and the seek is skipped.
            if (pos != Double.POSITIVE_INFINITY) {
                logger.onInfo("Setting position " + pos);
                mediaPlayer.setPosition(pos);
                notifyEvent(PlayerEvent.MOVIEPOSITION_SET);
            }
        }
    }

    @Override
    public void setPlayingFlag(boolean keepOptions) {
        // The order matters. The resume position is saved before stop(), while the player still
        // reports it. Views are detached and the callback removed so the next refreshUi can attach
        // cleanly. Error and Exception are both caught, so STOPPED is still notified when libVLC
        // fails.
        if (mediaPlayer != null) {
            try {
                logger.onTitleChanged("Mediaplayer: stopMedia");
                // keepOptions true skips saving the movie position, and a released player is never
                // queried.
                if (isLoaded() && !mediaPlayer.isReleased() && !keepOptions) {
                    saveMoviePosition();
                }
                if (mediaPlayer.getVLCVout().areViewsAttached()) {
                    logger.onTitleChanged("Detaching views");
                    mediaPlayer.getVLCVout().detachViews();
                }
                mediaPlayer.getVLCVout().removeCallback(this);
                mediaPlayer.stop();
            } catch (Error e) {
                logger.onInfo("Error stopping media");
            } catch (Exception e) {
                logger.onInfo("Exception stopping media");
            }
            logger.onTitleChanged("Mediaplayer: stopMedia finished");
            notifyEvent(PlayerEvent.STOPPED);
        }
    }

    @Override
    public void refreshUi() {
        // Starts the stream for mediaUrl. It ensures a player exists, resets the per-stream state,
        // prepares views and audio output, and re-registers the video output. Only then does it
        // set the media and either play locally or start cast discovery.
        logger.onTitleChanged("Mediaplayer: create and start stream: " + this.mediaUrl);
        if (this.mediaPlayer == null) {
            createPlayer();
        }

        // Clears values left by the previous stream. A null lastLayoutKey makes the first layout
        // callback resize, and playbackStarted false lets PLAYING fire again.
        lengthMillis = 0;
        lastLayoutKey = null;
        hasVideoSize = false;
        playbackStarted = false;

        // With a video view, the subtitle overlay surface is shown, the other subtitle view and
        // the plain surfaceView are hidden, and the video view is made visible.
        if (displayInfo.videoView != null) {
            if (displayInfo.subtitlesView != null) {
                displayInfo.subtitlesView.setVisibility(View.VISIBLE);
            }
            if (displayInfo.subtitleView != null) {
                displayInfo.subtitleView.setVisibility(View.GONE);
            }
            displayInfo.videoView.setVisibility(View.VISIBLE);

            if (displayInfo.surfaceView != null) {
                displayInfo.surfaceView.setVisibility(View.GONE);
            }
        }

        if (displayInfo.subtitlesView != null) {
            // Puts the subtitle surface above the video surface, and its translucent pixel format
            // lets the video show through around the text.
            displayInfo.subtitlesView.setZOrderMediaOverlay(true);
            displayInfo.subtitlesView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // Passthrough forces the AudioTrack output with digital output enabled, so encoded audio
        // can reach the device.
        if (displayInfo.audioPassthrough) {
            mediaPlayer.setAudioOutput("android_audiotrack");
            mediaPlayer.setAudioDigitalOutputEnabled(true);
        } else {
            // Audio Options
            int mAudioOutputMode = -1;

            // Device detection chooses the output module: OPENSLES gives opensles_android, and
            // every other result, AUDIOTRACK included, falls through to android_audiotrack (mode 0
            // and -1 lead to the same string).
            HWDecoderUtil.AudioOutput audioOutput = HWDecoderUtil.getAudioOutputFromDevice();
            if (audioOutput == HWDecoderUtil.AudioOutput.AUDIOTRACK || audioOutput == HWDecoderUtil.AudioOutput.OPENSLES) {
                if (audioOutput == HWDecoderUtil.AudioOutput.OPENSLES)
                    mAudioOutputMode = 1;
                else
                    mAudioOutputMode = 0;
            }

            Log.i("Audio options", mAudioOutputMode == 1 ? "opensles_android" : "android_audiotrack");
            mediaPlayer.setAudioOutput(mAudioOutputMode == 1 ? "opensles_android" : "android_audiotrack");
        }

        // Config values 1, 2 and 3 select the stereo, pcm and encoded output devices. 0 and any
        // value above 3 leave libVLC's default device.
        if (displayInfo.audioDevice > 0) {
            if (displayInfo.audioDevice == 1) {
                logger.onTitleChanged("libVLC AudioDevice Stereo: " + this.mediaPlayer.setAudioOutputDevice("stereo"));
            } else if (displayInfo.audioDevice == 2) {
                logger.onTitleChanged("libVLC AudioDevice PCM: " + this.mediaPlayer.setAudioOutputDevice("pcm"));
            } else if (displayInfo.audioDevice == 3) {
                logger.onTitleChanged("libVLC AudioDevice Encoded: " + this.mediaPlayer.setAudioOutputDevice("encoded"));
            }
        }

        // Views still attached from an earlier stream are detached before new ones are set. A
        // failure in this check is logged and does not stop the start.
        try {
            if (this.mediaPlayer.getVLCVout().areViewsAttached()) {
                logger.onTitleChanged("libVLC DetachingViews");
                this.mediaPlayer.getVLCVout().detachViews();
            }
        } catch (Exception e) {
            logger.onTitleChanged("libVLC Exception in areViewsAttached");
        }

        // Paired with removeCallback in setPlayingFlag, which runs when playback stops.
        this.mediaPlayer.getVLCVout().addCallback(this);

        // Without a video view, output goes to a raw surface. If neither exists, only a warning is
        // logged and no video target is set.
        if (displayInfo.videoView == null) {
            if (displayInfo.videoSurface != null) {
                this.mediaPlayer.getVLCVout().setVideoSurface(displayInfo.videoSurface, null);
            } else {
                logger.onTitleChanged("WARNING: Surface was empty");
            }
        } else {
            this.mediaPlayer.getVLCVout().setVideoView(displayInfo.videoView);
        }

        if (displayInfo.subtitlesView != null) {
            this.mediaPlayer.getVLCVout().setSubtitlesView(displayInfo.subtitlesView);
        }

        // With a null URL, the player is configured but no media is set and nothing plays.
        if (this.mediaUrl != null) {
            final Media media = new Media(libVlc, Uri.parse(this.mediaUrl));
            media.setEventListener(this.mediaListener);

            logger.onInfo("Streaming: " + this.mediaUrl);

            addMediaOptions(media);

            // Attaching with this as listener is what makes libVLC call onNewVideoLayout once the
            // frame size is known.
            this.mediaPlayer.getVLCVout().attachViews(this);
            IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
            // The window size starts from the configured window dimensions; applyDisplaySize and
            // applyFullSize later replace it with screen sizes.
            vlcVout.setWindowSize(displayInfo.windowWidth, displayInfo.windowHeight);
            this.mediaPlayer.setMedia(media);
            this.mediaPlayer.setEventListener(this.playerListener);
            // The local Media reference is released right after setMedia; the player keeps its own
            // reference to it.
            media.release();
            notifyEvent(PlayerEvent.PREPARING);
            // Wall-clock milliseconds at which preparation began.
            lastPosition = new Date().getTime();

            // When a cast session is connected, one RendererDiscoverer is started per renderer
            // type libVLC lists, each with a listener that knows the session's device name. The
            // method returns without calling play, so local playback does not start here.
            if (displayInfo.chromecastEnabled) {
                CastContext castContext = CastDiscoveryManager.getInstance(context, this).castContext;
                if (castContext != null && castContext.getCastState() == CastState.CONNECTED) {
                    String friendlyName = CastDiscoveryManager.getInstance(context, this).castContext.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName();
                    CastDiscoveryManager discoveryManager = CastDiscoveryManager.getInstance(context, this);
                    LibVLC vlc = this.libVlc;
                    // Start a discoverer for every renderer type to find the connected cast device
                    for (RendererDiscoverer.Description description : RendererDiscoverer.list(vlc)) {
                        RendererDiscoverer discoverer = new RendererDiscoverer(vlc, description.name);
                        discoveryManager.discoverers.add(discoverer);
                        discoverer.setEventListener(new RendererDiscoveryListener(discoveryManager, friendlyName, this));
                        discoverer.start();
                    }
                    castActive = true;
                    return;
                }
            }
            // Local path: the cast flag is cleared, playback starts, and the layout is applied
            // right away.
            castActive = false;
            // Start playing and update the aspect ratio
            mediaPlayer.play();
            updateAspectRatio();
        }
    }

    private void createPlayer() {
        // Builds the engine only if none exists yet, reading every global option from the config;
        // then it always swaps in a fresh MediaPlayer bound to that engine. Option flags and their
        // values go in as separate list entries, as with "--avcodec-threads" followed by "8".
        hasVideoSize = false;

        if (libVlc == null) {
            final Context context = this.context;
            int networkCaching = displayInfo.networkCaching;
            int mStarterHwDecoder = displayInfo.starterHwDecoder;
            boolean nCorrupted = displayInfo.avcodecCorrupted;
            boolean timeStrech = displayInfo.timeStretch;
            int vlcResampler = displayInfo.audioResampler;
            boolean vlcDeinterlace = displayInfo.deinterlace;
            int vlcVout = displayInfo.videoOutput;
            boolean vlcVerbose = displayInfo.verbose;
            boolean vlcFast = displayInfo.fastMode;
            String ftColor = displayInfo.fontColor;
            String ftSize = displayInfo.fontSize;
            boolean ftBold = displayInfo.fontBold;
            boolean ftBackground = displayInfo.fontBackground;
            boolean vlcStats = displayInfo.stats;
            String vlcDeinterType = displayInfo.deinterlaceMode;
            boolean enableChromcast = displayInfo.chromecastEnabled;
            boolean castHwPassthrough = displayInfo.castAudioPassthrough;
            int castConversionQuality = displayInfo.castConversionQuality;
            boolean mediaCodecNative = displayInfo.mediaCodecNative;

            // Create a new media player
            final ArrayList<String> options = new ArrayList<String>(50);

            int optionHwDecoder = 0;

            // Fast mode overrides the config with fixed choices: skip-loop-filter value 4, 1000 ms
            // caching, corrupted-frame tolerance and time stretch on, and deinterlacing off. On
            // four or more cores it also requests 8 decoder threads.
            if (vlcFast) {
                int cores = Runtime.getRuntime().availableProcessors();
                Log.i("VLC-Options", "CPU Count " + cores);
                optionHwDecoder = 4;
                networkCaching = 1000;
                nCorrupted = true;
                timeStrech = true;
                vlcDeinterlace = false;
                options.add("--vout=gles2,none");

                // FAST DECODING PROFILE
                options.add("--avcodec-fast");
                options.add("1");
                if (cores >= 4) {
                    options.add("--avcodec-threads");
                    options.add("8");
                }
                options.add("--avcodec-skip-idct");
                options.add("1");
                options.add("--audio-resampler");
                options.add("soxr");
            } else {
                // Starter value 0 derives the value from CPU specs. ARMv6 without ARMv7, or MIPS,
                // gives 4. Above two processors with at least 1200 MHz or 1200 BogoMIPS gives 1.
                // Other CPUs give 3, and missing or unparsable specs give -1. For example, four
                // cores at 1500 MHz give 1. Starter values 1 to 3 pass through unchanged and any
                // other value becomes -1.
                if (mStarterHwDecoder == 0) {
                    try {
                        VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();
                        if (specs == null)
                            optionHwDecoder = -1;
                        else if ((specs.hasArmV6 && !(specs.hasArmV7)) || specs.hasMips)
                            optionHwDecoder = 4;
                        else if ((specs.frequency >= 1200 && specs.processors > 2) ||
                                (specs.bogoMIPS >= 1200 && specs.processors > 2))
                            optionHwDecoder = 1;
                        else
                            optionHwDecoder = 3;
                    } catch (NumberFormatException e) {
                        optionHwDecoder = -1;
                    }
                } else if (mStarterHwDecoder == 1)
                    optionHwDecoder = 1;
                else if (mStarterHwDecoder == 2)
                    optionHwDecoder = 2;
                else if (mStarterHwDecoder == 3)
                    optionHwDecoder = 3;
                else
                    optionHwDecoder = -1;

                // Video output -1 asks the board detector. true selects gles2 and false
                // android_display. If the detector has no answer, the value stays -1 and no --vout
                // option is added.
                if (vlcVout == -1) {
                    // Auto vout selection
                    if (HwDecoderDetector.getBoardDecoder() != null) {
                        vlcVout = HwDecoderDetector.getBoardDecoder() ? 1 : 0;
                    }
                }

                if (vlcVout != -1) {
                    if (vlcVout == 1)
                        options.add("--vout=gles2,none");
                    else if (vlcVout == 0)
                        options.add("--vout=android_display,none");
                }


                // Resampler -1 picks soxr for models whose name starts with AFT or for CPUs with
                // more than two processors, otherwise ugly. Values 0 and 1 pick soxr and ugly
                // directly.
                options.add("--audio-resampler");
                if (vlcResampler == -1) {
                    VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();
                    String modelUppercase = Build.MODEL != null ? Build.MODEL.toUpperCase() : null;
                    if (modelUppercase != null && modelUppercase.startsWith("AFT"))
                        options.add("soxr");
                    else if (specs != null && specs.processors > 2)
                        options.add("soxr");
                    else
                        options.add("ugly");
                } else if (vlcResampler == 0)
                    options.add("soxr");
                else if (vlcResampler == 1)
                    options.add("ugly");
            }

            // These options are added in both fast and normal mode.
            options.add("--http-reconnect");
            options.add("--sout-keep");

            // In fast mode this flag has already been forced on above.
            if (timeStrech) {
                options.add("--audio-time-stretch");
            } else {
                options.add("--no-audio-time-stretch");
            }

            // Skip Loop Filter
            options.add("--avcodec-skiploopfilter");
            // The value chosen above goes in as its own entry, for example "-1" when CPU specs
            // were unavailable.
            options.add("" + optionHwDecoder);

            // Network Caching
            options.add("--network-caching=" + networkCaching);
            options.add("--live-caching=" + networkCaching);
            options.add("--sout-mux-caching=" + networkCaching);

            if (vlcVerbose) {
                options.add("-vv");
            }
            // Stats mode raises logging to -vvv on top of any -vv from the verbose flag.
            if (vlcStats) {
                options.add("-vvv");
                options.add("--stats");
            }

            // The configured deinterlace mode string is passed in both the --name=value form and
            // as a separate flag-and-value pair.
            if (vlcDeinterlace) {
                options.add("--video-filter=deinterlace");
                options.add("--deinterlace-mode=" + vlcDeinterType);
                options.add("--vout-filter=" + vlcDeinterType);
                options.add("--deinterlace-mode");
                options.add(vlcDeinterType);
            }

            // Subtitle font size and color are passed exactly as the config strings hold them.
            options.add("--freetype-rel-fontsize=" + ftSize);
            if (ftBold) options.add("--freetype-bold");
            options.add("--freetype-color=" + ftColor);
            // Opacity 128 gives a half-transparent background behind subtitles, and 0 gives none.
            if (ftBackground)
                options.add("--freetype-background-opacity=128");
            else
                options.add("--freetype-background-opacity=0");

            // Corrupted-frame tolerance is forced on in fast mode, so these four entries are
            // always present there.
            if (nCorrupted) {
                options.add("--avcodec-hurry-up");
                options.add("1");
                options.add("--avcodec-corrupted");
                options.add("1");
            }

            // Cast options are added only when casting is enabled in the config.
            if (enableChromcast) {
                if (castHwPassthrough) {
                    options.add("--sout-chromecast-audio-passthrough");
                } else {
                    options.add("--no-sout-chromecast-audio-passthrough");
                }
                options.add("--sout-chromecast-conversion-quality=" + castConversionQuality);
            }

            if (mediaCodecNative)
                options.add("--mediacodec-m2hw");

            Log.i("VLC-Options", options.toString());
            options.toString();

            // Construction can throw; init catches that and logs it. The engine then lives until
            // setLooping(true) releases it.
            libVlc = new LibVLC(context, options);

        }


        // Any failure while stopping or releasing the old player is ignored, so a new player is
        // still created.
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception e) {

            }
        }

        this.mediaPlayer = new MediaPlayer(libVlc);
    }

    @Override
    public double getDisplayRatio() {
        double dar = 16.0 / 9.0;

        if (sarNum != 0 && sarDen != 0 && getSurfaceHeight() != 0 && getSurfaceWidth() != 0 && playbackStarted) {
            if (sarDen == sarNum) {
                dar = getSurfaceWidth() / (double) getSurfaceHeight();
            } else if (getSurfaceWidth() == 1920 && getSurfaceHeight() == 1080)
                // Full HD is always treated as 16:9
                return 16.0 / 9.0;
            else
                dar = (double) getSurfaceWidth() * sarNum / sarDen / getSurfaceHeight();

            logger.onTitleChanged("ASPECT: Aspect Ratio: " + dar);
        } else
            logger.onTitleChanged("ASPECT: Using custom aspect ratio");

        return dar;
    }

    /**
     * The offset is stepSize/totalLength, added twice. With a total of 3600 and a halved step of
     * 15, each addition is about 0.00417, so the position moves about 0.00833 (30 of 3600).
     * Callers halve with integer division, so an odd step of 31 also ends up as 30.
     */
    private float computeSeekPosition(int totalLength, float oldPos, int stepSize) {
        float percentage = (float) stepSize / (float) totalLength;

        logger.onInfo("Percentage " + percentage);

        float newPos = oldPos + percentage + percentage;
        return newPos;
    }

    /**
     * Reports libVLC's audio delay, or 0 without a player.
     */
    @Override
    public long getDuration2() {
        return (mediaPlayer != null) ? mediaPlayer.getAudioDelay() : 0;
    }

    /**
     * Per-media options use the ":" prefix. Fast mode always uses software decoding with 3000 ms
     * caching and ignores decoderMode; it sets optionHwDecoder to 3 only for the log line.
     */
    private void addMediaOptions(Media media) {
        // Set up options
        int optionHwDecoder = displayInfo.decoderMode;
        // decoderMode selects how hardware decoding is set up. Outside fast mode, values other
        // than 0 to 5 add no decoder options at all.
        int networkCaching = displayInfo.networkCaching;
        boolean chromecastCompatible = displayInfo.chromecastCompatible;
        boolean mVlcFast = displayInfo.fastMode;
        boolean enableChromcast = displayInfo.chromecastEnabled;
        boolean castHwPassthrough = displayInfo.castAudioPassthrough;
        int castConversionQuality = displayInfo.castConversionQuality;
        String title = displayInfo.title;
        boolean noVideo = displayInfo.noVideo;

        // Per-media options are collected first and applied to the Media in one loop at the end.
        final ArrayList<String> optionsList = new ArrayList<String>(10);

        if (mVlcFast) {
            optionHwDecoder = 3;
            optionsList.addAll(media.setHWDecoderEnabled(false, false, 3000));
            optionsList.add(":no-mediacodec-dr");
            optionsList.add(":no-omxil-dr");
        } else {

            // Mode 3 disables hardware decoding, using the configured caching.
            if (optionHwDecoder == 3) {
                // Software decoding
                optionsList.addAll(media.setHWDecoderEnabled(false, false, networkCaching));

            } else if (optionHwDecoder == 1) {
                // Automatic selection of HW/SW decoder
                optionsList.addAll(media.setHWDecoderEnabled(true, true, networkCaching));
            } else if (optionHwDecoder == 0) {
                // Mode 0 enables hardware decoding with the second flag set for models starting
                // with AFT or when cast compatibility is on. Otherwise it uses the detected board
                // decoder when one exists, or the generic setting without it.
                String modelUppercase = Build.MODEL != null ? Build.MODEL.toUpperCase() : null;
                if (modelUppercase != null && modelUppercase.startsWith("AFT")) {
                    optionsList.addAll(media.setHWDecoderEnabled(true, true, networkCaching));
                } else {
                    if (chromecastCompatible) {
                        optionsList.addAll(media.setHWDecoderEnabled(true, true, networkCaching));
                    } else if (HwDecoderDetector.getHwDecoder() != null)
                        optionsList.addAll(media.setHWDecoderEnabled(true, false, networkCaching, HwDecoderDetector.getHwDecoder()));
                    else
                        optionsList.addAll(media.setHWDecoderEnabled(true, false, networkCaching));
                }
            } else if (optionHwDecoder == 2) {
                // Force hardware decoding
                optionsList.addAll(media.setHWDecoderEnabled(true, true, networkCaching));
                // Disable mediacodec direct
                optionsList.add(":no-mediacodec-dr");
                optionsList.add(":no-omxil-dr");
            } else if (optionHwDecoder == 4) {
                // Modes 4 and 5 name the OMX and MediaCodec decoders explicitly.
                optionsList.addAll(media.setHWDecoderEnabled(true, false, networkCaching, HWDecoderUtil.Decoder.OMX));
            } else if (optionHwDecoder == 5) {
                optionsList.addAll(media.setHWDecoderEnabled(true, false, networkCaching, HWDecoderUtil.Decoder.MEDIACODEC));
            }

            // The no-video option is only applied outside fast mode.
            if (noVideo) {
                optionsList.add(":no-video");
            }

        }

        // Fast seeking is requested for every media, in either mode.
        optionsList.add(":input-fast-seek");

        if (enableChromcast) {
            // The cast flags are passed as per-media values, with the boolean rendered as true or
            // false.
            optionsList.add(":sout-chromecast-audio-passthrough=" + castHwPassthrough);
            optionsList.add(":sout-chromecast-conversion-quality=" + castConversionQuality);
        }

        if (title != null && title.length() > 0) {
            // Any '=' in the title is removed, so "A=B" becomes "AB".
            optionsList.add(":meta-title=" + title.replace("=", ""));
        }

        // Set options to media
        for (String option : optionsList)
            media.addOption(option);

        // The logged mode is 3 in fast mode, whatever decoderMode holds.
        Log.i(HwDecoderDetector.TAG, "VLC-MediaOptions: " + optionsList.toString() + " SettingsHardware: " + optionHwDecoder);

    }

    @Override
    public Integer getAudioTrackIndex() {
        // Returns -1 when no player exists.
        return (mediaPlayer != null) ? mediaPlayer.getAudioTrack() : -1;
    }

    @Override
    public List<CodeMessagePair> getAudioTracks() {
        // Returns an empty list when there is no player or libVLC reports no audio tracks. Names
        // pass through translateAudioName.
        List<CodeMessagePair> result = new ArrayList<>();

        if ((this.mediaPlayer != null) && (mediaPlayer.getAudioTracks() != null)) {
            for (MediaPlayer.TrackDescription trackDescription : mediaPlayer.getAudioTracks())
                result.add(new CodeMessagePair(trackDescription.id, translateAudioName(trackDescription.name)));
        }

        return result;
    }

    @Override
    public int getBufferLength() {
        // Returns the configured caching in milliseconds, not a live buffer measurement.
        return displayInfo.networkCaching;
    }

    @Override
    public int getVideoHeight() {
        return (mediaPlayer != null) ? mediaPlayer.getAudioTrack() : -1;
    }

    @Override
    public String getCurrentAudioName() {
        // Takes the id returned by getVideoHeight and returns the name of the audio track with
        // that code, or null if none matches.
        Integer audioTrackIndex = getVideoHeight();

        for (CodeMessagePair codeMessagePair : getAudioTracks())
            if (codeMessagePair.code == audioTrackIndex)
                return codeMessagePair.message;

        return null;
    }

    @Override
    public int getSubtitleTrackIndex() {
        return (mediaPlayer != null) ? mediaPlayer.getSpuTrack() : -1;
    }

    @Override
    public long getTimestamp() {
        // The player length is in milliseconds and is returned in seconds, for example 5,400,000
        // becomes 5400. When the player reports 0 or less, it falls back in turn to lengthMillis
        // as stored, a positive seekOffset, or 0.
        long currentLength = (mediaPlayer != null) ? mediaPlayer.getLength() : 0;
        if (currentLength <= 0 && lengthMillis > 0) {
            logger.onTitleChanged("DURATION CURRENTLENGTH: " + lengthMillis);
            return lengthMillis;
        } else if (currentLength <= 0 && seekOffset > 0) {
            return seekOffset;
        } else if (currentLength <= 0)
            return 0;
        else
            return currentLength / 1000;
    }

    @Override
    public float getPosition() {
        if (mediaPlayer != null) {
            // The position and time are logged on every call, before the value is returned.
            logger.onTitleChanged("POS: " + mediaPlayer.getPosition() + " / Time: " + mediaPlayer.getTime());
        }
        return (mediaPlayer != null) ? mediaPlayer.getPosition() : 0;
    }

    @Override
    public int getState() {
        int time = 0;

        // Elapsed time is estimated as the getTimestamp value times the fractional position,
        // truncated. For example, 5400 at 0.25 gives 1350; a zero or negative product stays 0.
        if (mediaPlayer != null && getTimestamp() > 0) {
            int pos = (int) (getTimestamp() * mediaPlayer.getPosition());
            if (pos > 0) {
                time = pos;
            }
        }

        return time;
    }

    @Override
    public String getMediaTitle() {
        // Appends libVLC's numeric player state, or nothing without a player.
        return "VLC: " + ((mediaPlayer != null) ? mediaPlayer.getPlayerState() : "");
    }

    @Override
    public float getSpeed() {
        // Looks up the ratio saved for the current URL. A missing entry, or one of 0.98 or more,
        // gives 0; for example 0.99 gives 0 and 0.5 stays 0.5.
        Float storedRatio = savedPositions.get(this.mediaUrl);

        if (storedRatio != null && storedRatio >= 0.98)
            return 0;

        return (storedRatio != null) ? storedRatio : 0;
    }

    @Override
    public void onInfo(String message) {
        logger.onInfo(message);
    }


    @Override
    public Integer getVolumeLevel() {
        return (mediaPlayer != null) ? mediaPlayer.getSpuTrack() : -1;
    }

    @Override
    public List<CodeMessagePair> getSubtitleTracks() {
        List<CodeMessagePair> result = new ArrayList<>();

        if ((this.mediaPlayer != null) && (mediaPlayer.getSpuTracks() != null)) {
            for (MediaPlayer.TrackDescription trackDescription : mediaPlayer.getSpuTracks())
                result.add(new CodeMessagePair(trackDescription.id, translateSubtitleName(trackDescription.name)));

        }

        return result;
    }


    @Override
    public View getOverlayView() {
        return displayInfo.subtitlesView;
    }


    @Override
    public SurfaceView getSurfaceView() {
        return displayInfo.videoView;
    }

    @Override
    public int getSurfaceHeight() {
        // The layout height wins when known. Otherwise the current track height is used, with 0
        // mapped to 1080 and 2176 mapped to 2160.
        if (videoHeight > 0)
            return videoHeight;

        int surfaceHeight = (mediaPlayer != null && mediaPlayer.getCurrentVideoTrack() != null) ? mediaPlayer.getCurrentVideoTrack().height : 0;

        if (surfaceHeight == 0)
            surfaceHeight = 1080;
        else if (surfaceHeight == 2176)
            surfaceHeight = 2160;

        return surfaceHeight;
    }

    @Override
    public int getSurfaceWidth() {
        // The layout width wins when known. Otherwise the current track width is used, with 0
        // mapped to 1920 and 4096 mapped to 3840.
        if (videoWidth > 0)
            return videoWidth;

        int surfaceWidth = (mediaPlayer != null && mediaPlayer.getCurrentVideoTrack() != null) ? mediaPlayer.getCurrentVideoTrack().width : 0;

        if (surfaceWidth == 0)
            surfaceWidth = 1920;
        else if (surfaceWidth == 4096)
            surfaceWidth = 3840;

        return surfaceWidth;
    }

    @Override
    public int getBufferPercent() {
        return (mediaPlayer != null) ? (int) mediaPlayer.getVolume() : 0;
    }

    @Override
    public boolean isBuffering() {
        // True only for libVLC player states 6 and 7, and false without a player.
        return mediaPlayer != null && (mediaPlayer.getPlayerState() == 6 || mediaPlayer.getPlayerState() == 7);
    }

    @Override
    public boolean isPlaying() {
        // Reports false while hideOverlay is replacing media, even if libVLC is already playing.
        return (mediaPlayer != null) && (mediaPlayer.isPlaying()) && !mediaReplacing;
    }

    /**
     * Event listener for VLC media
     */
    public final Media.EventListener mediaListener = new Media.EventListener() {
        @Override
        public void onEvent(VLCEvent event) {
            // Media events are read but not handled
            int type = ((Media.Event) event).type;
        }
    };


    /**
     * Event listener for VLC player
     */
    public final MediaPlayer.EventListener playerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(VLCEvent event) {
            // Translates player events into PlayerEvent notifications and the shared playback
            // flags. Most event types are only logged.
            final MediaPlayer.Event playerEvent = (MediaPlayer.Event) event;
            switch (playerEvent.type) {
                case MediaPlayer.Event.Opening:
                    logger.onTitleChanged("VLC Event Mediaplayer OPENING");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    logger.onTitleChanged("VLC Event Mediaplayer SEEKCHANGED");
                    break;
                case MediaPlayer.Event.PausableChanged:
                    logger.onTitleChanged("VLC Event Mediaplayer PAUSABLE CHANGED");
                    break;
                case MediaPlayer.Event.LengthChanged:
                    // Stores the new length exactly as the event carries it; getTimestamp returns
                    // it without dividing.
                    lengthMillis = playerEvent.getLengthChanged();
                    break;
                case MediaPlayer.Event.Buffering:
                    logger.onTitleChanged("VLC Event Mediaplayer BUFFERING " + playerEvent.getBuffering());
                    // A level of 0 notifies BUFFERING. Once playback has started, any buffering
                    // event while isLoaded() is false also notifies BUFFERING_AFTER_START.
                    if (playerEvent.getBuffering() == 0) {
                        notifyEvent(PlayerEvent.BUFFERING);
                    }

                    if (playbackStarted && !isLoaded()) {
                        notifyEvent(PlayerEvent.BUFFERING_AFTER_START);
                    }

                    // Reaching 100 ends a media replacement. The first time it happens for a
                    // stream, playbackStarted is set and PLAYING is sent; later events at 100 send
                    // nothing.
                    if (playerEvent.getBuffering() == 100) {
                        mediaReplacing = false;
                        if (!playbackStarted) {
                            playbackStarted = true;
                            notifyEvent(PlayerEvent.PLAYING);
                        }
                    }

                    break;
                // libVLC's own Playing event is only logged; the PLAYING notification comes from
                // buffering reaching 100.
                case MediaPlayer.Event.Playing:
                    logger.onTitleChanged("VLC Event Mediaplayer PLAYING PREPARE");
                    break;
                case MediaPlayer.Event.Paused:
                    logger.onTitleChanged("VLC Event Mediaplayer PAUSED");
                    notifyEvent(PlayerEvent.PAUSED);
                    break;
                case MediaPlayer.Event.Stopped:
                    logger.onTitleChanged("VLC Event Mediaplayer STOPPED");
                    notifyEvent(PlayerEvent.STOPPED);
                    break;
                case MediaPlayer.Event.EndReached:
                    logger.onTitleChanged("VLC Event Mediaplayer END REACHED");
                    notifyEvent(PlayerEvent.END_REACHED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    logger.error("VLC Event Mediaplayer ERROR");
                    notifyEvent(PlayerEvent.ERROR);
                    break;
                case MediaPlayer.Event.TimeChanged: {
                    // Each tick only increments the counter and sends no notification.
                    timeChangedCount++;
                }
                break;
                case MediaPlayer.Event.MediaChanged:
                    logger.onTitleChanged("VLC Event Mediaplayer Media Changed");
                    break;
                case MediaPlayer.Event.Vout:
                    logger.onTitleChanged("VLC Event Mediaplayer VOUT");
                    // Forwarded so listeners learn when a video output has been created.
                    notifyEvent(PlayerEvent.VOUT);
                    break;
                case MediaPlayer.Event.ESAdded:
                    logger.onTitleChanged("VLC Event Mediaplayer ESADDED");
                    break;
                case MediaPlayer.Event.ESSelected:
                    logger.onTitleChanged("VLC Event Mediaplayer ESSELECTED");
                    break;
                case MediaPlayer.Event.ESDeleted:

                    logger.onTitleChanged("VLC Event Mediaplayer ESDELETED");
                    break;
            }
        }
    };

    @Override
    public void init(Context context, PlayerConfig config, PlayerListener listener) {
        // Must run before any other call, because createPlayer and all the logging read these
        // fields.
        this.displayInfo = config;
        this.context = context;
        this.logger = listener;

        listener.onTitleChanged("Mediaplayer: initMediaPlayer VLC");

        try {
            // An incompatible CPU is only logged; creating the engine is still attempted.
            if (!VLCUtil.hasCompatibleCPU(context)) {
                logger.error("libVLC Incomaptible CPU");
            }

            // If the engine or player constructor throws, the exception is logged and the version
            // line is skipped.
            createPlayer();
            logger.onTitleChanged("libVLC version: " + libVlc.version());
        } catch (Exception e) {
            logger.error("libVLC Exception " + e.getMessage());
        }
    }

    @Override
    public boolean isMuted() {
        return castActive;
    }

    @Override
    public boolean isLoaded() {
        return ignoreCache;
    }

    @Override
    public void pausePlayback() {
        if (this.mediaPlayer != null) {
            // Does nothing until a player exists.
            this.mediaPlayer.pause();
        }
    }

    /**
     * Required by VLCEvent.Listener. Player and media events are handled by playerListener and
     * mediaListener instead.
     */
    @Override
    public void onEvent(VLCEvent event) {

    }

    /**
     * Width, height, sarNum and sarDen concatenated with no separator, for example 1920x1080 with
     * SAR 1/1 gives "1920108011". Null forces a resize on the next layout; refreshUi and
     * hideOverlay reset it.
     */
    public String lastLayoutKey;

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        logger.onTitleChanged("ASPECT: onNewVideoLayout");

        hasVideoSize = width * height != 0;

        if (width == 0 || height == 0)
            return;

        this.sarNum = sarNum;
        this.sarDen = sarDen;

        videoWidth = width;
        videoHeight = height;

        // A 4096x2176 frame is stored and keyed as 3840x2160, matching the mapping in
        // getSurfaceWidth and getSurfaceHeight.
        if (videoWidth == 4096 && videoHeight == 2176) {
            videoWidth = 3840;
            videoHeight = 2160;
            width = 3840;
            height = 2160;
            logger.onTitleChanged("ASPECT: Workaround. Keeping width 3840 and height 2160");
        }

        // Treat 1920x1088 as 1920x1080
        if (videoWidth == 1920 && videoHeight == 1088) {
            // Both the field and the local are changed, so the layout key and later size queries
            // use 1080.
            height = 1080;
            videoHeight = 1080;
            logger.onTitleChanged("ASPECT: Fire TV workaround. Setting height to 1080");
        }

        // Force 1920x1080 for SD videos in aspect mode 0
        if ((videoWidth == 544 && videoHeight == 576 ||
                videoWidth == 768 && videoHeight == 576 ||
                videoWidth == 720 && videoHeight == 576 ||
                videoWidth == 640 && videoHeight == 576) && aspectMode == 0) {
            // In aspect mode 0, the listed 576-line frames are stored as 1920x1080. For example,
            // 720x576 is laid out as full HD, and the layout key uses the forced size.
            videoHeight = 1080;
            videoWidth = 1920;
            width = 1920;
            height = 1080;
            logger.onTitleChanged("ASPECT: Workaround. Setting width to 1920, height to 1080");
        }

        // Notify for other UI listeners
        notifyEvent(PlayerEvent.SIZE_CHANGED);

        // Resize only when the layout has changed
        if (lastLayoutKey == null || !lastLayoutKey.equals(width + "" + height + "" + sarNum + "" + sarDen)) {
            logger.onTitleChanged("ASPECT: onNewVideoLayout " + sarNum + "/" + sarDen + "/" + width + "/" + height + "/" + visibleWidth + "/" + visibleHeight);
            // The key is stored before resizing, so repeated callbacks with the same values skip
            // updateAspectRatio.
            lastLayoutKey = width + "" + height + "" + sarNum + "" + sarDen;
            logger.onTitleChanged("ASPECT: Resize");
            updateAspectRatio();

        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        // Only logged; no state changes when surfaces are created.
        logger.onInfo("onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        logger.onInfo("onSurfacesDestroyed()");
        if ((mediaPlayer != null) && (mediaPlayer.getVideoTracksCount() > 0) && mediaPlayer.isPlaying()) {
            mediaPlayer.getVLCVout().areViewsAttached();
        }
    }

    @Override
    public void resumePlayback() {
        if (this.mediaPlayer != null) {
            // Does nothing until a player exists.
            this.mediaPlayer.play();
        }
    }

    @Override
    public void setLooping(boolean willLoop) {
        // true releases the engine and clears it but keeps the player reference. hideOverlay later
        // detects the missing engine and rebuilds both. false does nothing.
        if (this.libVlc != null && willLoop) {
            logger.onInfo("Mediaplayer: releaseMedia");
            this.libVlc.release();
            this.libVlc = null;
            logger.onTitleChanged("Mediaplayer: releaseMedia finished");
        }
    }

    @Override
    public void onReleased() {
        // Dropping the reference makes the next refreshUi create a new player.
        this.mediaPlayer = null;
    }

    @Override
    public void hideOverlay() {
        // Reloads the current URL on the existing player. Unlike refreshUi, it does not touch
        // views, audio output or cast. SAR, layout key, length and playback flags are reset so the
        // new stream starts fresh, and mediaReplacing holds isPlaying false until buffering
        // reaches 100.
        logger.onInfo("replaceMedia stop: " + true);
        final String mediaLocation = this.mediaUrl;
        sarDen = 0;
        sarNum = 0;
        lastLayoutKey = null;
        hasVideoSize = false;
        lengthMillis = 0;
        mediaReplacing = true;
        playbackStarted = false;

        if (mediaPlayer != null) {
            logger.onInfo("replaceMedia");
            logger.onInfo("replaceMedia stopping");
            mediaPlayer.stop();
            logger.onInfo("replaceMedia stopping done");
        } else createPlayer();

        // Covers an engine released by setLooping(true). Clearing it lets createPlayer build a new
        // engine and a player bound to it.
        if (libVlc == null || libVlc.isReleased()) {
            logger.error("LibVLC is null or released");

            // Destroy VLC instance
            libVlc = null;
            createPlayer();
        }

        // Replace previous media
        final Media media = new Media(libVlc, Uri.parse(mediaLocation));

        // Apply options
        addMediaOptions(media);

        // Set media and prepare
        if (mediaPlayer != null) {
            // Same sequence as in refreshUi: set media, notify PREPARING, record the start time,
            // drop the local reference, then play.
            mediaPlayer.setMedia(media);
            notifyEvent(PlayerEvent.PREPARING);
            lastPosition = new Date().getTime();
            media.release();
            mediaPlayer.play();
        }
    }

    @Override
    public void updateAspectRatio() {
        // Skipped while videoHidden is set, so a hidden view keeps its collapsed size.
        if(!videoHidden)
            super.updateAspectRatio();
    }

    @Override
    public void applyDisplaySize(int screenWidth, int screenHeight) {
        // Resets any ScaledVideoView zoom and sets the libVLC window to the given size, then
        // chooses aspect and scale by aspectMode. Modes with no matching branch, such as 7, or 9
        // on a wide screen, only get the window size. SURFACE_SIZE_CHANGED is sent at the end, or
        // from the early return for modes 8 and 9.
        logger.onTitleChanged("ASPECT: resizeSurfaceFrame: " + screenWidth + "/" + screenHeight);
        if (displayInfo.videoView != null && displayInfo.videoView instanceof ScaledVideoView) {
            ((ScaledVideoView) displayInfo.videoView).setScaleFactor(1.0);
        }
        if (mediaPlayer != null) {
            logger.onTitleChanged("ASPECT: setWindowSize: " + screenWidth + "/" + screenHeight + " - " + getSurfaceWidth() + "/" + getSurfaceHeight());
            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setWindowSize(screenWidth, screenHeight);

            if (aspectMode != 0) {
                // On a screen that is not wide, modes 8 and 9 fall back to automatic aspect and
                // return after sending their own notification.
                if (!isScreenWide() && (aspectMode == 9 || aspectMode == 8)) {
                    logger.onTitleChanged("ASPECT: VLC: ASPECT_RATIO_AUTO");
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);

                    // Notify App that surface size has changed
                    notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
                    return;
                }

                if (aspectMode == 2 || aspectMode == 1 || aspectMode == 3 || (isScreenWide() && aspectMode == 8)) {
                    Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                    // Without a current video track, it returns before any aspect is set and sends
                    // no notification.
                    if (videoTrack == null)
                        return;
                    // Rotated tracks (left-bottom or right-top) swap the ratio. A 1920x1080 screen
                    // gives "1920:1080", or "1080:1920" when rotated.
                    final boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    mediaPlayer.setScale(0);

                    // Use the screen ratio, swapped for rotated videos
                    String aspectRatio;
                    if (!videoSwapped) {
                        aspectRatio = "" + displayInfo.getScreenWidth() + ":" + displayInfo.screenHeight;
                    } else {
                        aspectRatio = "" + displayInfo.screenHeight + ":" + displayInfo.getScreenWidth();
                    }
                    logger.onTitleChanged("ASPECT: calculated: " + aspectRatio);
                    mediaPlayer.setAspectRatio(aspectRatio);
                } else if (aspectMode == 4) {
                    // Modes 4 and 5 force fixed ratios, and mode 6 keeps the source ratio; each
                    // resets the scale to 0.
                    logger.onTitleChanged("ASPECT: VLC: 16:9");
                    mediaPlayer.setAspectRatio("16:9");
                    mediaPlayer.setScale(0);
                } else if (aspectMode == 5) {
                    logger.onTitleChanged("ASPECT: VLC: 4:3");
                    mediaPlayer.setAspectRatio("4:3");
                    mediaPlayer.setScale(0);
                } else if (aspectMode == 6) {
                    logger.onTitleChanged("ASPECT: VLC: Original");
                    mediaPlayer.setAspectRatio(null);
                    mediaPlayer.setScale(0);
                }
            } else {
                // Aspect mode 0 leaves both aspect and scale to libVLC.
                logger.onTitleChanged("ASPECT: VLC: ASPECT_RATIO_AUTO");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
            }
        }

        // Notify App that surface size has changed
        notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
    }

    @Override
    public void applyFullSize(int screenWidth, int screenHeight) {
        // Zoom to full screen
        if (displayInfo.videoView != null && mediaPlayer != null) {
            // Fills the screen. When the frame size is known, the view itself is zoomed; otherwise
            // libVLC's scale is used. Does nothing without a video view and a player.
            logger.onTitleChanged("ASPECT: Surface Fit Screen mediaCodecNative: " + hasVideoSize);

            if (hasVideoSize) {
                double videoWidth = getSurfaceWidth();
                double videoHeight = getSurfaceHeight();

                // Scale and center the video view
                double zoomWidth = (displayInfo.getScreenWidth() * 1.0 / videoWidth) * 1.0;
                double zoomHeight = (displayInfo.screenHeight * 1.0 / videoHeight) * 1.0;

                if (displayInfo.videoView instanceof ScaledVideoView) {
                    ((ScaledVideoView) displayInfo.videoView).setScaleFactor(Math.max(zoomWidth, zoomHeight));
                }

                // The view is sized to the video frame and centered, so the scale factor above
                // stretches it out from the center.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getSurfaceWidth(), getSurfaceHeight());
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                lp.width = getSurfaceWidth();
                lp.height = getSurfaceHeight();

                displayInfo.videoView.setLayoutParams(lp);

            } else {
                // Without a known frame size, view zoom is reset and the libVLC window is set to
                // the screen size before scaling.
                if (displayInfo.videoView instanceof ScaledVideoView) {
                    ((ScaledVideoView) displayInfo.videoView).setScaleFactor(1.0);
                }

                int mWidth = displayInfo.getScreenWidth();
                int mHeight = displayInfo.screenHeight;
                logger.onTitleChanged("ASPECT: setWindowSize new: " + mWidth + "/" + mHeight + " - " + getSurfaceWidth() + "/" + getSurfaceHeight() + " - " + displayInfo.getScreenWidth() + "/" + displayInfo.screenHeight);

                mediaPlayer.getVLCVout().setWindowSize(mWidth, mHeight);

                float scaleWidth = (displayInfo.getScreenWidth() * 1.0f / getSurfaceWidth()) * 1.0f;
                float scaleHeight = (displayInfo.screenHeight * 1.0f / getSurfaceHeight()) * 1.0f;

                logger.onTitleChanged("ASPECT: scaleFactor h: " + scaleWidth + " / v: " + scaleHeight + " ");

                // On a wide screen, a 720x576 source is scaled by height only: 1080/576 = 1.875,
                // instead of the width ratio 2.667.
                if (isScreenWide() && getSurfaceWidth() == 720 && getSurfaceHeight() == 576)
                    mediaPlayer.setScale(scaleHeight);
                else
                    mediaPlayer.setScale(Math.max(scaleWidth, scaleHeight));

                // A null aspect lets libVLC use the source ratio under the chosen scale.
                mediaPlayer.setAspectRatio(null);
            }

            // Notify App that surface size has changed
            notifyEvent(PlayerEvent.SURFACE_SIZE_CHANGED);
        }
    }

    @Override
    public void seekToPosition(int newTime) {
        logger.onTitleChanged("POS: Seek to " + newTime);
        if (mediaPlayer != null) {
            // The halved time is doubled back inside computeSeekPosition, giving the fraction
            // newTime/seekOffset. For example, 600 against 3600 gives about 0.1667, which
            // setVolume applies as the position; a result of exactly 1 restarts from 0.
            setVolume(computeSeekPosition(seekOffset, 0, newTime / 2));
        }
    }

    @Override
    public void setTimestamp(long timeMilli) {
        // Passes the value to libVLC's audio-delay setter; nothing happens without a player.
        if (mediaPlayer != null) {
            mediaPlayer.setAudioDelay(timeMilli);
        }
    }
}
