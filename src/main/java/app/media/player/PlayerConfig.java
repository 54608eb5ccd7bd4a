/*
 * Carries every option and view a video engine needs in one mutable object: callers fill the
 * fields, then the engine reads them at start-up. Nothing is validated, so ranges and combinations
 * are up to the writers. Fields that are not set keep the Java defaults of false, 0 and null,
 * except videoScalingMode. Only screenWidth and displayWidth have getters; every other field is
 * read directly.
 */
package app.media.player;

import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Options and views handed to a player engine at init. PlayerVideoActivity.getMediaItem and
 * VideoWindow.buildPlayerOptions fill it from the preferences; VlcPlayer, ExoVideoPlayer and the
 * player screen read it.
 */
public class PlayerConfig {

    // Engine choice: ExoPlayer, or libVLC with decoder mode 0 to 5 (settings_hardware)
    public boolean useExoPlayer;
    /**
     * Nothing here enforces the 0 to 5 range, so an out-of-range mode reaches the engine
     * unchanged.
     */
    public int decoderMode;
    // ExoPlayer: only hardware-accelerated decoders (PlayerBaseActivity.isHardwareDecoding)
    public boolean customCodecSelector;

    // Buffer in milliseconds (settings_buffer)
    public int networkCaching;

    // libVLC options
    // Skip-loop-filter level (settings_deblocking)
    public int starterHwDecoder;
    public int chroma;
    // frame_skip
    public boolean avcodecCorrupted;
    public boolean timeStretch;
    public int audioResampler;
    public boolean deinterlace;
    public String deinterlaceMode;
    // -1 automatic, 0 android_display, 1 gles2 (opengl)
    public int videoOutput;
    public boolean verbose;
    public boolean fastMode;
    public boolean stats;
    public String fontColor;
    public String fontSize;
    public boolean fontBold;
    public boolean fontBackground;
    // m2hwnew
    public boolean mediaCodecNative;
    public boolean chromecastEnabled;
    public boolean chromecastCompatible;
    public boolean castAudioPassthrough;
    // cast_quality
    public int castConversionQuality;
    public String title;
    public boolean noVideo;
    public boolean debugMode;
    public boolean dreamPlayerAlt;
    public boolean audioPassthrough;
    public int audioDevice;

    // ExoPlayer options
    // ffmpeg_audio
    public boolean extensionRenderers;
    /**
     * This is a boxed Boolean, so it starts as null rather than false, and unboxing it before
     * assignment throws NullPointerException.
     */
    public Boolean rendererOptions;
    // tunneled_playback
    public boolean tunnelingEnabled;
    // C.VIDEO_SCALING_MODE_SCALE_TO_FIT unless set
    public int videoScalingMode = 1;
    /**
     * These start at 0, while videoScalingMode starts at 1.
     */
    public int displayAspectSetting;
    public int displayScaleSetting;

    // Views: ExoPlayer draws into surfaceView with subtitleView, libVLC into videoView (or the bare
    // videoSurface) with subtitlesView. Each engine hides the other engine's views.
    public Surface surface;
    public Surface videoSurface;
    public SurfaceView surfaceView;
    public SubtitleView subtitleView;
    public SurfaceView videoView;
    public SurfaceView subtitlesView;

    // Sizes in pixels
    public int screenWidth;
    public int screenHeight;
    public int displayWidth;
    public int displayHeight;
    public int windowWidth;
    public int windowHeight;
    /**
     * All the size fields are 0 until set, so any ratio computed from them too early divides by
     * zero.
     */
    public int naturalWidth;
    public int naturalHeight;
    public boolean invisible;
    public boolean allowRotation;

    /**
     * Plain getter over a public field. The field can also be written directly, so the getter adds
     * no guard.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }
}
